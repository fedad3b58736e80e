/*
 * Builds SSH_FXP_SETSTAT (type 9): request id, path and attributes. It is the path-based form of
 * SshFxpFSetStat.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_SETSTAT: changes the attributes of a path.
 */
public class SshFxpSetStat extends SshFxpPathAttrsRequest {
  public SshFxpSetStat(UnsignedInteger32 pRequestId, String pPath, FileAttributes pAttributes) {
    super(9, pRequestId, pPath, pAttributes);
  }
}
