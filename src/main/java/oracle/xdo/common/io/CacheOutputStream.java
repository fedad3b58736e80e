package oracle.xdo.common.io;

import java.io.OutputStream;

/**
 * Appends the bytes written to a Cache.
 */
public class CacheOutputStream extends OutputStream
{
  private final Cache mCache;

  public CacheOutputStream(Cache cache)
  {
    mCache = cache;
  }

  public void write(int b)
  {
    mCache.append(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b, int off, int len)
  {
    mCache.append(b, off, len);
  }
}
