package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_FXP_VERSION: the protocol version of the server (its extensions are not used).
 */
public class SshFxpVersion extends SSHMessage {
  private int mVersion;

  public SshFxpVersion(ByteArrayReader pBar) throws IOException {
    super(2);
    mVersion = pBar.readUINT32().intValue();
  }

  public int getSshVersion() {
    return mVersion;
  }
}
