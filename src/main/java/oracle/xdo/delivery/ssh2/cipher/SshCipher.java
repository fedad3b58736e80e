package oracle.xdo.delivery.ssh2.cipher;

/**
 * A block cipher of the SSH transport. Its state carries over from one packet to the next.
 */
public abstract class SshCipher {
  public static final int ENCRYPT_MODE = 0;
  public static final int DECRYPT_MODE = 1;

  public abstract int getBlockSize();

  /**
   * @param pMode ENCRYPT_MODE (0) or DECRYPT_MODE (1)
   * @param pIV the initial vector (longer input is cut to the block size)
   * @param pKey the key (longer input is cut to the key size)
   */
  public abstract void init(int pMode, byte[] pIV, byte[] pKey) throws Exception;

  public byte[] transform(byte[] pData) throws Exception {
    return transform(pData, 0, pData.length);
  }

  public abstract byte[] transform(byte[] pData, int pOffset, int pLen) throws Exception;
}
