package oracle.xdo.common.util;

/**
 * Told of each item that a LimitedCache drops.
 */
public interface LimitedCacheReleaseHandler
{
  void releaseCacheItem(Object item);
}
