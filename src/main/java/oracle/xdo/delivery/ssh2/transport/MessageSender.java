/*
 * Builds SSH binary packets and writes them to an output stream. Each packet holds a 4-byte
 * length, a one-byte padding length, the payload, random padding, and a MAC when one is
 * configured. sendMessage frames a packet with no cipher or MAC. sendEncryptedMessage computes the
 * MAC over the plaintext packet and then encrypts it with the configured cipher, so setSshCipherIn
 * and setHmacIn must be called before they can take effect. sendSubsystemMessage and
 * sendChannelData split payloads into channel-data messages sent through sendEncryptedMessage. All
 * send paths share one sequence counter, and every instance shares one lazily created SecureRandom
 * that supplies the padding bytes.
 */
package oracle.xdo.delivery.ssh2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import oracle.xdo.common.log.Logger;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.cipher.SshCipher;
import oracle.xdo.delivery.ssh2.hmac.SshHmac;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

public class MessageSender {
  private static SecureRandom s_Rnd = null;
  /**
   * Creates the SHA1PRNG generator on first use; if that algorithm is unavailable, the error is
   * logged and null is returned.
   */
  private static SecureRandom getSecureRandom() {
    if (s_Rnd == null) {
      try {
        s_Rnd = SecureRandom.getInstance("SHA1PRNG");
      } catch (NoSuchAlgorithmException nsae) {
          Logger.log(nsae, 4);
      }
    }
    return s_Rnd;
  }
  /**
   * Per-instance packet counter, advanced by both send methods and passed to the MAC generator.
   */
  private int mSequenceNo = 0;
  private SshCipher mSshCipherIn;
  private SshHmac mHmacIn;


  public int sendMessage(ByteArrayWriter pMsg, InputStream pIn, OutputStream pOut,
                         int pID) throws SshException {
    // Advanced before framing, so on a fresh instance the first call returns 1.
    mSequenceNo++;

    byte[] msgdata = pMsg.toByteArray();
    int padding = 4;
    int cipherlen = 8;

    // The padding is random data, to make the block size of (padding_length+payload) a multiple of cipherlen
    // and at least 4 bytes long. Padding of at least 4 bytes is REQUIRED.
    padding +=
        (cipherlen - ((msgdata.length + 5 + padding) % cipherlen)) % cipherlen;

    // Worked padding example: a 10-byte payload with 8-byte blocks gives 10+5+4=19, and 19%8=3, so
    // 5 is added and padding is 9. That makes len=20, and with the 4-byte length field the packet
    // is 24 bytes, a multiple of 8.
    ByteArrayWriter message = new ByteArrayWriter();
    // The packet length excludes the 4-byte length field itself and any MAC.
    int len = msgdata.length + 1 + padding;

    try {
      message.writeInt(len);
    } catch (IOException ie) {
      throw new SshException("Error in writing data " + ie.getMessage());
    }

    DeliveryUtil.log(this,
                     "Sending Msg with ID = " + msgdata[0] +
                     " and Msg length is " + len + " and padding len is " +
                     padding, 1, null);

    // Padding is at most 4+cipherlen-1, so it fits in the single padding-length byte.
    message.write(padding);
    message.write(msgdata, 0, msgdata.length);

    byte[] pad = new byte[padding];
    getSecureRandom().nextBytes(pad);

    try {
      message.write(pad);
    } catch (IOException ie) {
      throw new SshException("Error in writing data " + ie.getMessage());
    }

    byte[] packet = message.toByteArray();
    byte[] mac = null;
    // The packet and the MAC are NOT encrypted
    ByteArrayWriter message2 = new ByteArrayWriter();

    try {
      message2.write(packet);
    } catch (IOException ie) {
      throw new SshException("Error in writing data " + ie.getMessage());
    }

    if (mac != null) {
      try {
        message2.write(mac);
      } catch (IOException ie) {
        throw new SshException("Error in writing data " + ie.getMessage());
      }
    }

    // Index 5 is the first payload byte, after the 4-byte length and the padding-length byte,
    // which is the message id.
    DeliveryUtil.log(this,
                     "Msg ID is " +
                     new Integer(message2.toByteArray()[5]).intValue(),
                     1, null);

    try {
      pOut.write(message2.toByteArray());
      pOut.flush();
      // Each send blocks the caller for at least 100 ms after flushing.
      Thread.sleep(100);
    } catch (IOException ie) {
      throw new SshException("Error in writing data " + ie.getMessage());
    } catch (InterruptedException ie) {
      throw new SshException("Sleep Interrupted " + ie.getMessage());
    }

    return mSequenceNo;
  }

