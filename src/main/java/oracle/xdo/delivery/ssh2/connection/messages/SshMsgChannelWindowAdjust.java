/*
 * Both reads and writes SSH_MSG_CHANNEL_WINDOW_ADJUST, type 93. One constructor takes the two
 * values to send, and the other reads them from a reader placed after the type byte.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * SSH_MSG_CHANNEL_WINDOW_ADJUST: the recipient channel and the bytes added to its window.
 */
public class SshMsgChannelWindowAdjust extends SSHMessage {
  protected static final int SSH_MSG_CHANNEL_WINDOW_ADJUST = 93;
  protected UnsignedInteger32 mRecipientChannel;
  protected UnsignedInteger32 mBytesToAdd;

  public SshMsgChannelWindowAdjust(UnsignedInteger32 pRecipientChannel, UnsignedInteger32 pBytesToAdd) {
    super(SSH_MSG_CHANNEL_WINDOW_ADJUST);
    mRecipientChannel = pRecipientChannel;
    mBytesToAdd = pBytesToAdd;
  }

  public SshMsgChannelWindowAdjust(ByteArrayReader pBar) throws IOException {
    super(SSH_MSG_CHANNEL_WINDOW_ADJUST);
    // Both fields are read only when eight bytes remain. A shorter body leaves both null.
    if (pBar.available() >= 8) {
      mRecipientChannel = pBar.readUINT32();
      mBytesToAdd = pBar.readUINT32();
    }
  }

  /**
   * Writes the type byte, then the channel, then the bytes to add, each as an unsigned 32-bit
   * value. This is the same order the reading constructor expects.
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_CHANNEL_WINDOW_ADJUST);
    baw.writeUINT32(mRecipientChannel);
    baw.writeUINT32(mBytesToAdd);
    return baw;
  }
}
