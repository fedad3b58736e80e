package oracle.xdo.template.fo.util;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A first-in first-out queue that can be written to a file.
 */
public class Queue implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final LinkedList<Object> mItems = new LinkedList<Object>();

  public Queue()
  {
  }

  public void put(Object o)
  {
    mItems.addLast(o);
  }

  /**
   * @return the oldest item, removed from the queue, or null when the queue is empty
   */
  public Object get()
  {
    return mItems.isEmpty() ? null : mItems.removeFirst();
  }

  public int size()
  {
    return mItems.size();
  }
}
