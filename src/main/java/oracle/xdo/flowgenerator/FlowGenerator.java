/*
 * Declares the calls a document writer offers: open a target (a file name or a stream), then feed
 * it content such as paragraphs, lists, tables, headers, footers, page breaks and HTML divisions,
 * and finally close it. Tables, rows, cells, headers, footers and HTML divisions are each declared
 * as a start/end pair. Fonts are obtained through the generator, and list styles are set and read
 * back as one ListStyleManager. Errors are gathered into a Vector that getErrors returns.
 */
package oracle.xdo.flowgenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public interface FlowGenerator
{
  static final String RCS_ID = 
    "$Header$";
  /*
   * Constants
   */
  public static final int DIRECTION_LTR = 0;
  /**
   * Text direction values; List declares the same 0 and 1 and adds 2 for automatic.
   */
  public static final int DIRECTION_RTL = 1;

  public void open(String filename) throws IOException;

  public void open(OutputStream ostr);

  public void close();

  public void addParagraph(Paragraph para);

  public void addList( List    list );

  public Font getFont(String family,
                      int style, 
                      float size, 
                      int colour);

  /**
   * Same as the four-argument form but with an explicit background colour.
   */
  public Font getFont(String family,
                      int style,
                      float size,
                      int colour,
                      int bgcolour);

  public void newPage(PageInfo pi);

  public void newPage();

  public void setLocale(String locale);

  public void setProperties(Properties proper);
  
  public void setDocumentTitle(String title);

  public void setInitialPageNumber(int pageNumber);

  public void setDefaultTabWidth(float defaultTabWidth );

  public void setListStyles( ListStyleManager lsm );

  public ListStyleManager getListStyles();

  public void startTable(TableAttribute ta);

  public void endTable();

  public void startRow();

  public void startRow(RowAttribute rattr);

  public void endRow();

  public void startCell(CellAttribute ca);

  public void endCell();

  /*
   * Constants for Header and Footer types
   */
  static public final int HEADER_TYPE_NORMAL = 0;
  /**
   * The header and footer type values match one for one, so the same number selects the same kind
   * of page in both.
   */
  static public final int HEADER_TYPE_FIRST = 1;
  static public final int HEADER_TYPE_ODD = 2;
  static public final int HEADER_TYPE_EVEN = 3;
  static public final int HEADER_TYPE_LAST = 4;

  static public final int FOOTER_TYPE_NORMAL = 0;
  static public final int FOOTER_TYPE_FIRST = 1;
  static public final int FOOTER_TYPE_ODD = 2;
  static public final int FOOTER_TYPE_EVEN = 3;
  static public final int FOOTER_TYPE_LAST = 4;

  public void startHeader();

  /**
   * The no-argument startHeader and startFooter sit beside typed forms that take a HEADER_TYPE_ or
   * FOOTER_TYPE_ value.
   */
  public void startHeader(int type);

  public void endHeader();

  public void clearHeader();

  public void startFooter();

  public void startFooter(int type);

  public void endFooter();

  public void clearFooter();

  /**
   * Opens a division described by a tag and a set of properties; it is paired with endHtmlDiv.
   */
  public void   startHtmlDiv(String tag, Properties offSource);
  public void   endHtmlDiv();

  public Vector getErrors();

}
