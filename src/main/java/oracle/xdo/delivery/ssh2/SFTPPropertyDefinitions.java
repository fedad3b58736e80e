package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * This is the interface class where all the constants are defined. These constants
 * are used to describe the property names for the various request and handler classes.
 **/
public interface SFTPPropertyDefinitions extends CommonPropertyDefinitions {

  public static final String SFTP_HOST = "SFTP_HOST:String";
  public static final String SFTP_PORT = "SFTP_PORT:Integer";
  /**
   * The stored key is "SSH_USERNAME:String", not an SFTP_ name. Use the constant for lookups.
   */
  public static final String SFTP_USERNAME = "SSH_USERNAME:String";
  public static final String SFTP_PASSWORD = "SFTP_PASSWORD:String";
  public static final String SFTP_REMOTE_DIRECTORY = "SFTP_REMOTE_DIRECTORY:String" ;
  public static final String SFTP_REMOTE_FILENAME = "SFTP_REMOTE_FILENAME:String";
  /**
   * The key is declared Integer, but the handler also accepts an octal String.
   */
  public static final String SFTP_FILE_PERMISSION = "SFTP_FILE_PERMISSION:Integer";
  public static final String SFTP_AUTH_TYPE = "SFTP_AUTH_TYPE:Integer";
  /**
   * The auth type values are Strings. The handler compares integers 2 and 3, and 3 (host-based)
   * has no constant here.
   */
  public static final String SFTP_AUTH_TYPE_PASSWORD = "2";
  public static final String SFTP_AUTH_TYPE_PUBLIC_KEY = "1";
  
  /**
   * The private key keys use the SSH_ prefix, like SFTP_USERNAME.
   */
  public static final String SFTP_PRIVATE_KEY_FILE = "SSH_PRIVATEKEY_FILE:String";
  public static final String SFTP_PRIVATE_KEY_PASSWORD = "SSH_PRIVATEKEY_PASSWORD:String";
  
  public static final String SFTP_METHOD = "SFTP_METHOD:String";
  /**
   * The local file that a GET writes the remote file to.
   */
  public static final String SFTP_LOCAL_FILE = "SFTP_LOCAL_FILE:String";
  
}
