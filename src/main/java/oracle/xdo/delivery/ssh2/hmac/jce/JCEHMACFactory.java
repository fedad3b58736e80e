/*
 * Builds SSH MACs for "hmac-sha1" and checks ssh-dss host key signatures with the JDK's Mac,
 * KeyFactory and Signature services. newInstance returns a JCEHmac, and init must be given the
 * derived integrity key before generate or verify is called. verifyHostKey parses the key and
 * signature blobs, rewraps the raw r and s as DER, and runs SHA1withDSA over the exchange hash.
 */
package oracle.xdo.delivery.ssh2.hmac.jce;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SimpleASNWriter;
import oracle.xdo.delivery.ssh2.hmac.AbstractHMACFactory;
import oracle.xdo.delivery.ssh2.hmac.SshHmac;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * hmac-sha1 and ssh-dss host key checking on the JDK's crypto.
 */
public class JCEHMACFactory extends AbstractHMACFactory {
  public SshHmac newInstance(String pAlgorithm) throws Exception {
    // Matching ignores case, so "HMAC-SHA1" works too. Every other name throws, and so does null,
    // because equalsIgnoreCase(null) is false. The 20 passed below is the number of key bytes that
    // init takes.
    if ("hmac-sha1".equalsIgnoreCase(pAlgorithm))
      return new JCEHmac("HmacSHA1", 20);
    throw new Exception("Unsupported MAC " + pAlgorithm);
  }

  public String getFactoryName() {
    return "jce";
  }

  public boolean verifyHostKey(byte[] pHostKey, byte[] pSignature, byte[] pExchangeHash)
    throws Exception {
    ByteArrayReader key = new ByteArrayReader(pHostKey);
    String keyType = key.readString();
    if (!"ssh-dss".equals(keyType))
      throw new Exception("Unsupported host key type " + keyType);
    // The ssh-dss blob holds its mpints in the order p, q, g, y, while DSAPublicKeySpec takes y
    // first.
    BigInteger p = key.readBigInteger();
    BigInteger q = key.readBigInteger();
    BigInteger g = key.readBigInteger();
    BigInteger y = key.readBigInteger();
    PublicKey pub = KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g));

    ByteArrayReader sig = new ByteArrayReader(pSignature);
    String sigType = sig.readString();
    byte[] rs = sig.readBinaryString();
    // An ssh-dss signature is r and s as two 20-byte numbers, so any other length is refused
    // before it is rewrapped.
    if (!"ssh-dss".equals(sigType) || rs.length != 40)
      throw new Exception("Invalid host key signature " + sigType + " (" + rs.length + " bytes)");

    // DER SEQUENCE { INTEGER r, INTEGER s }, each integer in its shortest form
    SimpleASNWriter ints = new SimpleASNWriter();
    ints.writeByte(0x02);
    // Reading each half as unsigned and calling toByteArray gives DER integer content. A half
    // starting 0x80 becomes 21 bytes with a leading 0x00, and one starting 0x00 0x05 shrinks to 19
    // bytes.
    ints.writeData(new BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, 20)).toByteArray());
    ints.writeByte(0x02);
    ints.writeData(new BigInteger(1, java.util.Arrays.copyOfRange(rs, 20, 40)).toByteArray());
    SimpleASNWriter seq = new SimpleASNWriter();
    seq.writeByte(0x30);
    seq.writeData(ints.toByteArray());

    Signature verifier = Signature.getInstance("SHA1withDSA");
    verifier.initVerify(pub);
    verifier.update(pExchangeHash);
    // A signature that doesn't match returns false rather than throwing.
    boolean ok = verifier.verify(seq.toByteArray());
    DeliveryUtil.log(this, "Host key signature " + (ok ? "verified" : "NOT verified"), 1, null);
    return ok;
  }

  private static class JCEHmac extends SshHmac {
    private final Mac mMac;
    private final int mKeyLength;

    JCEHmac(String pAlgorithm, int pKeyLength) throws Exception {
      mMac = Mac.getInstance(pAlgorithm);
      mKeyLength = pKeyLength;
    }

    public void init(byte[] pKey) throws Exception {
      // Only the first mKeyLength bytes of the derived key are used, so pKey needs at least 20
      // bytes or SecretKeySpec throws IllegalArgumentException.
      mMac.init(new SecretKeySpec(pKey, 0, mKeyLength, mMac.getAlgorithm()));
    }

    public int getMacLength() {
      return mMac.getMacLength();
    }

    public byte[] generate(int pSequenceNo, byte[] pData, int pOffset, int pLen) {
      // The sequence number is fed in as four bytes ahead of the packet. doFinal resets the Mac,
      // so the next call starts fresh with the same key.
      mMac.update(ByteArrayWriter.encodeInt(pSequenceNo));
      mMac.update(pData, pOffset, pLen);
      return mMac.doFinal();
    }
  }
}
