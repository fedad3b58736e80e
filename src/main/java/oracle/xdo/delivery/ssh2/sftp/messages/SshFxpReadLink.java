package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_READLINK: the target of a symbolic link.
 */
public class SshFxpReadLink extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mPath;

  public SshFxpReadLink(UnsignedInteger32 pRequestId, String pPath) {
    super(19);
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
