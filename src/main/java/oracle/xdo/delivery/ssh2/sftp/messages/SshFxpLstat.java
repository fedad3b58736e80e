package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_LSTAT: the attributes of a path, not following a link (version 3 sends no flags).
 */
public class SshFxpLstat extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mPath;
  private UnsignedInteger32 mFlags;

  public SshFxpLstat(UnsignedInteger32 pRequestId, String pPath, UnsignedInteger32 pFlags) {
    super(7);
    mRequestId = pRequestId;
    mPath = pPath;
    mFlags = pFlags;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeString(mPath);
    return baw;
  }
}
