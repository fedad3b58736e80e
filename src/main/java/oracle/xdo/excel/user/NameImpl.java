/*
 * Wraps a POI defined name and reads or writes its refers-to formula as a cell area of one sheet.
 * area parses the formula again on each call, and the getters return null or -1 when the formula
 * does not name a sheet area. The setters build an absolute area text and store it as the formula,
 * so a later getRange reports the new area. The index that formulas use is the name's position in
 * the POI book's name list.
 */
package oracle.xdo.excel.user;

import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

/**
 * A defined name of a Workbook that refers to a cell or a range of one sheet.
 */
class NameImpl implements Name
{
  private Workbook mBook;
  private HSSFName mName;

  NameImpl(Workbook book, HSSFName name)
  {
    mBook = book;
    mName = name;
  }

  HSSFName getPOIName()
  {
    return mName;
  }

  /**
   * The index of the name in the book, as formulas refer to it.
   */
  int getIndex()
  {
    // -1 when the POI name is no longer in the book's list.
    return mBook.getPOIWorkbook().getAllNames().indexOf(mName);
  }

  /**
   * The area the name refers to, or null when it is no cell or range of a sheet.
   */
  private AreaReference area()
  {
    try
    {
      String f = mName.getRefersToFormula();
      // A formula without '!' has no sheet, so it is not treated as an area.
      if (f == null || f.indexOf('!') < 0)
        return null;
      AreaReference a = new AreaReference(f, SpreadsheetVersion.EXCEL97);
      // Any parse failure is caught below and also gives null.
      return a.getFirstCell().getSheetName() == null ? null : a;
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  public String getName()
  {
    return mName.getNameName();
  }

  /**
   * Any text is taken, '?' included.
   */
  public void setName(String name)
  {
    // Writes the text straight into the internal name record found by getIndex, bypassing
    // HSSFName.setNameName.
    mBook.getPOIWorkbook().getInternalWorkbook().getNameRecord(getIndex()).setNameText(name);
  }

  public CellRange getRange()
  {
    AreaReference a = area();
    if (a == null)
      return null;
    CellReference f = a.getFirstCell(), l = a.getLastCell();
    CellRange r = new CellRange(getSheet(), f.getCol(), f.getRow(), l.getCol(), l.getRow());
    // The CellRange keeps which row and column parts were written with '$'.
    r.setAbsolute(f.isColAbsolute(), f.isRowAbsolute(), l.isColAbsolute(), l.isRowAbsolute());
    return r;
  }

  public void setRange(CellRange range)
  {
    setRange(range.getSheet(), range.getFirstColNo(), range.getFirstRowNo(), range.getLastColNo(),
             range.getLastRowNo());
  }

  /**
   * A formula text such as "Sheet1!$A$2:$C$9" or "'My Sheet'!$A$2".
   */
  public void setRangeString(String range)
  {
    mName.setRefersToFormula(range);
  }

  public void setRange(Sheet sheet, int firstCol, int firstRow, int lastCol, int lastRow)
  {
    setRange(sheet.getSheetName(), firstCol, firstRow, lastCol, lastRow);
  }

  public void setRange(String sheetName, int firstCol, int firstRow, int lastCol, int lastRow)
  {
    // Both corners are absolute: sheet "Data" with columns 0 to 2 and rows 1 to 8 gives
    // Data!$A$2:$C$9, and formatAsString quotes sheet names that need it.
    AreaReference a = new AreaReference(new CellReference(sheetName, firstRow, firstCol, true, true),
                                        new CellReference(sheetName, lastRow, lastCol, true, true),
                                        SpreadsheetVersion.EXCEL97);
    setRangeString(a.formatAsString());
  }

  public void setRange(int sheetNo, int firstCol, int firstRow, int lastCol, int lastRow)
  {
    // sheetNo goes through the book's sheet lookup, so it follows the book's own numbering.
    setRange(mBook.getSheet(sheetNo), firstCol, firstRow, lastCol, lastRow);
  }

  public String getRangeString()
  {
    return mName.getRefersToFormula();
  }

  public Sheet getSheet()
  {
    AreaReference a = area();
    // The sheet is looked up by the sheet name held in the area's first cell.
    return a == null ? null : mBook.getSheet(a.getFirstCell().getSheetName());
  }

  public int getSheetNo()
  {
    Sheet s = getSheet();
    return s == null ? -1 : s.getSheetNo();
  }

  public int getFirstRowNo()
  {
    AreaReference a = area();
    return a == null ? -1 : a.getFirstCell().getRow();
  }

  public int getFirstColNo()
  {
    AreaReference a = area();
    return a == null ? -1 : a.getFirstCell().getCol();
  }

  public int getLastRowNo()
  {
    AreaReference a = area();
    return a == null ? -1 : a.getLastCell().getRow();
  }

  public int getLastColNo()
  {
    AreaReference a = area();
    return a == null ? -1 : a.getLastCell().getCol();
  }
}
