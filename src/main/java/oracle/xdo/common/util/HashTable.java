package oracle.xdo.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * An unsynchronized key/value table whose keys() and values() are Enumerations, in the order the
 * keys were first put.
 */
public class HashTable
{
  private final LinkedHashMap mMap = new LinkedHashMap();

  public HashTable()
  {
  }

  public Object get(Object key)
  {
    return mMap.get(key);
  }

  /**
   * @return the value the key had before, or null
   */
  public Object put(Object key, Object value)
  {
    return mMap.put(key, value);
  }

  public int size()
  {
    return mMap.size();
  }

  public Enumeration keys()
  {
    return Collections.enumeration(mMap.keySet());
  }

  public Enumeration values()
  {
    return Collections.enumeration(mMap.values());
  }
}
