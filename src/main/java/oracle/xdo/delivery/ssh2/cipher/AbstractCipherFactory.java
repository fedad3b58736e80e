package oracle.xdo.delivery.ssh2.cipher;

import oracle.xdo.delivery.ssh2.cipher.jce.JCECipherFactory;

/**
 * Gives the cipher factory of a provider name; "jce" is the JDK's.
 */
public abstract class AbstractCipherFactory implements CipherFactory {
  public static CipherFactory getSSHCipherFactory(String pName) {
    if ("jce".equalsIgnoreCase(pName))
      return new JCECipherFactory();
    throw new IllegalArgumentException("Unknown cipher factory: " + pName);
  }
}
