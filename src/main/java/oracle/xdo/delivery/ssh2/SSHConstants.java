/*
 * SFTP version 3 packet type numbers used by the SFTP client code. Each value is the type byte
 * that starts the payload of an SFTP packet.
 */
package oracle.xdo.delivery.ssh2;

/**
 * Message types of the SFTP protocol, version 3.
 */
public interface SSHConstants {
  /**
   * INIT from the client and VERSION from the server open the session before any other request is
   * sent.
   */
  public static final int SSH_FXP_INIT = 1;
  public static final int SSH_FXP_VERSION = 2;
  /**
   * Requests are numbered 1 to 20 and replies 101 to 105.
   */
  public static final int SSH_FXP_OPEN = 3;
  public static final int SSH_FXP_CLOSE = 4;
  public static final int SSH_FXP_READ = 5;
  public static final int SSH_FXP_WRITE = 6;
  public static final int SSH_FXP_LSTAT = 7;
  public static final int SSH_FXP_FSTAT = 8;
  public static final int SSH_FXP_SETSTAT = 9;
  public static final int SSH_FXP_FSETSTAT = 10;
  public static final int SSH_FXP_OPENDIR = 11;
  public static final int SSH_FXP_READDIR = 12;
  public static final int SSH_FXP_REMOVE = 13;
  public static final int SSH_FXP_MKDIR = 14;
  public static final int SSH_FXP_RMDIR = 15;
  public static final int SSH_FXP_REALPATH = 16;
  public static final int SSH_FXP_STAT = 17;
  public static final int SSH_FXP_RENAME = 18;
  public static final int SSH_FXP_READLINK = 19;
  public static final int SSH_FXP_SYMLINK = 20;
  /**
   * STATUS reports success or an error code. HANDLE, DATA, NAME and ATTRS carry the results of
   * requests.
   */
  public static final int SSH_FXP_STATUS = 101;
  public static final int SSH_FXP_HANDLE = 102;
  public static final int SSH_FXP_DATA = 103;
  public static final int SSH_FXP_NAME = 104;
  public static final int SSH_FXP_ATTRS = 105;
}
