package oracle.xdo.common.util;

import java.util.Vector;

/**
 * A vector that grows when an element is set past its end. Reading past the end gives null.
 */
public class AutoExpandVector
{
  private Vector mElements = new Vector();
  private int mMinIndex = -1;
  private int mMaxIndex = -1;

  public void setAt(int index, Object obj)
  {
    if (index >= mElements.size())
      mElements.setSize(index + 1);
    mElements.setElementAt(obj, index);
    if (obj != null)
    {
      if (mMinIndex == -1 || index < mMinIndex) mMinIndex = index;
      if (index > mMaxIndex) mMaxIndex = index;
    }
    else if (index == mMinIndex || index == mMaxIndex)
    {
      recount();
    }
  }

  public Object elementAt(int index)
  {
    if (index < 0 || index >= mElements.size())
      return null;
    return mElements.elementAt(index);
  }

  public int size()
  {
    return mElements.size();
  }

  /**
   * The lowest index that holds an element, or -1 when there is none.
   */
  public int minIndex()
  {
    return mMinIndex;
  }

  /**
   * The highest index that holds an element, or -1 when there is none.
   */
  public int maxIndex()
  {
    return mMaxIndex;
  }

  private void recount()
  {
    mMinIndex = -1;
    mMaxIndex = -1;
    for (int i = 0; i < mElements.size(); i++)
    {
      if (mElements.elementAt(i) != null)
      {
        if (mMinIndex == -1) mMinIndex = i;
        mMaxIndex = i;
      }
    }
  }
}
