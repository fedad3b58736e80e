package oracle.xdo.excel.xlsx;

/**
 * The range of a table on the current sheet, header row included. Columns and rows are
 * zero-based.
 */
public class TableAttribute
{
  private int mStartCol;
  private int mStartRow;
  private int mEndCol;
  private int mEndRow;

  public void setRange(int startColNo, int startRowNo, int endColNo, int endRowNo)
  {
    mStartCol = startColNo;
    mStartRow = startRowNo;
    mEndCol = endColNo;
    mEndRow = endRowNo;
  }

  public int getStartCol()
  {
    return mStartCol;
  }

  public int getStartRow()
  {
    return mStartRow;
  }

  public int getEndCol()
  {
    return mEndCol;
  }

  public int getEndRow()
  {
    return mEndRow;
  }
}
