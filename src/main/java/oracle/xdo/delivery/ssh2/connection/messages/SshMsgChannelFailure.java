/*
 * Reads SSH_MSG_CHANNEL_FAILURE, type 100, from a reader placed after the type byte.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_MSG_CHANNEL_FAILURE: the recipient channel.
 */
public class SshMsgChannelFailure extends SSHMessage {
  protected static final int SSH_MSG_CHANNEL_FAILURE = 100;
  protected UnsignedInteger32 mRecipientChannel;

  public SshMsgChannelFailure(ByteArrayReader pBar) throws IOException {
    super(SSH_MSG_CHANNEL_FAILURE);
    // The recipient channel is read only when four bytes are available. A shorter body leaves it
    // null.
    if (pBar.available() >= 4)
      mRecipientChannel = pBar.readUINT32();
  }
}
