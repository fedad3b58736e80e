/*
 * Appends SSH wire types to the in-memory buffer; each string type is a big-endian uint32 length
 * followed by its bytes.
 */
package oracle.xdo.delivery.ssh2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes the data types of the SSH protocols (RFC 4251 section 5).
 */
public class ByteArrayWriter extends ByteArrayOutputStream {
  public static byte[] encodeInt(int pValue) {
    // Big-endian: 300 gives 00 00 01 2C.
    return new byte[] { (byte)(pValue >> 24), (byte)(pValue >> 16), (byte)(pValue >> 8), (byte)pValue };
  }

  public void writeInt(int pValue) throws IOException {
    write(encodeInt(pValue));
  }

  public void writeUINT32(UnsignedInteger32 pValue) throws IOException {
    writeInt(pValue.intValue());
  }

  public void writeUINT64(UnsignedInteger64 pValue) throws IOException {
    // longValue keeps the low 64 bits, so values above Long.MAX_VALUE still write their exact
    // bits; the high word is written first.
    long v = pValue.longValue();
    writeInt((int)(v >>> 32));
    writeInt((int)v);
  }

  public void writeBoolean(boolean pValue) throws IOException {
    write(pValue ? 1 : 0);
  }

  public void writeBinaryString(byte[] pData) throws IOException {
    writeInt(pData.length);
    write(pData);
  }

  public void writeString(String pValue) throws IOException {
    // null writes an empty string.
    writeBinaryString(pValue == null ? new byte[0] : pValue.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Writes an mpint: a length and the two's complement bytes.
   */
  public void writeBigInteger(BigInteger pValue) throws IOException {
    // Zero is an empty mpint; toByteArray adds a leading 00 when the top bit is set, so 128 writes
    // 00 00 00 02 00 80.
    writeBinaryString(pValue.signum() == 0 ? new byte[0] : pValue.toByteArray());
  }
}
