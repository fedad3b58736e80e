/*
 * Models the SSH channel-open-confirmation message (type 91), which carries four unsigned 32-bit
 * values: recipient channel, sender channel, initial window size and maximum packet size. An
 * instance is filled either from the four-argument constructor or by reading a ByteArrayReader,
 * and constructByteArray writes it back out. Both read paths start directly at the recipient
 * channel, while constructByteArray writes the type byte first, so a reader must already be past
 * the type byte. The reading constructor turns a read failure into an SSHMessageException;
 * decryptMessage logs the failure and returns null instead.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelOpenConfirmation extends SSHMessage {
  /**
   * Written as the first byte of the serialized form and passed to the superclass as this
   * message's type.
   */
  protected static final byte SSH_MSG_CHANNEL_OPEN_CONFIRMATION = 91;
  protected UnsignedInteger32 mRecipientChannel;
  protected UnsignedInteger32 mSenderChannel;
  protected UnsignedInteger32 mInitialWindowSize;
  protected UnsignedInteger32 mMaxPacketSize;
  /**
   * Creates a new SshMsgChannelOpenConfirmation object.
   */
  public SshMsgChannelOpenConfirmation() {
    super(SSH_MSG_CHANNEL_OPEN_CONFIRMATION);
  }
  /**
   * Creates a new SshMsgChannelOpenConfirmation object.
   */
  public SshMsgChannelOpenConfirmation(UnsignedInteger32 pRecvChannel,
                                       UnsignedInteger32 pSndrChannel,
                                       UnsignedInteger32 pInitialWindow,
                                       UnsignedInteger32 pMaxPktSize) {
    super(SSH_MSG_CHANNEL_OPEN_CONFIRMATION);
    mRecipientChannel = pRecvChannel;
    mSenderChannel = pSndrChannel;
    mInitialWindowSize = pInitialWindow;
    mMaxPacketSize = pMaxPktSize;
  }
  /**
   * Creates a new SshMsgChannelOpenConfirmation object.
   *
   * @throws SSHMessageException
   */
  public SshMsgChannelOpenConfirmation(ByteArrayReader pBar) throws SSHMessageException {
    super(SSH_MSG_CHANNEL_OPEN_CONFIRMATION);

    try {
      // The read order must match the write order in constructByteArray, or the fields will swap
      // values.
      mRecipientChannel = pBar.readUINT32();
      mSenderChannel = pBar.readUINT32();
      mInitialWindowSize = pBar.readUINT32();
      mMaxPacketSize = pBar.readUINT32();
    } catch (IOException ie) {
      // The IOException text is dropped, so callers see only this fixed message.
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  /**
   * Refills this same instance rather than creating a new one; on a failed read it returns null,
   * and any fields read before the failure keep their new values.
   */
  public SSHMessage decryptMessage(ByteArrayReader pBar) {
    try {
      mRecipientChannel = pBar.readUINT32();
      mSenderChannel = pBar.readUINT32();
      mInitialWindowSize = pBar.readUINT32();
      mMaxPacketSize = pBar.readUINT32();
    } catch (IOException ie) {
      DeliveryUtil.log(this, "Error in decrypting message", 1, null);

      return null;
    }

    return this;
  }

  /**
   * @return ByteArrayWriter
   *
   * @throws Exception
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    // Layout is one type byte followed by four 32-bit values, 17 bytes in all.
    baw.write(SSH_MSG_CHANNEL_OPEN_CONFIRMATION);
    baw.writeUINT32(mRecipientChannel);
    baw.writeUINT32(mSenderChannel);
    baw.writeUINT32(mInitialWindowSize);
    baw.writeUINT32(mMaxPacketSize);

    return baw;
  }
}
