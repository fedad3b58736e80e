package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_REALPATH: the absolute form of a path.
 */
public class SshFxpRealPath extends SshFxpPathRequest {
  public SshFxpRealPath(UnsignedInteger32 pRequestId, String pPath) {
    super(16, pRequestId, pPath);
  }
}
