/*
 * Builds one worksheet part of an XLSX package. Callers fill rows, cells, column widths, row
 * heights, images, hyperlinks and tables in memory, and outputTo then writes the sheet XML, any
 * drawing part and the relationships part to the zip stream. Rows are stored sparsely by
 * zero-based row number and created lazily by getRow. Before writing, each merged block is
 * expanded: covered cells are blanked and styled from the anchor, and the range is recorded.
 * Tables get relationship ids when created, while hyperlinks and the drawing get theirs from the
 * same Rels during output.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.common.util.AutoExpandVector;
import oracle.xdo.excel.xlsx.CellRange;
import oracle.xdo.excel.xlsx.CellRef;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.TableAttribute;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.excel.xlsx.objects.Row;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

public class SheetXml implements Part
{
  private String mEntryName;
  private String mPartName;
  private String mPartNameRelative;
  private static final String mContentType =
    "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";

  private int mSheetNo;
  private String mSheetName;
  
  private WorkbookXml mWorkbook;
  private String mId;

  private Vector mTableRIds = new Vector();
  private Vector mMergedCells = new Vector();

  /**
   * Width in points, returned for unset columns but never written to cols; stored widths are also
   * in points and are converted only on output.
   */
  private static final float DEFAULT_COLUMN_WIDTH = 48;
  private static final float MAX_DIGIT_WIDTH = 7.0F;

  /**
   * Sparse, indexed by zero-based column and holding Float widths; null gaps mean the default and
   * are skipped on output.
   */
  public AutoExpandVector mColWidths = new AutoExpandVector();
  private float mDefaultRowHeight = 15;
  public AutoExpandVector mRows = new AutoExpandVector();
  private DrawingXml mDrawingXml = null;

  /**
   * Maps a cell reference string to its link target; a second setLink on the same cell replaces
   * the first, and Hashtable gives no defined order for output.
   */
  Hashtable mLinks = new Hashtable();

  private Rels mRels;

  public SheetXml(WorkbookXml wb, int sheetNo, String sheetName)
  {
    mWorkbook = wb;
    mSheetNo      = sheetNo;
    mSheetName    = sheetName;
    // The same part named three ways: zip entry without a leading slash, absolute part name, and a
    // path relative to the xl folder.
    mEntryName    = "xl/worksheets/" + "sheet" + sheetNo + ".xml";
    mPartName     = "/xl/worksheets/" + "sheet" + sheetNo + ".xml";
    mPartNameRelative =  "worksheets/sheet" + sheetNo + ".xml";

    // Relationships live in a _rels folder beside the part, named after the part plus .rels.
    mRels = new Rels("xl/worksheets/_rels/sheet" + sheetNo + ".xml.rels");
  }
  
  public String getEntryName()
  {
    return mEntryName;
  }

  public String getPartName()
  {
    return mPartName;
  }

  public String getPartNameRelative()
  {
    return mPartNameRelative;
  }

  public String getContentType()
  {
    return mContentType;
  }


  public String getSheetName()
  {
    return mSheetName;
  }
  
  public void setId(String id)
  {
    mId = id;
  }
  
  public String getId()
  {
    return mId;
  }

  /**
   * Creates and stores an empty Row whenever the slot is past the end or null, so even reads
   * through getCell or getRowHeight make the row exist and count in the dimension and output.
   */
  public Row getRow(int rowNo)
  {
    if(rowNo >= mRows.size()) {
      Row r = new Row(mWorkbook, this);
      mRows.setAt(rowNo, r);
      return r;
    } else {
      Row r = (Row)mRows.elementAt(rowNo);
      if(r == null) {
        r = new Row(mWorkbook, this);
        mRows.setAt(rowNo, r);
      }
      return r;
    }
  }

  public Cell getCell(int colNo, int rowNo)
  {
    Row row = getRow(rowNo);
    return row.getCell(colNo);
  }

  /**
   * Only the relationship id is kept here, in creation order, for tableParts; the returned
   * TableXml is not written by this class.
   */
  public TableXml createTable(TableAttribute ta, int id)
  {
    TableXml table = new TableXml(ta, id, this);

    String target = "../tables/table" + id + ".xml";
    String rId = mRels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table", target);
    mTableRIds.addElement(rId);

    return table;
  }

  /**
   * Checking maxIndex first keeps elementAt within the stored range; for example with only column
   * 2 set, getColumnWidth(5) returns 48.
   */
  public float getColumnWidth(int colNo)
  {
    if(colNo > mColWidths.maxIndex()) {
      return DEFAULT_COLUMN_WIDTH;
    }
    Float width = (Float)mColWidths.elementAt(colNo);
    if(width != null) {
      return (float)width;
    }
    return DEFAULT_COLUMN_WIDTH;
  }

  public void setColumnWidth(int colNo, float width)
  {
    mColWidths.setAt(colNo, new Float(width));
  }

  public float getDefaultRowHeight()
  {
    return mDefaultRowHeight;
  }

  public void setDefaultRowHeight(float height)
  {
    mDefaultRowHeight = height;
  }

  public float getRowHeight(int rowNo)
  {
    Row row = getRow(rowNo);
    float h = row.getRowHeight();
    // -1 is the row's marker for no explicit height.
    if(h == -1) {
      return mDefaultRowHeight;
    } else {
      return h;
    }
  }

  public void setRowHeight(int rowNo, float height)
  {
    Row row = getRow(rowNo);
    row.setRowHeight(height);
  }

  /**
   * Points to pixels at 96 per 72, then 7 pixels per character; for example 48 pt gives 64 px,
   * about 9.14 characters.
   */
  private float pointToChars(float point)
  {
    float px = (point * 96f / 72f);
    float chars = px / 7f;
    return chars;
  }

  public void addImage(int colNo, int rowNo, String imageName, int imageId, float width, float height)
  {
    // One drawing per sheet, numbered by sheet number, made on the first image and registered with
    // content types once.
    if(mDrawingXml == null) {
      mDrawingXml = new DrawingXml(mSheetNo);
      mWorkbook.addPartToContentTypes(mDrawingXml);
    }
    mDrawingXml.addImage(colNo, rowNo, imageName, imageId, width, height);
  }

  public void setLink(int colNo, int rowNo, String target)
  {
    String ref = CellRef.toString(colNo, rowNo);
    mLinks.put(ref, target);
  }
  
  /**
   * Row bounds come from the row vector, so rows without cells still count; column bounds come
   * from scanning each row. A block from column 1 row 2 to column 3 row 4 gives a two-part range,
   * one cell gives a single reference, and an empty sheet gives the cell at 0,0.
   */
  private String getDimension()
  {
    int sy = mRows.minIndex();
    if(sy == -1) sy = 0;
    int ey = mRows.maxIndex();
    if(ey == -1) ey = 0;

    int sx = 999;
    int ex = -1;
    for(int y = 0; y < mRows.size(); y ++) {
      Row row = (Row)mRows.elementAt(y);
      if(row != null) {
        int min = row.mCells.minIndex();
        if(min != -1) sx = Math.min(sx, min);
        int max = row.mCells.maxIndex();
        ex = Math.max(ex, max);
      }
    }
    if(sx == 999) sx = 0;
    if(ex == -1) ex = 0;

    if(sx == ex && sy == ey) {
      return CellRef.toString(sx, sy);
    } else {
      return CellRef.toString(sx, sy) + ":" + CellRef.toString(ex, ey);
    }
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    // Must run before getDimension and row output, since expanding merges creates cells and
    // changes their content and style.
    prepareToWrite();

    out.putNextEntry(new ZipEntry(mEntryName));

    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");

    String dimension = getDimension();
    out.println("<dimension ref=\"" + dimension + "\"/>");
    // Only sheet 1 is marked as the selected tab, with A1 active.
    if(mSheetNo == 1) {
      out.println("<sheetViews><sheetView tabSelected=\"1\" workbookViewId=\"0\"><selection activeCell=\"A1\" sqref=\"A1\"/></sheetView></sheetViews>");
    } else {
      out.println("<sheetViews><sheetView workbookViewId=\"0\"/></sheetViews>");
    }
    out.println("<sheetFormatPr defaultRowHeight=\"" + mDefaultRowHeight + "\"/>");
    if(mColWidths.maxIndex() >= 0) {
      out.println("<cols>");
      // Each set column gets its own col element with 1-based min and max, so index 0 becomes min
      // and max 1.
      for(int i = mColWidths.minIndex(); i <= mColWidths.maxIndex(); i ++) {
        Float width = (Float)mColWidths.elementAt(i);
        if(width != null) {
          int colNo = i+1;
          float chars = pointToChars(width);
          out.println("<col min=\"" + colNo + "\" max=\"" + colNo + "\" width=\"" + (chars) + "\" customWidth=\"1\"/>");
        }
      }
      out.println("</cols>");
    }
    out.println("<sheetData>");
    if(mRows.size() > 0) {
      for(int rowNo = 0; rowNo < mRows.size(); rowNo ++) {
        Row row = (Row)mRows.elementAt(rowNo);
        // The row writes its own index from rowNo; null slots produce no row element.
        if(row != null) row.outputTo(out, rowNo);
      }
    }
    out.println("</sheetData>");
    /*
     * mergeCells
     */
    int numMergedCells = mMergedCells.size();
    // Worksheet children are written in the order the SpreadsheetML schema requires: sheetData,
    // mergeCells, hyperlinks, pageMargins, drawing, tableParts.
    if(numMergedCells > 0) {
      out.println("<mergeCells count=\"" + numMergedCells + "\">");
      for(int i = 0; i < numMergedCells; i ++) {
        String range = (String)mMergedCells.elementAt(i);
        out.println("<mergeCell ref=\"" + range + "\"/>");
      }
      out.println("</mergeCells>");
    }
    /*
     * hyperlink
     */
    if(! mLinks.isEmpty()) {
      out.println("<hyperlinks>");
      Enumeration e = mLinks.keys();
      while(e.hasMoreElements()) {
        String ref = (String)e.nextElement();
        String target = (String)mLinks.get(ref);
        // A target with a URI scheme (http:, https:, mailto:, file: ...) is outside the workbook.
        if(target.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
          String rId = mRels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", target, "External");
          out.println("<hyperlink ref=\"" + ref + "\" r:id=\"" + rId + "\"/>");
        } else {
          out.println("<hyperlink ref=\"" + ref + "\" location=\"" + XMLEscape.escape(target) + "\"/>");
        }
      }
      out.println("</hyperlinks>");
    }

    // Fixed margins in inches.
    out.println("<pageMargins left=\"0.7\" right=\"0.7\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/>");

    if(mDrawingXml != null) {
      String target = "../drawings/drawing" + mSheetNo + ".xml";
      String rId = mRels.add("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing", target);
      out.println("<drawing r:id=\"" + rId + "\"/>");
    }

    /*
     * tableParts
     */
    int numTables = mTableRIds.size();
    if(numTables > 0) {
      out.println("<tableParts count=\"" + numTables + "\">");
      for(int i = 0; i < numTables; i ++) {
        String rId = (String)mTableRIds.elementAt(i);
        out.println("<tablePart r:id=\"" + rId + "\" />");
      }
      out.println("</tableParts>");
    }
    out.println("</worksheet>");
    // The sheet entry is closed before the drawing and relationship entries, and Rels is written
    // last because hyperlink and drawing ids were added above.
    out.closeEntry();

    if(mDrawingXml != null) {
      mDrawingXml.outputTo(out);
    }

    mRels.outputTo(out);

    // Rows are released after writing, so getRow and the cell methods cannot be used on this sheet
    // afterwards.
    mRows = null;
  }

  private void prepareToWrite()
  {
    // Visits each existing cell between a row's lowest and highest column and expands those that
    // start a merge.
    for(int rowNo = 0; rowNo < mRows.size(); rowNo ++) {
      Row row = (Row)mRows.elementAt(rowNo);
      if(row != null) {
        int startCol = row.mCells.minIndex();
        int endCol   = row.mCells.maxIndex(); 
        if(startCol >= 0) {
          for(int colNo = startCol; colNo <= endCol; colNo ++) {
            Cell cell = (Cell)row.mCells.elementAt(colNo);
            if(cell != null) {
              if(cell.isMerged()) {
                processMergedCell(colNo, rowNo, cell);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Records the range from the anchor to anchor plus span minus one, so an anchor at 2,3 with
   * colSpan 3 and rowSpan 2 covers 2,3 to 4,4. Each cell in the block, created if missing, gets
   * its own style copy, and all but the anchor are blanked.
   */
  private void processMergedCell(int colNo, int rowNo,
                                 Cell cell)
  {
    CellStyle orgStyle = cell.getStyle();
    int colSpan = cell.getColSpan();
    int rowSpan = cell.getRowSpan();
    
    mMergedCells.addElement(CellRange.rangeString(colNo, rowNo,
                                                  colNo + colSpan - 1, rowNo + rowSpan - 1));
    for(int row = rowNo; row < rowNo + rowSpan; row ++) {
      for(int col = colNo; col < colNo + colSpan; col ++) {
        Cell c = getCell(col, row);
        if(col == colNo && row == rowNo) {
          // do nothing
        } else {
          c.setBlank();
        }
        CellStyle newStyle = getStyleInMergedCell(col, row, orgStyle, colNo, rowNo, colNo + colSpan - 1, rowNo + rowSpan - 1);
        c.setStyle(newStyle);
      }
    }
  }

  /**
   * Removes inner borders so only the block's outline shows. In a 3 by 2 block the middle top cell
   * loses left, right and bottom borders and keeps only its top border.
   */
  private CellStyle getStyleInMergedCell(int colNo, int rowNo, CellStyle org,
                                         int startCol, int startRow, int endCol, int endRow)
  {
    CellStyle s = new CellStyle(org);

    if(colNo != startCol) s.setLeftBorderStyle(0);
    if(colNo != endCol)   s.setRightBorderStyle(0);
    if(rowNo != startRow) s.setTopBorderStyle(0);
    if(rowNo != endRow)   s.setBottomBorderStyle(0);
    
    return s;
  }
}
