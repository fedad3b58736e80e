package oracle.xdo.common.util;

import java.util.Hashtable;

/**
 * Values kept for the current thread only.
 */
public class ThreadContext
{
  private static final ThreadLocal sContext = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new Hashtable();
    }
  };

  public static void contextPut(String key, Object value)
  {
    Hashtable ht = (Hashtable) sContext.get();
    if (value == null)
      ht.remove(key);
    else
      ht.put(key, value);
  }

  public static Object contextGet(String key)
  {
    return ((Hashtable) sContext.get()).get(key);
  }
}
