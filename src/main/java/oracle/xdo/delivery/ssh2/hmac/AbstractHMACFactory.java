package oracle.xdo.delivery.ssh2.hmac;

import oracle.xdo.delivery.ssh2.hmac.jce.JCEHMACFactory;

/**
 * Gives the MAC factory of a provider name; "jce" is the JDK's.
 */
public abstract class AbstractHMACFactory implements HMACFactory {
  public static HMACFactory getSshHMACFactory(String pName) {
    if ("jce".equalsIgnoreCase(pName))
      return new JCEHMACFactory();
    throw new IllegalArgumentException("Unknown HMAC factory: " + pName);
  }
}
