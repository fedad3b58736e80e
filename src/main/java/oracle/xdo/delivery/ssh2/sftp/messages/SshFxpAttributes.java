package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_FXP_ATTRS: the attributes of a file.
 */
public class SshFxpAttributes extends SSHMessage {
  private FileAttributes mAttributes;

  public SshFxpAttributes() {
    super(105);
  }

  /**
   * @return this message, or null if the reply can't be read.
   */
  public SSHMessage decryptMessage(ByteArrayReader pBar) {
    try {
      pBar.readUINT32();
      mAttributes = new FileAttributes(pBar);
      return this;
    } catch (IOException ex) {
      DeliveryUtil.log(this, ex, 4, null);
      return null;
    }
  }

  public FileAttributes getAttributes() {
    return mAttributes;
  }
}
