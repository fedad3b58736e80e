package oracle.xdo.delivery.ssh2.cipher;

/**
 * Creates the cipher of an SSH algorithm name.
 */
public interface CipherFactory {
  public SshCipher newInstance(String pAlgorithm) throws Exception;
}
