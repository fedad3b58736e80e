package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_FXP_CLOSE: closes a file or directory handle (the handle String holds one byte per char).
 */
public class SshFxpClose extends SshFxpHandleRequest {
  public SshFxpClose(UnsignedInteger32 pRequestId, String pHandle) {
    super(4, pRequestId, pHandle);
  }
}
