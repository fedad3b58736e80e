package oracle.xdo.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of a fixed number of items that drops the least recently used one, handing it to the
 * release handler.
 */
public class LimitedCache
{
  private final int mSize;
  private LimitedCacheReleaseHandler mHandler;
  private final LinkedHashMap<Object, Object> mMap;

  public LimitedCache(int size)
  {
    mSize = size;
    mMap = new LinkedHashMap<Object, Object>(16, 0.75f, true)
    {
      protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
      {
        if (size() <= mSize)
          return false;
        if (mHandler != null)
          mHandler.releaseCacheItem(eldest.getValue());
        return true;
      }
    };
  }

  public void setReleaseHandler(LimitedCacheReleaseHandler handler)
  {
    mHandler = handler;
  }

  public void add(Object key, Object value)
  {
    mMap.put(key, value);
  }

  public Object get(Object key)
  {
    return mMap.get(key);
  }

  public Object[] getAllCacheValues()
  {
    return mMap.values().toArray();
  }
}
