package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_READDIR: reads names of an open directory (the handle String holds one byte per char).
 */
public class SshFxpReadDir extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mHandle;

  public SshFxpReadDir(UnsignedInteger32 pRequestId, String pHandle) {
    super(12);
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
