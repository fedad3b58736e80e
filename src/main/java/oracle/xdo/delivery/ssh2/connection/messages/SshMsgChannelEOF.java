/*
 * Reads SSH_MSG_CHANNEL_EOF, type 96, from a reader placed after the type byte.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_MSG_CHANNEL_EOF: the recipient channel.
 */
public class SshMsgChannelEOF extends SSHMessage {
  protected static final int SSH_MSG_CHANNEL_EOF = 96;
  protected UnsignedInteger32 mRecipientChannel;

  public SshMsgChannelEOF(ByteArrayReader pBar) throws IOException {
    super(SSH_MSG_CHANNEL_EOF);
    // With fewer than four bytes left, the recipient channel stays null instead of being read.
    if (pBar.available() >= 4)
      mRecipientChannel = pBar.readUINT32();
  }
}
