package oracle.xdo.common.io;

/**
 * A growable in-memory store of bytes: CacheOutputStream appends to it, CacheInputStream reads it
 * from the start, and ZipFile reads and rewrites a zip held in it.
 */
public class Cache
{
  private byte[] mData = new byte[4096];
  private int mSize = 0;

  public Cache()
  {
  }

  synchronized void append(byte[] b, int off, int len)
  {
    if (mSize + len > mData.length)
    {
      byte[] bigger = new byte[Math.max(mData.length * 2, mSize + len)];
      System.arraycopy(mData, 0, bigger, 0, mSize);
      mData = bigger;
    }
    System.arraycopy(b, off, mData, mSize, len);
    mSize += len;
  }

  /**
   * Copies up to len bytes from position pos; returns the number copied, -1 at the end.
   */
  synchronized int read(int pos, byte[] b, int off, int len)
  {
    if (pos >= mSize)
      return -1;
    int n = Math.min(len, mSize - pos);
    System.arraycopy(mData, pos, b, off, n);
    return n;
  }

  synchronized int size()
  {
    return mSize;
  }

  /**
   * Replaces the whole content.
   */
  synchronized void set(byte[] data)
  {
    mData = data.clone();
    mSize = data.length;
  }
}
