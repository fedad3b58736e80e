package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_OPENDIR: opens a directory for reading.
 */
public class SshFxpOpenDir extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mPath;

  public SshFxpOpenDir(UnsignedInteger32 pRequestId, String pPath) {
    super(11);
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
