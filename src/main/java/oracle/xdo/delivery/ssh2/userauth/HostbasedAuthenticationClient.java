/*
 * Builds a hostbased request, signs the session identifier plus the request body with the host
 * key, and sends the result through sendRequest; setKey must be called before authenticate.
 */
package oracle.xdo.delivery.ssh2.userauth;

import java.net.InetAddress;

import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The "hostbased" login: the request names this host and is signed with its host key.
 */
public class HostbasedAuthenticationClient extends AuthenticationClient {
  private SshPrivateKey mKey;

  public HostbasedAuthenticationClient(MessageProcessor pMessageProcessor) {
    super(pMessageProcessor);
  }

  public void setKey(SshPrivateKey pKey) {
    mKey = pKey;
  }

  public boolean authenticate() throws Exception {
    ByteArrayWriter body = new ByteArrayWriter();
    writeHead(body, "hostbased");
    body.writeString(mKey.getAlgorithmName());
    body.writeBinaryString(mKey.getPublicKeyBlob());
    // The canonical local host name with a trailing dot, in fully qualified form.
    body.writeString(InetAddress.getLocalHost().getCanonicalHostName() + ".");
    body.writeString(mUserName);

    ByteArrayWriter signed = new ByteArrayWriter();
    // The signed data is the session identifier as a string followed by the unsigned body; the
    // signature is then appended to the body itself.
    signed.writeBinaryString(mMessageProcessor.getSessionIdentifier());
    signed.write(body.toByteArray());

    body.writeBinaryString(mKey.sign(signed.toByteArray()));
    return sendRequest(body, "hostbased");
  }
}
