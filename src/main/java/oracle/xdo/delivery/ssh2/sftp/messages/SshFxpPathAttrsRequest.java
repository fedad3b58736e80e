package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * A request that sends its request id, one path and the attributes for it.
 */
abstract class SshFxpPathAttrsRequest extends SshFxpPathRequest {
  private FileAttributes mAttributes;

  SshFxpPathAttrsRequest(int pType, UnsignedInteger32 pRequestId, String pPath, FileAttributes pAttributes) {
    super(pType, pRequestId, pPath);
    mAttributes = pAttributes;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    mAttributes.writeTo(baw);
    return baw;
  }
}
