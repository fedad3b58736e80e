package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_OPENDIR: opens a directory for reading.
 */
public class SshFxpOpenDir extends SshFxpPathRequest {
  public SshFxpOpenDir(UnsignedInteger32 pRequestId, String pPath) {
    super(11, pRequestId, pPath);
  }
}
