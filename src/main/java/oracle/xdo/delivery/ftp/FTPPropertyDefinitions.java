package oracle.xdo.delivery.ftp;

import oracle.xdo.delivery.CommonPropertyDefinitions;

public interface FTPPropertyDefinitions extends CommonPropertyDefinitions
{
  /** property name to declare host name of FTP server. */
  public static final   String FTP_HOST               = "HOST:String";

  /** property name to declare port number of FTP server. */
  public static final   String FTP_PORT               = "PORT:Integer";

  /** property name to declare username of FTP server. */
  public static final   String FTP_USERNAME           = "USERNAME:String";

  /** property name to declare password of FTP server. */
  public static final   String FTP_PASSWORD           = "PASSWORD:String";

  /** property name to declare directory to store file at FTP server. */
  public static final   String FTP_REMOTE_DIRECTORY   = "FTP_REMOTE_DIRECTORY:String";

  /** property name to declare remote file name when storing file to the FTP server. */
  public static final   String FTP_REMOTE_FILENAME    = "FTP_REMOTE_FILENAME:String";

  /** property name to declare whether set to binary mode or not. */
  public static final   String FTP_BINARY_MODE        = "FTP_BINARY_MODE:String";
                                                    
  /** property name to declare whether set to passive mode or not. */
  public static final   String FTP_PASSIVE_MODE        = "FTP_PASSIVE_MODE:String";         
  
}
