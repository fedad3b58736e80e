/*
 * Builds the SSH_FXP_FSETSTAT request (type 10), the handle-based form of SETSTAT. It writes the
 * request id, the handle as a length-prefixed byte string, and then the attributes.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_FSETSTAT: changes the attributes of an open file.
 */
public class SshFxpFSetStat extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private byte[] mHandle;
  private FileAttributes mAttributes;

  public SshFxpFSetStat(UnsignedInteger32 pRequestId, byte[] pHandle, FileAttributes pAttributes) {
    super(10);
    mRequestId = pRequestId;
    mHandle = pHandle;
    mAttributes = pAttributes;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeBinaryString(mHandle);
    // The attributes go last and must not be null here; only the fields whose flags are set are
    // written.
    mAttributes.writeTo(baw);
    return baw;
  }
}
