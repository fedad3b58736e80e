package oracle.xdo.delivery.ssh2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.sftp.SftpClient;
import oracle.xdo.delivery.ssh2.userauth.AuthenticationClient;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The client side of the SSH transport (RFC 4253): the connection, the version exchange, the
 * Diffie-Hellman key exchange and the ssh-userauth service request. The packets themselves are
 * built and read by the MessageProcessor.
 */
public class TransportProtocolClient {
  /** Diffie-Hellman group 14 (RFC 3526, 2048-bit MODP group). */
  static BigInteger mP = new BigInteger(
    "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A0879"
    + "8E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
    + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA4836"
    + "1C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804"
    + "F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6"
    + "955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

  static BigInteger mG = BigInteger.valueOf(2);

  private static final String CLIENT_ID = "SSH-2.0-SFTPDelivery_1.0";

  private String mHost;
  private int mPort;
  private Socket mSocket;
  private MessageProcessor mMessageProcessor;
  private boolean mConnected = false;

  public TransportProtocolClient(String pHost, int pPort) {
    mHost = pHost;
    mPort = pPort;
  }

  public MessageProcessor getMessageProcessor() {
    return mMessageProcessor;
  }

  /**
   * Connects, exchanges keys and asks for the ssh-userauth service. A failure is logged and
   * leaves the client unconnected, so that authentication fails afterwards.
   */
  public void startTransportProtocol() {
    try {
      mSocket = new Socket(mHost, mPort);
      InputStream in = mSocket.getInputStream();
      OutputStream out = mSocket.getOutputStream();

      String serverId = readIdentification(in);
      DeliveryUtil.log(this, "Server version is " + serverId, 1, null);
      out.write((CLIENT_ID + "\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();

      mMessageProcessor = new MessageProcessor(in, out);
      mMessageProcessor.setClientId(CLIENT_ID);
      mMessageProcessor.setServerId(serverId);
      mMessageProcessor.startKeyExchange();

      KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
      kpg.initialize(new DHParameterSpec(mP, mG));
      KeyPair keyPair = kpg.generateKeyPair();
      BigInteger e = ((DHPublicKey)keyPair.getPublic()).getY();
      mMessageProcessor.setKeyPair(keyPair);
      mMessageProcessor.setE(e);

      // SSH_MSG_KEXDH_INIT; the reply is read and checked by the processor
      ByteArrayWriter kexDhInit = new ByteArrayWriter();
      kexDhInit.write(30);
      kexDhInit.writeBigInteger(e);
      mMessageProcessor.sendMessage(kexDhInit, 30);

      // SSH_MSG_NEWKEYS
      ByteArrayWriter newKeys = new ByteArrayWriter();
      newKeys.write(21);
      mMessageProcessor.sendMessage(newKeys, 21);

      // SSH_MSG_SERVICE_REQUEST, answered by SSH_MSG_SERVICE_ACCEPT
      ByteArrayWriter service = new ByteArrayWriter();
      service.write(5);
      service.writeString("ssh-userauth");
      byte[] reply = mMessageProcessor.sendEncryptedMessage(service);
      if (reply[5] != 6)
        throw new SshException("Service ssh-userauth not accepted (message " + reply[5] + ")");

      mConnected = true;
      DeliveryUtil.log(this, "Transport started with " + mHost + ":" + mPort, 1, null);
    } catch (Exception ex) {
      DeliveryUtil.log(this, ex, 5, null);
      stopTransportProtocol();
    }
  }

  /**
   * Reads the server's version line byte by byte, so that nothing after it is taken from the
   * stream. Lines before it that don't start with "SSH-" are skipped.
   */
  private String readIdentification(InputStream pIn) throws IOException {
    for (int lines = 0; lines < 50; lines++) {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      while ((c = pIn.read()) != '\n') {
        if (c == -1)
          throw new IOException("Connection closed before the server's version line");
        if (c != '\r' && line.size() < 255)
          line.write(c);
      }
      String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
      if (s.startsWith("SSH-"))
        return s;
    }
    throw new IOException("No SSH version line from the server");
  }

  public boolean authenticate(AuthenticationClient pClient) throws Exception {
    if (!mConnected)
      throw new SshException("The transport to " + mHost + ":" + mPort + " is not connected");
    return pClient.authenticate();
  }

  /**
   * Starts the "sftp" subsystem on the channel of the connection client and the SFTP protocol
   * (version 3) on it.
   * @return the SFTP client, or null if the server refused.
   */
  public SftpClient startSFTPClient(ConnectionClient pClient) throws Exception {
    int channel = pClient.getServerChannel();
    ByteArrayWriter request = new ByteArrayWriter();
    request.write(98);
    request.writeInt(channel);
    request.writeString("subsystem");
    request.writeBoolean(true);
    request.writeString("sftp");
    mMessageProcessor.sendEncryptedMessage2(request);

    for (;;) {
      byte[] reply = mMessageProcessor.readEncryptedMessage(mMessageProcessor.getTransportProtocolInputStream());
      if (reply[5] == 100) {
        DeliveryUtil.log(this, "The server refused the sftp subsystem", 5, null);
        return null;
      }
      if (reply[5] == 99)
        break;
      DeliveryUtil.log(this, "Skipping message " + reply[5] + " before the subsystem reply", 1, null);
    }

    SftpClient sftp = new SftpClient(mMessageProcessor, pClient, channel);
    return sftp.startFileTransfer() ? sftp : null;
  }

  /**
   * Tells the server that the client disconnects (SSH_MSG_DISCONNECT, by application).
   */
  public void close(ConnectionClient pClient) throws Exception {
    ByteArrayWriter disconnect = new ByteArrayWriter();
    disconnect.write(1);
    disconnect.writeInt(11);
    disconnect.writeString("");
    disconnect.writeString("");
    mMessageProcessor.sendEncryptedMessage2(disconnect);
  }

  /**
   * Closes the connection; a second call does nothing.
   */
  public void stopTransportProtocol() {
    mConnected = false;
    if (mSocket != null) {
      try {
        mSocket.close();
      } catch (IOException ex) {
        DeliveryUtil.log(this, ex, 1, null);
      }
      mSocket = null;
    }
  }
}
