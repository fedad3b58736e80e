package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * An SSH or SFTP message, known by its type byte. Requests write themselves with
 * constructByteArray() (type byte first, then the fields); replies read their fields from a reader
 * placed after the type byte.
 */
public abstract class SSHMessage {
  private int mMessageType;

  protected SSHMessage(int pType) {
    mMessageType = pType;
  }

  public int getMessageType() {
    return mMessageType;
  }

  /**
   * Reads the fields of the message; a message without fields has nothing to read.
   */
  public SSHMessage decryptMessage(ByteArrayReader pBar) {
    return this;
  }

  /**
   * Writes the message: the type byte, then the fields.
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(mMessageType);
    return baw;
  }
}
