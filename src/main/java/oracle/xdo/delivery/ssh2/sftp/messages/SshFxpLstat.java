package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_LSTAT: the attributes of a path, not following a link (version 3 sends no flags).
 */
public class SshFxpLstat extends SshFxpPathRequest {
  public SshFxpLstat(UnsignedInteger32 pRequestId, String pPath, UnsignedInteger32 pFlags) {
    super(7, pRequestId, pPath);
  }
}
