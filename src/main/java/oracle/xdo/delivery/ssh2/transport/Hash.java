package oracle.xdo.delivery.ssh2.transport;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * A message digest fed with the data types of the SSH protocols, for the exchange hash and the
 * derived keys.
 */
class Hash {
  private MessageDigest mDigest;

  Hash(String pAlgorithm) throws NoSuchAlgorithmException {
    mDigest = MessageDigest.getInstance(pAlgorithm);
  }

  void putString(String pValue) throws IOException {
    byte[] b = pValue.getBytes(StandardCharsets.UTF_8);
    putInt(b.length);
    putBytes(b);
  }

  void putInt(int pValue) {
    mDigest.update(ByteArrayWriter.encodeInt(pValue));
  }

  void putBytes(byte[] pData) {
    mDigest.update(pData);
  }

  void putByte(byte pValue) {
    mDigest.update(pValue);
  }

  /**
   * Adds an mpint.
   */
  void putBigInteger(BigInteger pValue) {
    byte[] b = pValue.signum() == 0 ? new byte[0] : pValue.toByteArray();
    putInt(b.length);
    putBytes(b);
  }

  byte[] doFinal() {
    return mDigest.digest();
  }

  void reset() {
    mDigest.reset();
  }
}
