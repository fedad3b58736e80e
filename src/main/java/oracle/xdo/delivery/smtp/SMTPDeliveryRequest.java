/*
 * Declares which properties an e-mail request takes: the SMTP host is the only mandatory one and
 * all the others are optional. The two lists are all this class adds to its base request class.
 */
package oracle.xdo.delivery.smtp;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * A request that sends the document by e-mail. The properties are described in
 * SMTPPropertyDefinitions.
 */
public class SMTPDeliveryRequest extends AbstractDeliveryRequest
  implements SMTPPropertyDefinitions
{
  /**
   * The handler puts this value into mail.smtp.host as it stands.
   */
  private static final String[] MANDATORY_PROPS =
  {
    SMTP_HOST,
  };

  /**
   * Each of these can be left out because the handler falls back when it is missing, for example
   * port 25, type application/octet-stream, disposition inline and charset UTF-8.
   */
  private static final String[] OPTIONAL_PROPS =
  {
    SMTP_TO_RECIPIENTS, SMTP_CC_RECIPIENTS, SMTP_BCC_RECIPIENTS, SMTP_FROM, SMTP_REPLY_TO,
    SMTP_SUBJECT, SMTP_ATTACHMENT, SMTP_CONTENT_FILENAME, SMTP_CONTENT_TYPE,
    SMTP_CONTENT_DISPOSITION, SMTP_PORT, SMTP_USERNAME, SMTP_PASSWORD, SMTP_ATTACHMENT_FIRST,
    SMTP_CHARACTER_ENCODING, SMTP_CHARSET, SMTP_ENCODING, SMTP_DIRECTORY_MAPPINGS,
    SMTP_CURRENT_DIRECTORY, SMTP_SECURE_CONNECTION, SMTP_SSL_TRUST,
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
