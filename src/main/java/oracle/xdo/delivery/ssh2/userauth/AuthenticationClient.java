package oracle.xdo.delivery.ssh2.userauth;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * A user authentication method (RFC 4252). Each method sends its SSH_MSG_USERAUTH_REQUEST; the
 * login succeeds when the server answers SSH_MSG_USERAUTH_SUCCESS.
 */
public abstract class AuthenticationClient {
  protected MessageProcessor mMessageProcessor;
  protected String mUserName;
  protected String mService;

  protected AuthenticationClient(MessageProcessor pMessageProcessor) {
    mMessageProcessor = pMessageProcessor;
  }

  public void setUserName(String pUserName) {
    mUserName = pUserName;
  }

  public void setService(String pService) {
    mService = pService;
  }

  public abstract boolean authenticate() throws Exception;

  /**
   * Sends the request and reads the answer, passing over banners (53).
   * @return true on SSH_MSG_USERAUTH_SUCCESS (52)
   */
  protected boolean sendRequest(ByteArrayWriter pRequest, String pMethod) throws Exception {
    byte[] reply = mMessageProcessor.sendEncryptedMessage(pRequest);
    while (reply[5] == 53)
      reply = mMessageProcessor.readEncryptedMessage(mMessageProcessor.getTransportProtocolInputStream());
    DeliveryUtil.log(this, pMethod + " login of " + mUserName + ": answer " + reply[5], 1, null);
    return reply[5] == 52;
  }

  /**
   * Starts a request or its signed data: user name, service and method.
   */
  protected void writeHead(ByteArrayWriter pBaw, String pMethod) throws Exception {
    pBaw.write(50);
    pBaw.writeString(mUserName);
    pBaw.writeString(mService);
    pBaw.writeString(pMethod);
  }
}