  public int sendEncryptedMessage(ByteArrayWriter pMsg, InputStream pIn,
                                  OutputStream pOut,
                                  boolean pRead) throws SshException {
    DeliveryUtil.log(this, "In sendEncryptedMessage", 1, null);

    byte[] msgdata = pMsg.toByteArray();
    int padding = 4;
    int cipherlen = 8;

    // Padding is aligned to the cipher's block size once a cipher is set; otherwise it uses 8.
    if (mSshCipherIn != null) {
      cipherlen = mSshCipherIn.getBlockSize();
    }

    // The padding is random data, to make the block size of (padding_length+payload) a multiple of cipherlen
    // and at least 4 bytes long. Padding of at least 4 bytes is REQUIRED.
    padding +=
        (cipherlen - ((msgdata.length + 5 + padding) % cipherlen)) % cipherlen;

    // The packet & padding are appended together to encrypt.
    ByteArrayWriter message = new ByteArrayWriter();
    int len = msgdata.length + 1 + padding;

    try {
      message.writeInt(len);
    } catch (IOException ie) {
      throw new SshException("Exception in writing packet length " + ie.getMessage());
    }

    message.write(padding);
    message.write(msgdata, 0, msgdata.length);

    byte[] pad = new byte[padding];
    getSecureRandom().nextBytes(pad);

    try {
      message.write(pad);
    } catch (IOException ie) {
      throw new SshException("Exception in writing padding " + ie.getMessage());
    }

    // Generate the MAC before the packet is encrypted

    byte[] packet = message.toByteArray();
    byte[] mac = null;

    if (mHmacIn != null) {
      // The MAC covers the whole unencrypted packet, including the length field, and uses the
      // sequence number as it was before this send increments it.
      mac = mHmacIn.generate(mSequenceNo, packet, 0, packet.length);
    }

    if (mSshCipherIn != null) {
      try {
        // The encrypted bytes replace the packet, and the MAC is appended after them unencrypted.
        packet = mSshCipherIn.transform(packet);
      } catch (Exception ex) {
        throw new SshException("Exception in encrypting packet using " + mSshCipherIn.getClass() + " " + ex.getMessage());
      }
    }

    ByteArrayWriter message2 = new ByteArrayWriter();

    try {
      message2.write(packet);
    } catch (IOException ie) {
      throw new SshException("Exception in writing packet data " + ie.getMessage());
    }

    if (mac != null) {
      try {
        message2.write(mac);
      } catch (IOException ie) {
        throw new SshException("Exception in writing MAC bytes " + ie.getMessage());
      }
    }

    try {
      pOut.write(message2.toByteArray());
      pOut.flush();
    } catch (IOException ie) {
      throw new SshException("Exception in writing message to outputstream " + ie.getMessage());
    }

    // The counter is advanced only after a successful write, so the next packet's MAC uses the
    // next number.
    mSequenceNo++;

    try {
      Thread.sleep(100);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before converting the interruption into an SshException.
      Thread.currentThread().interrupt();
      throw new SshException("Sleep Interrupted " + ex.getMessage());
    }

    return mSequenceNo;
  }

  /**
   * @return Returns the mHmacIn.
   */
  public SshHmac getHmacIn() {
    return mHmacIn;
  }

  /**
   * @param pHmacIn
   *            The mHmacIn to set.
   */
  public void setHmacIn(SshHmac pHmacIn) {
    mHmacIn = pHmacIn;
  }

  /**
   * @return Returns the mSshCipherIn.
   */
  public SshCipher getSshCipherIn() {
    return mSshCipherIn;
  }

  /**
   * @param pSshCipherIn
   *            The mSshCipherIn to set.
   */
  public void setSshCipherIn(SshCipher pSshCipherIn) {
    mSshCipherIn = pSshCipherIn;
  }

  /**
   * Sends a subsystem message as channel data, preceded by its length.
   *
   * @return the current sequence number
   */
  public int sendSubsystemMessage(int pChannelID, byte[] pMsgdata,
                                  InputStream pIn, OutputStream pOut,
                                  boolean pRead) throws Exception {
    // The 4-byte length prefix goes out as its own channel-data message, followed by the payload,
    // so one call sends at least two packets.
    mSequenceNo =
        sendChannelData(pChannelID, ByteArrayWriter.encodeInt(pMsgdata.length),
                        pIn, pOut, pRead);
    mSequenceNo = sendChannelData(pChannelID, pMsgdata, pIn, pOut, pRead);

    return mSequenceNo;
  }

  /**
   * Sends the data over the channel in blocks no larger than the remote
   * packet size.
   *
   * @return the current sequence number
   */
  protected int sendChannelData(int pChannelID, byte[] pData, InputStream pIn,
                                OutputStream pOut,
                                boolean pRead) throws Exception {
    // Window and packet size are fixed local values that are reset on every call.
    int window = 131072;
    int remainingWindow = window;
    int remotePacketSize = 32768;

    for (int sent = 0; sent < pData.length;) {
      // Determine the amount that we can send
      int remaining = pData.length - sent;
      // Example: 100000 bytes are sent as chunks of 32768, 32768, 32768 and 1696, and the window
      // falls from 131072 to 31072. Once the window reaches zero or below, the condition falls
      // back to remotePacketSize and full-size chunks continue.
      long max =
          (remainingWindow < remotePacketSize) && (remainingWindow > 0) ?
          remainingWindow : remotePacketSize;
      max = max < remaining ? max : remaining;

      // Adjust our remaining window
      remainingWindow -= max;

      // Send data
      byte[] buffer = new byte[(int)max];
      System.arraycopy(pData, sent, buffer, 0, (int)max);

      ByteArrayWriter channelDataMsg = new ByteArrayWriter();
      // 94 is the SSH channel-data message number; it is followed by the channel id and the chunk.
      channelDataMsg.write(94);
      channelDataMsg.writeInt(pChannelID);
      channelDataMsg.writeBinaryString(buffer);
      mSequenceNo =
          sendEncryptedMessage(channelDataMsg, pIn, pOut, pRead);

      // Advances by the chunk size just sent, which ends the loop exactly at pData.length.
      sent += max;
    }

    return mSequenceNo;
  }
}
