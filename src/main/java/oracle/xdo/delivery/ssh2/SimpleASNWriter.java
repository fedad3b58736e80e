package oracle.xdo.delivery.ssh2;

import java.io.ByteArrayOutputStream;

/**
 * Writes DER: tag bytes and length-prefixed contents.
 */
public class SimpleASNWriter {
  private ByteArrayOutputStream mData = new ByteArrayOutputStream();

  public void writeByte(int pByte) {
    mData.write(pByte);
  }

  /**
   * Writes the DER length of the data, then the data.
   */
  public void writeData(byte[] pData) {
    int len = pData.length;
    if (len < 0x80) {
      mData.write(len);
    } else if (len < 0x100) {
      mData.write(0x81);
      mData.write(len);
    } else {
      mData.write(0x82);
      mData.write(len >> 8);
      mData.write(len);
    }
    mData.write(pData, 0, pData.length);
  }

  public byte[] toByteArray() {
    return mData.toByteArray();
  }
}
