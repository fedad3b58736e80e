package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_READLINK: the target of a symbolic link.
 */
public class SshFxpReadLink extends SshFxpPathRequest {
  public SshFxpReadLink(UnsignedInteger32 pRequestId, String pPath) {
    super(19, pRequestId, pPath);
  }
}
