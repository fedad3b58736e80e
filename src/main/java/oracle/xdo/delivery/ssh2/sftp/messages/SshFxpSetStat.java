package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_SETSTAT: changes the attributes of a path.
 */
public class SshFxpSetStat extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mPath;
  private FileAttributes mAttributes;

  public SshFxpSetStat(UnsignedInteger32 pRequestId, String pPath, FileAttributes pAttributes) {
    super(9);
    mRequestId = pRequestId;
    mPath = pPath;
    mAttributes = pAttributes;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeString(mPath);
    mAttributes.writeTo(baw);
    return baw;
  }
}
