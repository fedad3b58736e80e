/*
 * Builds SSH_FXP_RMDIR (type 15) with a request id and the path of the directory to remove.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_RMDIR: removes a directory.
 */
public class SshFxpRmdir extends SshFxpPathRequest {
  public SshFxpRmdir(UnsignedInteger32 pRequestId, String pPath) {
    super(15, pRequestId, pPath);
  }
}
