package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_REMOVE: removes a file.
 */
public class SshFxpRemove extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mPath;

  public SshFxpRemove(UnsignedInteger32 pRequestId, String pPath) {
    super(13);
    mRequestId = pRequestId;
    mPath = pPath;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeString(mPath);
    return baw;
  }
}
