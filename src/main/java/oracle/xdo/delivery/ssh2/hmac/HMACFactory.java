package oracle.xdo.delivery.ssh2.hmac;

/**
 * Creates MACs by SSH algorithm name and checks the server's host key signature.
 */
public interface HMACFactory {
  public SshHmac newInstance(String pAlgorithm) throws Exception;

  public String getFactoryName();

  /**
   * Checks that the signature blob is the host key's signature of the exchange hash.
   * @param pHostKey the server's public host key blob (K_S)
   * @param pSignature the signature blob of the KEXDH reply
   * @param pExchangeHash the exchange hash H
   */
  public boolean verifyHostKey(byte[] pHostKey, byte[] pSignature, byte[] pExchangeHash)
    throws Exception;
}
