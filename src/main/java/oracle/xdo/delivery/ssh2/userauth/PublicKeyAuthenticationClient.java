/*
 * Sends a signed publickey request. The body names the key algorithm and blob, and the signature
 * covers the session identifier followed by that body.
 */
package oracle.xdo.delivery.ssh2.userauth;

import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The "publickey" login: the request is sent signed with the user's private key.
 */
public class PublicKeyAuthenticationClient extends AuthenticationClient {
  private SshPrivateKey mKey;

  public PublicKeyAuthenticationClient(MessageProcessor pMessageProcessor) {
    super(pMessageProcessor);
  }

  public void setKey(SshPrivateKey pKey) {
    mKey = pKey;
  }

  public boolean authenticate() throws Exception {
    ByteArrayWriter body = new ByteArrayWriter();
    writeHead(body, "publickey");
    // true marks the request as carrying a signature rather than asking whether the key is
    // acceptable.
    body.writeBoolean(true);
    body.writeString(mKey.getAlgorithmName());
    body.writeBinaryString(mKey.getPublicKeyBlob());

    ByteArrayWriter signed = new ByteArrayWriter();
    signed.writeBinaryString(mMessageProcessor.getSessionIdentifier());
    signed.write(body.toByteArray());

    // The signature is appended after signing, so it is not part of the signed data.
    body.writeBinaryString(mKey.sign(signed.toByteArray()));
    return sendRequest(body, "publickey");
  }
}
