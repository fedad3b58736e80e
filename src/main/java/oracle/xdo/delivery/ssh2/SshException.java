package oracle.xdo.delivery.ssh2;

/**
 * An error of the SSH transport, its key exchange or its crypto.
 */
public class SshException extends Exception {
  public SshException(String pMessage) {
    super(pMessage);
  }

  public SshException(Throwable pCause) {
    super(pCause);
  }
}
