package oracle.xdo.common.util;

import java.util.Hashtable;

/**
 * Process-wide store of the context objects of running transformations, each under a key object
 * and a type (10001 the formatter table of a transformation, 10002 its configuration properties).
 */
public class ContextCache
{
  private static final Hashtable sContexts = new Hashtable();

  /**
   * @return the string the context of key and type is stored under.
   */
  public static String makeKey(Object key, int type)
  {
    return String.valueOf(key) + "#" + type;
  }

  public static Object getContext(Object key, int type)
  {
    return sContexts.get(makeKey(key, type));
  }

  /**
   * @param madeKey a key returned by makeKey.
   */
  public static Object getContext(String madeKey)
  {
    return sContexts.get(madeKey);
  }

  public static void addContext(Object key, int type, Object context)
  {
    sContexts.put(makeKey(key, type), context);
  }

  public static void removeContext(Object key, int type)
  {
    sContexts.remove(makeKey(key, type));
  }
}
