package oracle.xdo.delivery.ssh2;

/**
 * A message that can't be read or written.
 */
public class SSHMessageException extends Exception {
  public SSHMessageException(String pMessage) {
    super(pMessage);
  }
}
