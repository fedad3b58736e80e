package oracle.xdo.template.fo.util;

/**
 * A queue holding at most a given number of items.
 */
public class LengthQueue extends Queue
{
  private static final long serialVersionUID = 1L;

  private final int mLimit;

  public LengthQueue(int limit)
  {
    mLimit = limit;
  }

  /**
   * @throws IndexOutOfBoundsException when the queue is full
   */
  public void put(Object o)
  {
    if (size() >= mLimit)
      throw new IndexOutOfBoundsException("queue full (" + mLimit + ")");
    super.put(o);
  }
}
