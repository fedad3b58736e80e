package oracle.xdo.common.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Little-endian reading and writing of integers in byte arrays and files.
 */
public class LE
{
  public static int readInt8(byte[] b, int off)
  {
    return b[off];
  }

  public static int readUInt8(byte[] b, int off)
  {
    return b[off] & 0xFF;
  }

  public static int readUInt16(byte[] b, int off)
  {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
  }

  public static int readInt32(byte[] b, int off)
  {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
           | ((b[off + 3] & 0xFF) << 24);
  }

  public static void writeInt8(int val, byte[] b, int off)
  {
    b[off] = (byte) val;
  }

  public static void writeInt16(int val, byte[] b, int off)
  {
    b[off] = (byte) val;
    b[off + 1] = (byte) (val >> 8);
  }

  public static void writeInt32(int val, byte[] b, int off)
  {
    writeInt16(val, b, off);
    writeInt16(val >> 16, b, off + 2);
  }

  public static void writeInt32(int val, DataOutput out) throws IOException
  {
    byte[] b = new byte[4];
    writeInt32(val, b, 0);
    out.write(b);
  }

  /**
   * Sets the bytes from index from to index to, both included, to val.
   */
  public static void memset(int val, byte[] b, int from, int to)
  {
    for (int i = from; i <= to; i++)
      b[i] = (byte) val;
  }
}
