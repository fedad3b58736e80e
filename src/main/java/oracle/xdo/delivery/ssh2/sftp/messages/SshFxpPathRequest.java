/*
 * Base of the requests that carry a request id and one path, where subclasses only choose the
 * message type. SshFxpPathAttrsRequest appends attributes after what this writes, so the field
 * order here must stay as it is.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * A request that sends its request id and one path.
 */
abstract class SshFxpPathRequest extends SSHMessage {
  private UnsignedInteger32 mRequestId;
  private String mPath;

  SshFxpPathRequest(int pType, UnsignedInteger32 pRequestId, String pPath) {
    super(pType);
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
