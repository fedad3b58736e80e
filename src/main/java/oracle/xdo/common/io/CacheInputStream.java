package oracle.xdo.common.io;

import java.io.InputStream;

/**
 * Reads the content of a Cache from its start.
 */
public class CacheInputStream extends InputStream
{
  private final Cache mCache;
  private int mPos = 0;

  public CacheInputStream(Cache cache)
  {
    mCache = cache;
  }

  public int read()
  {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
  }

  public int read(byte[] b, int off, int len)
  {
    if (len == 0)
      return 0;
    int n = mCache.read(mPos, b, off, len);
    if (n > 0)
      mPos += n;
    return n;
  }

  public int available()
  {
    return Math.max(0, mCache.size() - mPos);
  }
}
