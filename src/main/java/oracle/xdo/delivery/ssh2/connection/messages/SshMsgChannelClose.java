/*
 * Reads SSH_MSG_CHANNEL_CLOSE, type 97, from a reader placed after the type byte.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_MSG_CHANNEL_CLOSE: the recipient channel.
 */
public class SshMsgChannelClose extends SSHMessage {
  protected static final int SSH_MSG_CHANNEL_CLOSE = 97;
  protected UnsignedInteger32 mRecipientChannel;

  public SshMsgChannelClose(ByteArrayReader pBar) throws IOException {
    super(SSH_MSG_CHANNEL_CLOSE);
    // The recipient channel is read only when at least four bytes remain. Otherwise it stays null.
    if (pBar.available() >= 4)
      mRecipientChannel = pBar.readUINT32();
  }
}
