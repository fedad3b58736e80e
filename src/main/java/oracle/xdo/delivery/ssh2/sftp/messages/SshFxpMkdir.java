/*
 * Builds SSH_FXP_MKDIR (type 14) through SshFxpPathAttrsRequest: request id, path, then the
 * attributes the new directory should get.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_MKDIR: creates a directory.
 */
public class SshFxpMkdir extends SshFxpPathAttrsRequest {
  public SshFxpMkdir(UnsignedInteger32 pRequestId, String pPath, FileAttributes pAttributes) {
    super(14, pRequestId, pPath, pAttributes);
  }
}
