package oracle.xdo.template.excel.render;

/**
 * A SkipRow element of a cell: 1 drops the row.
 */
public class SkipRowData
{
  private int mValue;

  public SkipRowData(int value)
  {
    mValue = value;
  }

  public int getValue()
  {
    return mValue;
  }
}
