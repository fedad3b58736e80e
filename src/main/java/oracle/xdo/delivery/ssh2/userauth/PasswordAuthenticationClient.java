/*
 * Sends a password request carrying the user name, service and password, and returns true only
 * when the server answers success.
 */
package oracle.xdo.delivery.ssh2.userauth;

import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The "password" login.
 */
public class PasswordAuthenticationClient extends AuthenticationClient {
  private String mPassword;

  public PasswordAuthenticationClient(MessageProcessor pMessageProcessor) {
    super(pMessageProcessor);
  }

  public void setPassword(String pPassword) {
    mPassword = pPassword;
  }

  public boolean authenticate() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    writeHead(baw, "password");
    // false: a plain login, not a password change.
    baw.writeBoolean(false);
    baw.writeString(mPassword);
    return sendRequest(baw, "password");
  }
}
