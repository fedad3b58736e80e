/*
 * Reads SSH_MSG_CHANNEL_SUCCESS, type 99, from a reader placed after the type byte.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_MSG_CHANNEL_SUCCESS: the recipient channel.
 */
public class SshMsgChannelSuccess extends SSHMessage {
  protected static final int SSH_MSG_CHANNEL_SUCCESS = 99;
  protected UnsignedInteger32 mRecipientChannel;

  public SshMsgChannelSuccess(ByteArrayReader pBar) throws IOException {
    super(SSH_MSG_CHANNEL_SUCCESS);
    // The channel is read only when at least four bytes remain. Otherwise the field stays null.
    if (pBar.available() >= 4)
      mRecipientChannel = pBar.readUINT32();
  }
}
