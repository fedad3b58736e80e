package oracle.xdo.excel.user;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

/**
 * A row of a sheet, over a POI row.
 */
class RowImpl implements Row
{
  private SheetImpl mSheet;
  private HSSFRow mRow;

  RowImpl(SheetImpl sheet, HSSFRow row)
  {
    mSheet = sheet;
    mRow = row;
  }

  public Cell createCell(int colNo)
  {
    return new CellImpl(mSheet, mRow.createCell(colNo));
  }

  /**
   * null when the cell does not exist.
   */
  public Cell getCell(int colNo)
  {
    HSSFCell c = mRow.getCell(colNo);
    return c == null ? null : new CellImpl(mSheet, c);
  }

  public void deleteCell(int colNo)
  {
    HSSFCell c = mRow.getCell(colNo);
    if (c != null)
      mRow.removeCell(c);
  }

  public int getFirstColumnNo()
  {
    return mRow.getFirstCellNum();
  }

  public int getRowNo()
  {
    return mRow.getRowNum();
  }

  /**
   * The last column that holds a cell, or -1 for an empty row.
   */
  public int getLastColumnNo()
  {
    int last = mRow.getLastCellNum();
    return last < 0 ? -1 : last - 1;
  }

  /**
   * In points.
   */
  public void setHeight(float height)
  {
    mRow.setHeightInPoints(height);
  }

  public float getHeight()
  {
    return mRow.getHeightInPoints();
  }

  public boolean isHidden()
  {
    return mRow.getZeroHeight();
  }

  public void setHide(boolean hide)
  {
    mRow.setZeroHeight(hide);
  }
}
