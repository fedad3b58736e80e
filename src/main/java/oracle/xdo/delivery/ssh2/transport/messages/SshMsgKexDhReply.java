package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;
import java.math.BigInteger;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;

/**
 * SSH_MSG_KEXDH_REPLY (RFC 4253 section 8): the server's host key, its public value f and its
 * signature of the exchange hash.
 */
public class SshMsgKexDhReply extends SSHMessage {
  protected static final int SSH_MSG_KEXDH_REPLY = 31;
  private byte[] mHostKey;
  private BigInteger mF;
  private byte[] mSignature;

  /**
   * Reads a received message; the reader stands after the type byte.
   */
  public SshMsgKexDhReply(ByteArrayReader pBar) throws SshException {
    super(SSH_MSG_KEXDH_REPLY);
    try {
      mHostKey = pBar.readBinaryString();
      mF = pBar.readBigInteger();
      mSignature = pBar.readBinaryString();
    } catch (IOException ex) {
      throw new SshException(ex);
    }
  }

  public byte[] getServerHostKey() { return mHostKey; }
  public BigInteger getServerSecret() { return mF; }
  public byte[] getSignature() { return mSignature; }
}
