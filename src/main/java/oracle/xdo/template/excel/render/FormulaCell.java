package oracle.xdo.template.excel.render;

/**
 * The output position of a cell that got a formula.
 */
public class FormulaCell
{
  private int mRow;
  private int mCol;

  public FormulaCell(int row, int col)
  {
    mRow = row;
    mCol = col;
  }

  public int getRow()
  {
    return mRow;
  }

  public int getCol()
  {
    return mCol;
  }
}
