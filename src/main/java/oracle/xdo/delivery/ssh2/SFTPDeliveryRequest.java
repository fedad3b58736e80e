package oracle.xdo.delivery.ssh2;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.InvalidPropertyValueException;
import oracle.xdo.delivery.MissingRequiredPropertyException;
import oracle.xdo.delivery.UndefinedPropertyException;

/**
 * This class is responsible for describing all the properties for this delivery request
 * 
 *   Common property definitions MANDATORY/OPTIONAL  By definition
 *   specific request properties
 *   SFTP_HOST                  MANDATORY  String
 *   SFTP_USERNAME              MANDATORY  String
 *   SFTP_PORT                  OPTIONAL   Integer
 *   SFTP_PASSWORD              OPTIONAL   String
 *   SFTP_REMOTE_DIRECTORY      MANDATORY  String
 *   SFTP_REMOTE_FILENAME       MANDATORY  String
 *   SFTP_FILE_PERMISSION       OPTIONAL   Integer
 *   SFTP_AUTH_TYPE             OPTIONAL   Integer
 *   SFTP_PRIVATE_KEY_FILE      OPTIONAL   String
 *   SFTP_PRIVATE_KEY_PASSWORD  OPTIONAL   String
 * 
 **/
public class SFTPDeliveryRequest extends AbstractDeliveryRequest implements SFTPPropertyDefinitions
{
  /**
   * Each of these must be set before the request is submitted. The handler reads all four.
   */
  private static final String [] MANDATORY_PROPS = 
  { 
    SFTP_HOST,        /* mandatory */
    SFTP_USERNAME,       /* mandatory */
    SFTP_REMOTE_DIRECTORY,          /* mandatory */
    SFTP_REMOTE_FILENAME     
  } ;

  private static final String [] OPTIONAL_PROPS = 
  {
    SFTP_PORT,
    SFTP_PASSWORD,
    SFTP_FILE_PERMISSION,   /* optional */
    SFTP_AUTH_TYPE,         /* optional */
    SFTP_PRIVATE_KEY_FILE,  //private key file
    SFTP_PRIVATE_KEY_PASSWORD //associated password
  } ;
  
  public SFTPDeliveryRequest()
  {
     super();

     // The auth type starts as the password constant, which is the String "2". A request that
     // never sets it therefore authenticates by password. The handler reads the value back as an
     // integer.
     addProperty(SFTP_AUTH_TYPE,  SFTP_AUTH_TYPE_PASSWORD) ;
  }

  /**
   * @return an array of mandatory properties
   **/
  public String [] getMandatoryProperties() { return MANDATORY_PROPS ; }
  public String [] getOptionalProperties() { return OPTIONAL_PROPS ; }

  /**
   * A GET writes the remote file to SFTP_LOCAL_FILE and takes no document, so only other
   * methods are checked.
   */
  public void validateProperties() throws MissingRequiredPropertyException,
                                          InvalidPropertyValueException, UndefinedPropertyException
  {
    String method = getStringProperty(SFTP_METHOD);
    if (method == null || !method.trim().equalsIgnoreCase("GET"))
      super.validateProperties();
  }

  /**
   * Return the status of the submitted request 
   */
  public double getRequestStatus()
  {
    // This needs the request handler to be an SFTPDeliveryRequestHandler, or the cast fails.
    return ((SFTPDeliveryRequestHandler)getRequestHandler()).getRequestStatus();
  }
}
