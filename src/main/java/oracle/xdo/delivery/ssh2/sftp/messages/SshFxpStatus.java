package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_FXP_STATUS: the outcome of a request, a status code and the server's message.
 */
public class SshFxpStatus extends SSHMessage {
  private long mRequestId;
  private long mStatusCode;
  private String mMessage;

  public SshFxpStatus(ByteArrayReader pBar) throws IOException {
    super(101);
    mRequestId = pBar.readUINT32().longValue();
    mStatusCode = pBar.readUINT32().longValue();
    // the message and the language tag may be missing from old servers
    mMessage = pBar.available() >= 4 ? pBar.readString() : "";
  }

  /**
   * @return the server's message text of the status
   */
  public String getErrorString() {
    return mMessage;
  }

  /**
   * @return the status code of the reply, 0 (SSH_FX_OK) on success
   */
  public long getStatusCode() {
    return mStatusCode;
  }

  public String toString() {
    return "SSH_FXP_STATUS " + mRequestId + ": " + mStatusCode + " " + mMessage;
  }
}
