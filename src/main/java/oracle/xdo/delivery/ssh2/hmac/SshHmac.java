package oracle.xdo.delivery.ssh2.hmac;

/**
 * A MAC of the SSH transport: computed over the sequence number and the clear packet.
 */
public abstract class SshHmac {
  public abstract void init(byte[] pKey) throws Exception;

  public abstract int getMacLength();

  /**
   * @return the MAC of uint32 pSequenceNo followed by the given bytes.
   */
  public abstract byte[] generate(int pSequenceNo, byte[] pData, int pOffset, int pLen);

  /**
   * Checks a packet whose last getMacLength() bytes are its MAC.
   */
  public boolean verify(int pSequenceNo, byte[] pPacketAndMac) throws Exception {
    int len = pPacketAndMac.length - getMacLength();
    byte[] mac = generate(pSequenceNo, pPacketAndMac, 0, len);
    return java.security.MessageDigest.isEqual(mac,
      java.util.Arrays.copyOfRange(pPacketAndMac, len, pPacketAndMac.length));
  }
}
