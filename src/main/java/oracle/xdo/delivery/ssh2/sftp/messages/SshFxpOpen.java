/*
 * Builds SSH_FXP_OPEN (type 3): request id, path, the open flags as a uint32, and the initial
 * attributes. The flags are passed through unchanged, so combining read, write, create or truncate
 * bits is up to the caller.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_OPEN: opens a file.
 */
public class SshFxpOpen extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mPath;
  private UnsignedInteger32 mFlags;
  private FileAttributes mAttributes;

  public SshFxpOpen(UnsignedInteger32 pRequestId, String pPath, UnsignedInteger32 pFlags, FileAttributes pAttributes) {
    super(3);
    mRequestId = pRequestId;
    mPath = pPath;
    mFlags = pFlags;
    mAttributes = pAttributes;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeString(mPath);
    baw.writeUINT32(mFlags);
    // The attributes are always written; an empty FileAttributes sends only a zero flag word.
    mAttributes.writeTo(baw);
    return baw;
  }
}
