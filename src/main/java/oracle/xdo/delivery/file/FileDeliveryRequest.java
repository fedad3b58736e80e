package oracle.xdo.delivery.file;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * A request that copies the document to a local file.
 */
public class FileDeliveryRequest extends AbstractDeliveryRequest
  implements FilePropertyDefinitions
{
  private static final String[] MANDATORY_PROPS =
  {
    FILE_DESTINATION,
  };

  private static final String[] OPTIONAL_PROPS = {};

  public String[] getMandatoryProperties()
  {
    return MANDATORY_PROPS;
  }

  public String[] getOptionalProperties()
  {
    return OPTIONAL_PROPS;
  }
}
