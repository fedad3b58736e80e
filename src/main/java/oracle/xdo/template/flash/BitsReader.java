package oracle.xdo.template.flash;

/**
 * Reads bit fields from a byte array, most significant bit first, as SWF stores them.
 */
public class BitsReader
{
  protected byte[] mData;
  /** The byte being read; while mBitPos > 0 it is partly read. */
  protected int    mBytePos;
  /** The number of bits of the current byte already read (0 to 7). */
  protected int    mBitPos;

  public BitsReader(byte[] data, int bytePos, int bitPos)
  {
    mData = data;
    mBytePos = bytePos;
    mBitPos = bitPos;
  }

  /**
   * Reads an unsigned value of n bits (0 to 31).
   */
  public int readBits(int n)
  {
    int val = 0;
    for (int i = 0; i < n; i++)
    {
      int bit = (mData[mBytePos] >> (7 - mBitPos)) & 1;
      val = (val << 1) | bit;
      if (++mBitPos == 8)
      {
        mBitPos = 0;
        mBytePos++;
      }
    }
    return val;
  }

  /**
   * Skips the unread bits of a partly read byte, so that reading goes on at a byte boundary.
   */
  public void skipFilledBits()
  {
    if (mBitPos != 0)
    {
      mBitPos = 0;
      mBytePos++;
    }
  }
}
