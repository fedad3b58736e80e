package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_FXP_DATA: bytes read from a file.
 */
public class SshFxpData extends SSHMessage {
  private byte[] mData;

  public SshFxpData() {
    super(103);
  }

  /**
   * @return this message, or null if the reply can't be read.
   */
  public SSHMessage decryptMessage(ByteArrayReader pBar) {
    try {
      pBar.readUINT32();
      mData = pBar.readBinaryString();
      return this;
    } catch (IOException ex) {
      DeliveryUtil.log(this, ex, 4, null);
      return null;
    }
  }

  public byte[] getData() {
    return mData;
  }
}
