package oracle.xdo.delivery.ssh2.connection;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.transport.MessageProcessor;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The connection protocol (RFC 4254) as far as the SFTP client needs it: opening and closing
 * one channel.
 */
public class ConnectionClient {
  private MessageProcessor mMessageProcessor;
  private int mServerChannel = -1;

  public ConnectionClient(MessageProcessor pMessageProcessor) {
    mMessageProcessor = pMessageProcessor;
  }

  /**
   * Opens a channel and waits for the server's confirmation; other messages the server sends
   * first (global requests, debug messages) are passed over.
   * @return the server's number of the channel
   */
  public int openChannel(String pType, int pSenderChannel, int pWindowSize, int pMaxPacketSize)
    throws Exception {
    ByteArrayWriter open = new ByteArrayWriter();
    open.write(90);
    open.writeString(pType);
    open.writeInt(pSenderChannel);
    open.writeInt(pWindowSize);
    open.writeInt(pMaxPacketSize);
    byte[] reply = mMessageProcessor.sendEncryptedMessage(open);
    while (reply[5] != 91 && reply[5] != 92) {
      DeliveryUtil.log(this, "Skipping message " + reply[5] + " before the channel confirmation", 1, null);
      reply = mMessageProcessor.readEncryptedMessage(mMessageProcessor.getTransportProtocolInputStream());
    }
    if (reply[5] == 92)
      throw new SshException("The server refused to open a " + pType + " channel");
    mServerChannel = (int)ByteArrayReader.readInt(reply, 10);
    DeliveryUtil.log(this, "Channel open: local " + pSenderChannel + ", server " + mServerChannel, 1, null);
    return mServerChannel;
  }

  public int getServerChannel() {
    return mServerChannel;
  }

  /**
   * Sends SSH_MSG_CHANNEL_CLOSE for the server's channel number.
   */
  public void closeChannel(int pChannel) throws Exception {
    ByteArrayWriter close = new ByteArrayWriter();
    close.write(97);
    close.writeInt(pChannel);
    mMessageProcessor.sendEncryptedMessage2(close);
  }
}
