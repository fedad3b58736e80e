package oracle.xdo.delivery.smtp;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * This interface expcompasses all the various properties that
 * can be set for the SMTPDeliveryRequest. 
 * The following is a list of the properties
 *
 * SMTP_TO_RECIPIENTS        String     Comma separated list of TO email addresses
 * SMTP_CC_RECIPIENTS        String     Comma separated list of CC email addresses
 * SMTP_BCC_RECIPIENTS       String     Comma separated list of BCC email addresses
 * SMTP_FROM                 String     The FROM email addresses
 * SMTP_REPLY_TO             String     The reply to addresses
 * SMTP_SUBJECT              String     The subject line for the mail message
 * SMTP_ATTACHMENT           Attachment [] An array of attachments to the email message 
 *                                      where Attachment is an object with 3 properties
 *                                      that have setter values but no getters
 *    setContentFileName     String 
 *    setContentDisposition  String  
 *    setContent             InputStream
 * SMTP_CONTENT_FILENAME     String     attachment filename
 * SMTP_CONTENT_TYPE         String     attachment content type
 * SMTP_CONTENT_DISPOSITION  String     attachment content disposition 
 * SMTP_HOST                 String     SMTP Host Name
 * SMTP_PORT                 Integer     SMTP Host Port , defaults to 25
 * SMTP_USERNAME             String     SMTP Host User name , defaults to none
 * SMTP_PASSWORD             String     SMTP Host User Password , defaults to none
 * SMTP_ATTACHMENT_FIRST     Boolean     Do you want the attachments to be sent first,
 *                                      for lenghty messages ? Defaults to false.
 * SMTP_CHARACTER_ENCODING   String      Encoding e.g. UTF-8, for the MIMI BODYPART type
 * SMTP_CHARSET              String      Charset UTF-8: same usage as SMTP_CHARACTER_ENCODING
 *                                      used in the X-TemplateId in the SMTP Header
 * SMTP_ENCODING             String      Encoding Base64,QuotedPrintable,Default Default
 *                                      same usage as SMTP_CHARACTER_ENCODING 
 *                                       used in the X-TemplateId in the SMTP Header
 * SMTP_DIRECTORY_MAPPINGS   Hashtable  Hashtable of Directory mappings for content 
 *                                      type information
 * SMTP_CURRENT_DIRECTORY    String     The current directory , for using the Directory mappings
 *                                      also used to resolve attachment paths
 * SMTP_SECURE_CONNECTION          String     If specified, using secure connection.
 *                                      Values are 'none', 'tls', 'ssl', 
 *                                      'tls_required'
 * SMTP_SSL_TRUST            String    If using SSL, trusted host to be added to
 *                                     javax.net.ssl.trustStore file.
**/
public interface SMTPPropertyDefinitions extends CommonPropertyDefinitions
{
  // --- OPTIONAL --- //
  public static final String SMTP_TO_RECIPIENTS = "SMTP_TO_RECIPIENTS:String";
  /**
   * Every key ends in ":" and the type its value is expected to have. CC and BCC values are comma
   * separated address lists, like SMTP_TO_RECIPIENTS.
   */
  public static final String SMTP_CC_RECIPIENTS = "SMTP_CC_RECIPIENTS:String";
  public static final String SMTP_BCC_RECIPIENTS = "SMTP_BCC_RECIPIENTS:String";
  public static final String SMTP_FROM = "SMTP_FROM:String";
  public static final String SMTP_REPLY_TO = "SMTP_REPLY_TO:String";
  public static final String SMTP_SUBJECT = "SMTP_SUBJECT:String";
  /**
   * The suffix names Attachment, but the class comment describes the value as an array of
   * Attachment objects.
   */
  public static final String SMTP_ATTACHMENT = "SMTP_ATTACHMENT:Attachment";

  // --- OPTIONAL ATTACHMENT PROPERTIES --- //
  public static final String SMTP_CONTENT_FILENAME = "SMTP_CONTENT_FILENAME:String";
  /**
   * These three describe a single attachment: its file name, its content type and its disposition.
   */
  public static final String SMTP_CONTENT_TYPE = "SMTP_CONTENT_TYPE:String";
  public static final String SMTP_CONTENT_DISPOSITION = "SMTP_CONTENT_DISPOSITION:String";

  // --- FOR HOST INFORMATION --- //
  public static final String SMTP_HOST = "HOST:String";
  /**
   * The host keys have no SMTP_ prefix, so the stored strings are "HOST:String", "PORT:Integer",
   * "USERNAME:String" and "PASSWORD:String". Look these keys up only through these constants.
   */
  public static final String SMTP_PORT = "PORT:Integer";
  public static final String SMTP_USERNAME = "USERNAME:String";
  public static final String SMTP_PASSWORD = "PASSWORD:String";

  /**
   * This is a Boolean. The class comment gives false as the default, which keeps attachments after
   * the message body.
   */
  public static final String SMTP_ATTACHMENT_FIRST = "SMTP_ATTACHMENT_FIRST:Boolean";

  /**
   * SMTP_CHARSET and SMTP_ENCODING are documented as used like this key, and also for the
   * X-TemplateId header.
   */
  public static final String SMTP_CHARACTER_ENCODING = "SMTP_CHARACTER_ENCODING:String";
  public static final String SMTP_CHARSET =  "SMTP_CHARSET:String";
  public static final String SMTP_ENCODING =  "SMTP_ENCODING:String";


  /**
   * The value must be a Hashtable. Its mappings are resolved against SMTP_CURRENT_DIRECTORY, which
   * also resolves attachment paths.
   */
  public static final String SMTP_DIRECTORY_MAPPINGS = "SMTP_DIRECTORY_MAPPINGS:Hashtable";
  public static final String SMTP_CURRENT_DIRECTORY = "SMTP_CURRENT_DIRECTORY:String";
  public static final String SMTP_SECURE_CONNECTION = "SMTP_SECURE_CONNECTION:String";
  /**
   * These four are values for SMTP_SECURE_CONNECTION, not property keys, so they carry no ":" type
   * suffix.
   */
  public static final String SMTP_SECURE_CONNECTION_NONE = "none"; 
  public static final String SMTP_SECURE_CONNECTION_TLS = "tls";   
  public static final String SMTP_SECURE_CONNECTION_TLS_REQUIRED = "tls_required"; 
  public static final String SMTP_SECURE_CONNECTION_SSL = "ssl";

  /**
   * This only applies when SSL is used.
   */
  public static final String SMTP_SSL_TRUST =  "SMTP_SSL_TRUST:String";
} // End class
