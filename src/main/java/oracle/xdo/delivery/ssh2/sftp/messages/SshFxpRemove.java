/*
 * Builds SSH_FXP_REMOVE (type 13), which takes a file path; directories go through SshFxpRmdir.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_REMOVE: removes a file.
 */
public class SshFxpRemove extends SshFxpPathRequest {
  public SshFxpRemove(UnsignedInteger32 pRequestId, String pPath) {
    super(13, pRequestId, pPath);
  }
}
