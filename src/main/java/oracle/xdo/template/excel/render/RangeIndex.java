package oracle.xdo.template.excel.render;

/**
 * A counter of the copies made of one XDO name.
 */
public class RangeIndex
{
  private String mName;
  private int mIndex = 0;

  public RangeIndex(String name)
  {
    mName = name;
  }

  public int getRangeIndex()
  {
    return mIndex;
  }

  public void increaseRangeIndex()
  {
    mIndex++;
  }
}
