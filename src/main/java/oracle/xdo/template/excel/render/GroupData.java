package oracle.xdo.template.excel.render;

/**
 * A repeat of a group in the action-language XML: its name, sequence number (1 for the first
 * record), nesting level (1 for a group directly on the sheet), the template cell that ends it
 * ("R<row>C<col>", one-based), and the output area its rows take so far.
 */
public class GroupData
{
  private String mName;
  private int mSeq;
  private int mLevel;
  private String mEndCell;
  private int mRowMark;
  private Object mParent;
  /** start row, start column, end row, end column; -1 while unknown */
  private int[] mPosition = { -1, -1, -1, -1 };

  public GroupData(String name, int seq, int level, String endCell, int rowMark, Object parent)
  {
    mName = name;
    mSeq = seq;
    mLevel = level;
    mEndCell = endCell;
    mRowMark = rowMark;
    mParent = parent;
  }

  public String getName()
  {
    return mName;
  }

  public int getSeq()
  {
    return mSeq;
  }

  public int getGroupLevel()
  {
    return mLevel;
  }

  /**
   * The enclosing GroupData, or null on the sheet level.
   */
  public Object getParent()
  {
    return mParent;
  }

  public int getRowMark()
  {
    return mRowMark;
  }

  public String getEndCell()
  {
    return mEndCell;
  }

  public int[] getPosition()
  {
    return mPosition;
  }

  public void setPosition(int startRow, int startCol, int endRow, int endCol)
  {
    mPosition[0] = startRow;
    mPosition[1] = startCol;
    mPosition[2] = endRow;
    mPosition[3] = endCol;
  }

  /**
   * Widens the column range to the column of the end cell ("R<row>C<col>", one-based).
   */
  public void resetColRange(String endCell)
  {
    if (endCell == null || endCell.indexOf('C') < 0)
      return;
    int col = Integer.parseInt(endCell.substring(endCell.indexOf('C') + 1)) - 1;
    if (mPosition[3] < col)
      mPosition[3] = col;
  }

  /**
   * Widens the area so that it holds the cell; a negative column widens the rows only.
   */
  void include(int row, int col)
  {
    if (mPosition[0] < 0 || row < mPosition[0]) mPosition[0] = row;
    if (row > mPosition[2]) mPosition[2] = row;
    if (col >= 0)
    {
      if (mPosition[1] < 0 || col < mPosition[1]) mPosition[1] = col;
      if (col > mPosition[3]) mPosition[3] = col;
    }
  }
}
