/*
 * Maps two SSH cipher names to JDK Cipher objects in CBC mode without padding, and any other name
 * throws. Each JCECipher wraps one Cipher and transforms through update calls only. The key length
 * is fixed per algorithm: 16 bytes for Blowfish and 24 for DESede.
 */
package oracle.xdo.delivery.ssh2.cipher.jce;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.xdo.delivery.ssh2.cipher.AbstractCipherFactory;
import oracle.xdo.delivery.ssh2.cipher.SshCipher;

/**
 * The ciphers blowfish-cbc and 3des-cbc on the JDK's crypto.
 */
public class JCECipherFactory extends AbstractCipherFactory {
  public SshCipher newInstance(String pAlgorithm) throws Exception {
    // Case is ignored, so "3DES-CBC" also matches.
    if ("blowfish-cbc".equalsIgnoreCase(pAlgorithm))
      return new JCECipher("Blowfish", "Blowfish/CBC/NoPadding", 16);
    if ("3des-cbc".equalsIgnoreCase(pAlgorithm))
      return new JCECipher("DESede", "DESede/CBC/NoPadding", 24);
    // An unsupported name raises a plain Exception.
    throw new Exception("Unsupported cipher " + pAlgorithm);
  }

  private static class JCECipher extends SshCipher {
    private final String mKeyAlgorithm;
    private final Cipher mCipher;
    private final int mKeyLength;

    JCECipher(String pKeyAlgorithm, String pTransformation, int pKeyLength) throws Exception {
      mKeyAlgorithm = pKeyAlgorithm;
      mCipher = Cipher.getInstance(pTransformation);
      mKeyLength = pKeyLength;
    }

    public int getBlockSize() {
      return mCipher.getBlockSize();
    }

    public void init(int pMode, byte[] pIV, byte[] pKey) throws Exception {
      // Only the first mKeyLength bytes of the key and the first block-size bytes of the IV are
      // used. Arrays shorter than that make the spec constructors throw IllegalArgumentException.
      mCipher.init(pMode == ENCRYPT_MODE ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                   new SecretKeySpec(pKey, 0, mKeyLength, mKeyAlgorithm),
                   new IvParameterSpec(pIV, 0, getBlockSize()));
    }

    public byte[] transform(byte[] pData, int pOffset, int pLen) throws Exception {
      // Calling update and never doFinal keeps the CBC chaining going across calls, and a partial
      // block is held back until later input completes it. update returns null when it produces no
      // output, and that is turned into an empty array.
      byte[] out = mCipher.update(pData, pOffset, pLen);
      return out == null ? new byte[0] : out;
    }
  }
}
