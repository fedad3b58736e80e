package oracle.xdo.excel.user;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.log.Logger;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.SheetVisibility;

/**
 * An Excel 97-2003 (BIFF8) workbook: its sheets, rows, cells, styles and defined names. Reading
 * and writing the file is done by Apache POI (HSSF).
 */
public class Workbook implements Cloneable
{
  public static final String RCS_ID = "$Header$";

  private HSSFWorkbook mBook;
  private Properties mProps;
  /** style key (CellStyleImpl.key) to the index of the cell format made for it */
  private HashMap mStyleCache = new HashMap();

  public Workbook(String path, Properties props) throws IOException
  {
    this(new FileInputStream(path), props, true);
  }

  public Workbook(InputStream in, Properties props) throws IOException
  {
    this(in, props, false);
  }

  private Workbook(InputStream in, Properties props, boolean close) throws IOException
  {
    try
    {
      mBook = new HSSFWorkbook(in);
    }
    finally
    {
      if (close) in.close();
    }
    mProps = props;
  }

  private Workbook(HSSFWorkbook book, Properties props)
  {
    mBook = book;
    mProps = props;
  }

  HSSFWorkbook getPOIWorkbook()
  {
    return mBook;
  }

  /**
   * A deep copy, with the same sheets, cell formats and names at the same indexes.
   */
  public Object clone()
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      mBook.write(out);
      return new Workbook(new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())), mProps);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot copy the workbook", e);
    }
  }

  /**
   * The names that refer to a cell or a range of one sheet, in the order of the book.
   */
  public Vector getNames()
  {
    Vector names = new Vector();
    List all = mBook.getAllNames();
    for (int i = 0; i < all.size(); i++)
    {
      HSSFName n = (HSSFName) all.get(i);
      NameImpl name = new NameImpl(this, n);
      if (!n.isFunctionName() && name.getSheet() != null)
        names.addElement(name);
    }
    return names;
  }

  /**
   * Creates a name; any text is taken, '?' included. Its range is set afterwards.
   */
  public Name createName(String name)
  {
    HSSFName n = mBook.createName();
    n.setNameName("XDO_TMP_NAME_" + mBook.getNumberOfNames());
    // The usermodel accepts letters, digits, '.' and '_' only, so the text goes into the record.
    mBook.getInternalWorkbook().getNameRecord(mBook.getNumberOfNames() - 1).setNameText(name);
    return new NameImpl(this, n);
  }

  /**
   * null when there is no such sheet. A name in quotes ('My Sheet') is taken without them.
   */
  public Sheet getSheet(String name)
  {
    if (name == null)
      return null;
    if (name.length() > 1 && name.startsWith("'") && name.endsWith("'"))
      name = name.substring(1, name.length() - 1).replace("''", "'");
    HSSFSheet s = mBook.getSheet(name);
    return s == null ? null : new SheetImpl(this, s);
  }

  public Sheet getSheet(int sheetNo)
  {
    if (sheetNo < 0 || sheetNo >= mBook.getNumberOfSheets())
      return null;
    return new SheetImpl(this, mBook.getSheetAt(sheetNo));
  }

  public int getNumberOfSheets()
  {
    return mBook.getNumberOfSheets();
  }

  /**
   * Adds a copy of the source sheet at the end of the book under the target name.
   */
  public Sheet copySheet(Sheet src, String srcName, String targetName)
  {
    int idx = mBook.getSheetIndex(((SheetImpl) src).getPOISheet());
    HSSFSheet copy = mBook.cloneSheet(idx);
    mBook.setSheetName(mBook.getSheetIndex(copy), targetName);
    return new SheetImpl(this, copy);
  }

  public void saveAs(OutputStream out) throws IOException
  {
    mBook.setForceFormulaRecalculation(true);
    mBook.write(out);
  }

  public void saveAs(String path) throws IOException
  {
    FileOutputStream out = new FileOutputStream(path);
    try
    {
      saveAs(out);
    }
    finally
    {
      out.close();
    }
  }

  public void close() throws IOException
  {
    mBook.close();
  }

  int getSheetIndex(HSSFSheet s)
  {
    return mBook.getSheetIndex(s);
  }

  void setHiddenState(HSSFSheet s, int state)
  {
    SheetVisibility v = state == Sheet.STATE_HIDDEN ? SheetVisibility.HIDDEN
                        : state == Sheet.STATE_VERY_HIDDEN ? SheetVisibility.VERY_HIDDEN
                        : SheetVisibility.VISIBLE;
    mBook.setSheetVisibility(mBook.getSheetIndex(s), v);
  }

  int getHiddenState(HSSFSheet s)
  {
    SheetVisibility v = mBook.getSheetVisibility(mBook.getSheetIndex(s));
    return v == SheetVisibility.HIDDEN ? Sheet.STATE_HIDDEN
           : v == SheetVisibility.VERY_HIDDEN ? Sheet.STATE_VERY_HIDDEN : Sheet.STATE_VISIBLE;
  }

  /**
   * A palette colour as 0xRRGGBB, or -1 for the automatic colour.
   */
  int toRGB(short index)
  {
    if (index == HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex() || index == HSSFFont.COLOR_NORMAL)
      return -1;
    HSSFColor c = mBook.getCustomPalette().getColor(index);
    if (c == null)
      return -1;
    short[] t = c.getTriplet();
    return (t[0] << 16) | (t[1] << 8) | t[2];
  }

  /**
   * The palette colour closest to 0xRRGGBB; -1 gives the automatic colour given.
   */
  short toIndex(int rgb, short automatic)
  {
    if (rgb < 0)
      return automatic;
    HSSFPalette p = mBook.getCustomPalette();
    HSSFColor c = p.findSimilarColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    return c == null ? automatic : c.getIndex();
  }

  /**
   * The cell format for a style: its own when unchanged, else one made (once) from its values.
   */
  HSSFCellStyle toPOIStyle(CellStyleImpl s)
  {
    if (!s.isModified() && s.getIndex() >= 0 && s.getIndex() < mBook.getNumCellStyles())
      return mBook.getCellStyleAt(s.getIndex());
    String key = s.key();
    Integer idx = (Integer) mStyleCache.get(key);
    if (idx == null)
    {
      HSSFCellStyle ns = mBook.createCellStyle();
      if (s.getIndex() >= 0 && s.getIndex() < mBook.getNumCellStyles())
        ns.cloneStyleFrom(mBook.getCellStyleAt(s.getIndex()));
      s.applyTo(this, ns);
      idx = Integer.valueOf(ns.getIndex());
      mStyleCache.put(key, idx);
      Logger.log(this, "New cell format " + idx, 1);
    }
    return mBook.getCellStyleAt(idx.intValue());
  }
}
