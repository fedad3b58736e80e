package oracle.xdo.excel.user;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * A sheet of a Workbook, over a POI sheet.
 */
class SheetImpl implements Sheet
{
  private Workbook mBook;
  private HSSFSheet mSheet;

  SheetImpl(Workbook book, HSSFSheet sheet)
  {
    mBook = book;
    mSheet = sheet;
  }

  HSSFSheet getPOISheet()
  {
    return mSheet;
  }

  Workbook getWorkbook()
  {
    return mBook;
  }

  /**
   * Empties the row in place: the rows below do not move. Merged areas that start in it go too.
   */
  public void deleteRow(int rowNo)
  {
    HSSFRow row = mSheet.getRow(rowNo);
    if (row != null)
      mSheet.removeRow(row);
    for (int i = mSheet.getNumMergedRegions() - 1; i >= 0; i--)
    {
      if (mSheet.getMergedRegion(i).getFirstRow() == rowNo)
        mSheet.removeMergedRegion(i);
    }
  }

  public void deleteRows(int firstRowNo, int lastRowNo)
  {
    for (int i = firstRowNo; i <= lastRowNo; i++)
      deleteRow(i);
  }

  public Row createRow(int rowNo)
  {
    return new RowImpl(this, mSheet.createRow(rowNo));
  }

  public int getFirstRowNo()
  {
    return mSheet.getFirstRowNum();
  }

  public int getLastRowNo()
  {
    return mSheet.getLastRowNum();
  }

  /**
   * null when the row does not exist.
   */
  public Row getRow(int rowNo)
  {
    HSSFRow row = mSheet.getRow(rowNo);
    return row == null ? null : new RowImpl(this, row);
  }

  public String getSheetName()
  {
    return mSheet.getSheetName();
  }

  public int getSheetNo()
  {
    return mBook.getSheetIndex(mSheet);
  }

  public void setSheetName(String sheetName)
  {
    mBook.getPOIWorkbook().setSheetName(getSheetNo(), sheetName);
  }

  public void setHiddenState(int state)
  {
    mBook.setHiddenState(mSheet, state);
  }

  public int getHiddenState()
  {
    return mBook.getHiddenState(mSheet);
  }

  public boolean isProtected()
  {
    return mSheet.getProtect();
  }

  /**
   * In 1/256 of the width of a character.
   */
  public int getColumnWidth(int colNo)
  {
    return mSheet.getColumnWidth(colNo);
  }

  public void setColumnWidth(int colNo, int width)
  {
    mSheet.setColumnWidth(colNo, width);
  }

  /**
   * The merged area that starts at the cell, or null.
   */
  CellRangeAddress getMergedRegionAt(int rowNo, int colNo)
  {
    for (int i = 0; i < mSheet.getNumMergedRegions(); i++)
    {
      CellRangeAddress r = mSheet.getMergedRegion(i);
      if (r.getFirstRow() == rowNo && r.getFirstColumn() == colNo)
        return r;
    }
    return null;
  }

  /**
   * Replaces the merged area that starts at the cell; spans of 1 by 1 leave none.
   */
  void setMergedRegionAt(int rowNo, int colNo, int colSpan, int rowSpan)
  {
    for (int i = mSheet.getNumMergedRegions() - 1; i >= 0; i--)
    {
      CellRangeAddress r = mSheet.getMergedRegion(i);
      if (r.getFirstRow() == rowNo && r.getFirstColumn() == colNo)
        mSheet.removeMergedRegion(i);
    }
    if (colSpan > 1 || rowSpan > 1)
      mSheet.addMergedRegionUnsafe(new CellRangeAddress(rowNo, rowNo + rowSpan - 1, colNo,
                                                        colNo + colSpan - 1));
  }
}
