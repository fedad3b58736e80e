/*
 * Builds a JavaMail message from the properties of an e-mail request and sends it in one
 * submitRequest call. Session settings come first (host, port, TLS or SSL, and optional
 * authentication), then the sender, recipients, subject and date headers. Then the document is
 * added as one part of the Attachment from SMTP_ATTACHMENT, or of a new, empty one, and the
 * Attachment becomes the message content. The status is 15 on entry, 0 once Transport.send
 * returns, and 11 with the stack trace when an exception is thrown. updateRequestStatus only logs.
 */
package oracle.xdo.delivery.smtp;

import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * Sends the document of an SMTPDeliveryRequest as an e-mail. The document is the first part of
 * the message (or the last one with SMTP_ATTACHMENT_FIRST), the Attachment given as SMTP_ATTACHMENT
 * gives the other parts. An HTML document has its local images embedded.
 */
public class SMTPDeliveryRequestHandler implements DeliveryRequestHandler, SMTPPropertyDefinitions
{
  /**
   * Status starts at 15. It becomes 0 when the server has taken the message; on an error it is 11
   * with the stack trace as the status message, and the error is thrown as a DeliveryException.
   */
  public void submitRequest(DeliveryRequest pRequest)
    throws DeliveryException
  {
    // This cast sits before the try, so a request of another type fails with a ClassCastException
    // and no status is recorded.
    SMTPDeliveryRequest request = (SMTPDeliveryRequest)pRequest;
    Hashtable props = request.getProperties();
    DeliveryUtil.log(this, "submitRequest(): Called", 1, props);

    try
    {
      // Any failure after this point replaces 15 with 11.
      request.setStatus(15);

      Properties mailProps = new Properties();
      mailProps.put("mail.smtp.host", request.getStringProperty(SMTP_HOST));
      // JavaMail reads these settings as strings, so the port is converted. 25 is the fallback
      // passed to getIntegerProperty.
      mailProps.put("mail.smtp.port", String.valueOf(request.getIntegerProperty(SMTP_PORT, 25)));

      // TLS and TLS_REQUIRED both turn on STARTTLS, and only TLS_REQUIRED makes it mandatory. SSL
      // instead turns on SSL from connect. Case is ignored, and a null mode matches none of them,
      // which leaves the connection plain.
      String secure = request.getStringProperty(SMTP_SECURE_CONNECTION);
      if (SMTP_SECURE_CONNECTION_TLS.equalsIgnoreCase(secure)
          || SMTP_SECURE_CONNECTION_TLS_REQUIRED.equalsIgnoreCase(secure))
        mailProps.put("mail.smtp.starttls.enable", "true");
      if (SMTP_SECURE_CONNECTION_TLS_REQUIRED.equalsIgnoreCase(secure))
        mailProps.put("mail.smtp.starttls.required", "true");
      if (SMTP_SECURE_CONNECTION_SSL.equalsIgnoreCase(secure))
        mailProps.put("mail.smtp.ssl.enable", "true");
      // The trust setting goes to JavaMail unchanged.
      if (request.getStringProperty(SMTP_SSL_TRUST) != null)
        mailProps.put("mail.smtp.ssl.trust", request.getStringProperty(SMTP_SSL_TRUST));

      Authenticator auth = null;
      String un = request.getStringProperty(SMTP_USERNAME);
      // Authentication is switched on only when a username is set. The password may still be null.
      if (un != null)
      {
        mailProps.put("mail.smtp.auth", "true");
        auth = new PasswordAuthenticator(un, request.getStringProperty(SMTP_PASSWORD));
      }

      // The password is masked in this log line. The username and security mode are logged as
      // given.
      DeliveryUtil.log(this, "submitRequest(): Connecting to [" + mailProps.get("mail.smtp.host")
        + "][" + mailProps.get("mail.smtp.port") + "][" + un + "][****][" + secure + "]", 1, props);

      Session session = Session.getInstance(mailProps, auth);
      MimeMessage msg = new MimeMessage(session);

      // Tries SMTP_CHARSET, then SMTP_CHARACTER_ENCODING, then UTF-8. A name is skipped when it is
      // null or isEncodingAvailable rejects it. For example, SMTP_CHARSET "bogus" with no
      // character encoding set gives UTF-8.
      String charset = request.getStringProperty(SMTP_CHARSET);
      if (charset == null || !DeliveryUtil.isEncodingAvailable(charset))
        charset = request.getStringProperty(SMTP_CHARACTER_ENCODING);
      if (charset == null || !DeliveryUtil.isEncodingAvailable(charset))
        charset = "UTF-8";

      // Without SMTP_FROM, the no-argument setFrom() lets JavaMail derive the sender from the
      // session.
      if (request.getStringProperty(SMTP_FROM) != null)
        msg.setFrom(new InternetAddress(request.getStringProperty(SMTP_FROM)));
      else
        msg.setFrom();
      // InternetAddress.parse reads a comma-separated list. A malformed address throws, and the
      // request ends with status 11.
      if (request.getStringProperty(SMTP_REPLY_TO) != null)
        msg.setReplyTo(InternetAddress.parse(request.getStringProperty(SMTP_REPLY_TO)));
      // Missing or blank lists are skipped, so no empty header is set.
      setRecipients(msg, Message.RecipientType.TO, request.getStringProperty(SMTP_TO_RECIPIENTS));
      setRecipients(msg, Message.RecipientType.CC, request.getStringProperty(SMTP_CC_RECIPIENTS));
      setRecipients(msg, Message.RecipientType.BCC, request.getStringProperty(SMTP_BCC_RECIPIENTS));
      if (request.getStringProperty(SMTP_SUBJECT) != null)
        msg.setSubject(request.getStringProperty(SMTP_SUBJECT), charset);
      msg.setSentDate(new Date());

      // The document joins the given attachments: first, or last when they are to come first.
      Attachment content = (Attachment)request.getProperty(SMTP_ATTACHMENT);
      // With no Attachment supplied, the document becomes the only part of a new one.
      if (content == null)
        content = new Attachment();
      content.setProperties(props);

      InputStream in = (InputStream)request.getProperty(CONTENT);
      String name = request.getStringProperty(SMTP_CONTENT_FILENAME);
      String type = request.getStringProperty(SMTP_CONTENT_TYPE);
      if (type == null)
        type = "application/octet-stream";
      String disposition = request.getStringProperty(SMTP_CONTENT_DISPOSITION);
      if (disposition == null)
        disposition = "inline";
      // Index 0 puts the document before the supplied parts. When SMTP_ATTACHMENT_FIRST is true,
      // -1 puts it after them.
      int index = request.getBooleanProperty(SMTP_ATTACHMENT_FIRST, false) ? -1 : 0;

      // The check is a case-insensitive prefix match, so "text/html; charset=UTF-8" also takes the
      // HTML path with the current directory and directory mappings. Each call gets a fresh
      // MimeBodyPart.
      if (type.toLowerCase().startsWith("text/html"))
        content.addHtmlAttachment(in, name, type, request.getStringProperty(SMTP_CURRENT_DIRECTORY),
          new MimeBodyPart(), (Hashtable)request.getProperty(SMTP_DIRECTORY_MAPPINGS), index, disposition);
      else
        content.addAttachment(name, type, new MimeBodyPart(), in, index, disposition);

      msg.setContent(content);
      // Transport.send connects with the session settings, sends and closes. Returning normally
      // means the server accepted the message.
      Transport.send(msg);

      request.setStatus(0);
      request.setStatusMessage("Sent successfully");
      DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()", 1, props);
    }
    catch (Exception e)
    {
      // A DeliveryException is rethrown as it is, and any other exception is wrapped in one.
      // Callers therefore see a single exception type.
      request.setStatus(11);
      request.setStatusMessage(DeliveryUtil.getStackTrace(e));
      DeliveryUtil.log(this, e, 5, props);
      throw (e instanceof DeliveryException) ? (DeliveryException)e : new DeliveryException(e);
    }
  }

  /**
   * A null or whitespace-only list leaves that recipient type unset. Otherwise the parsed
   * addresses replace that header.
   */
  private void setRecipients(MimeMessage pMsg, Message.RecipientType pType, String pList)
    throws Exception
  {
    if (pList != null && pList.trim().length() > 0)
      pMsg.setRecipients(pType, InternetAddress.parse(pList));
  }

  /**
   * A mail that the server has taken can't be followed further: the status stays as submit left it.
   */
  public void updateRequestStatus(DeliveryRequest pRequest)
    throws DeliveryException
  {
    // Only logs the current status and changes nothing.
    DeliveryUtil.log(this, "updateRequestStatus(): status of a sent mail can't be checked, kept "
      + pRequest.getStatus(), 1, pRequest.getProperties());
  }
}
