/*
 * Builds SSH_FXP_READ (type 5): request id, the handle bytes from SSH_FXP_HANDLE, a 64-bit offset
 * and a 32-bit length. The server answers with SSH_FXP_DATA, which may hold fewer bytes than
 * asked, or with a status at end of file.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

/**
 * SSH_FXP_READ: reads up to a length of bytes at an offset.
 */
public class SshFxpReadFile extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private byte[] mHandle;
  private UnsignedInteger64 mOffset;
  private UnsignedInteger32 mLength;

  public SshFxpReadFile(UnsignedInteger32 pRequestId, byte[] pHandle, UnsignedInteger64 pOffset, UnsignedInteger32 pLength) {
    super(5);
    mRequestId = pRequestId;
    mHandle = pHandle;
    mOffset = pOffset;
    mLength = pLength;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeBinaryString(mHandle);
    // The offset is 64-bit, so positions past 4 GiB can be asked for, while the length stays
    // 32-bit.
    baw.writeUINT64(mOffset);
    baw.writeUINT32(mLength);
    return baw;
  }
}
