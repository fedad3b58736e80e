package oracle.xdo.delivery.ssh2.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Reads the data types of the SSH protocols (RFC 4251 section 5) from a byte array.
 */
public class ByteArrayReader extends ByteArrayInputStream {
  public ByteArrayReader(byte[] pData) {
    super(pData);
  }

  /**
   * Reads a big-endian uint32 at the given offset of the array.
   */
  public static long readInt(byte[] pData, int pOffset) {
    return ((long)(pData[pOffset] & 0xFF) << 24) | ((pData[pOffset + 1] & 0xFF) << 16)
      | ((pData[pOffset + 2] & 0xFF) << 8) | (pData[pOffset + 3] & 0xFF);
  }

  private byte[] readFully(int pLen) throws IOException {
    if (pLen < 0 || pLen > available())
      throw new IOException("Not enough data: " + pLen + " bytes wanted, " + available() + " left");
    byte[] b = new byte[pLen];
    read(b, 0, pLen);
    return b;
  }

  public UnsignedInteger32 readUINT32() throws IOException {
    return new UnsignedInteger32(readInt(readFully(4), 0));
  }

  public UnsignedInteger64 readUINT64() throws IOException {
    return new UnsignedInteger64(new BigInteger(1, readFully(8)));
  }

  public boolean readBoolean() throws IOException {
    return readFully(1)[0] != 0;
  }

  public byte[] readBinaryString() throws IOException {
    return readFully((int)readUINT32().longValue());
  }

  public String readString() throws IOException {
    return new String(readBinaryString(), StandardCharsets.UTF_8);
  }

  /**
   * Reads an mpint: a length and the two's complement bytes.
   */
  public BigInteger readBigInteger() throws IOException {
    byte[] b = readBinaryString();
    return b.length == 0 ? BigInteger.ZERO : new BigInteger(b);
  }
}
