package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * A request that sends its request id and one handle (the handle String holds one byte per char).
 */
abstract class SshFxpHandleRequest extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mHandle;

  SshFxpHandleRequest(int pType, UnsignedInteger32 pRequestId, String pHandle) {
    super(pType);
    mRequestId = pRequestId;
    mHandle = pHandle;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    baw.writeUINT32(mRequestId);
    baw.writeBinaryString(mHandle.getBytes("ISO-8859-1"));
    return baw;
  }
}
