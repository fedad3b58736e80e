/*
 * An FTP delivery request that lists the property keys that must be set (host, remote directory,
 * remote filename, username, password) and those that may be set (port, binary mode). All other
 * behavior comes from AbstractDeliveryRequest.
 */
package oracle.xdo.delivery.ftp;

import oracle.xdo.delivery.AbstractDeliveryRequest;

public class FTPDeliveryRequest extends AbstractDeliveryRequest
  implements FTPPropertyDefinitions
{
  @SuppressWarnings("dontuse")
  public static final String RCS_ID = "$Header$";

  private static final String[] MANDATORY_PROPS =
  {
    "HOST:String",
    "FTP_REMOTE_DIRECTORY:String",
    "FTP_REMOTE_FILENAME:String",
    "USERNAME:String",
    "PASSWORD:String",
  };

  private static final String[] OPTIONAL_PROPS =
  {
    "PORT:Integer",
    "FTP_BINARY_MODE:String",
  };

  public String[] getMandatoryProperties()
  {
    return MANDATORY_PROPS;
  }

  public String[] getOptionalProperties()
  {
    return OPTIONAL_PROPS;
  }
}
