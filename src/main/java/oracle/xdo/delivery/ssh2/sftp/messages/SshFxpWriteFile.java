/*
 * Builds SSH_FXP_WRITE (type 6): request id, handle bytes, a 64-bit offset, then the data as a
 * length-prefixed string so its size travels with it.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

/**
 * SSH_FXP_WRITE: writes bytes at an offset.
 */
public class SshFxpWriteFile extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private byte[] mHandle;
  private UnsignedInteger64 mOffset;
  private byte[] mData;

  public SshFxpWriteFile(UnsignedInteger32 pRequestId, byte[] pHandle, UnsignedInteger64 pOffset, byte[] pData) {
    super(6);
    mRequestId = pRequestId;
    mHandle = pHandle;
    mOffset = pOffset;
    mData = pData;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeBinaryString(mHandle);
    baw.writeUINT64(mOffset);
    // The whole array goes into this one message. Splitting larger content into chunks and
    // advancing the offset is left to the caller.
    baw.writeBinaryString(mData);
    return baw;
  }
}
