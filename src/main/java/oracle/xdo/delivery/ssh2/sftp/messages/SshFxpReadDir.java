package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_READDIR: reads names of an open directory (the handle String holds one byte per char).
 */
public class SshFxpReadDir extends SshFxpHandleRequest {
  public SshFxpReadDir(UnsignedInteger32 pRequestId, String pHandle) {
    super(12, pRequestId, pHandle);
  }
}
