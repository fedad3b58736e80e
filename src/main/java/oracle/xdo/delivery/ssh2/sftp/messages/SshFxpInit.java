/*
 * Builds SSH_FXP_INIT (type 1), which carries no request id, unlike the other requests, only the
 * client's protocol version.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_FXP_INIT: the protocol version the client speaks.
 */
public class SshFxpInit extends SSHMessage {
  private long mVersion;

  public SshFxpInit(long pVersion) {
    super(1);
    mVersion = pVersion;
  }

  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = super.constructByteArray();
    // Only the low 32 bits of mVersion are sent, so version 3 goes out as the 4-byte value 3.
    baw.writeInt((int)mVersion);
    return baw;
  }
}
