package oracle.xdo.delivery.smtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMTPDeliveryTest
{
  @TempDir
  Path mDir;

  @Test
  void htmlMailWithEmbeddedImageAndAttachmentReachesEveryRecipient() throws Exception
  {
    GreenMail gm = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    // This account lets the request log in with its USERNAME and PASSWORD properties.
    gm.setUser("sender@example.com", "sender", "pw");
    gm.start();
    try
    {
      // The bytes end in 0, which checks that the image is carried as binary.
      byte[] png = { (byte)0x89, 'P', 'N', 'G', 0 };
      Files.write(mDir.resolve("logo.png"), png);
      Path html = Files.writeString(mDir.resolve("report.html"),
        "<html><body><p>Hi</p> <img src=\"logo.png\"/> <img src=\"http://h/x.png\"/></body></html>");
      Path csv = Files.writeString(mDir.resolve("d.csv"), "a,b\n1,2\n");

      DeliveryRequest r = new DeliveryManager().createRequest("smtp");
      r.addProperty("HOST:String", "127.0.0.1");
      r.addProperty("PORT:Integer", gm.getSmtp().getPort());
      r.addProperty("USERNAME:String", "sender");
      r.addProperty("PASSWORD:String", "pw");
      r.addProperty("SMTP_FROM:String", "sender@example.com");
      // A comma-separated list with a space after the comma. Together with one CC that makes three
      // recipients, and GreenMail stores one copy per recipient, hence three messages.
      r.addProperty("SMTP_TO_RECIPIENTS:String", "a@x.org, b@x.org");
      r.addProperty("SMTP_CC_RECIPIENTS:String", "c@x.org");
      // The non-ASCII subject must survive MIME header encoding and come back decoded from
      // getSubject.
      r.addProperty("SMTP_SUBJECT:String", "Bericht \u00fcber M\u00e4rz");
      r.addProperty("SMTP_CONTENT_TYPE:String", "text/html");
      r.addProperty("SMTP_CONTENT_FILENAME:String", "report.html");
      r.addProperty("SMTP_CURRENT_DIRECTORY:String", mDir.toString());
      Attachment a = new Attachment();
      // The attachment name contains é, so the received file name is decoded with MimeUtility
      // before comparing.
      a.addAttachment(csv.toString(), "data \u00e9.csv", "text/csv");
      r.addProperty("SMTP_ATTACHMENT:Attachment", a);
      r.setDocument(html.toString());
      r.submit();
      assertEquals(0, r.getStatus());
      r.close();

      MimeMessage[] got = gm.getReceivedMessages();
      assertEquals(3, got.length);
      MimeMessage m = got[0];
      assertEquals("Bericht \u00fcber M\u00e4rz", m.getSubject());
      MimeMultipart mixed = (MimeMultipart)m.getContent();
      assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
      MimeMultipart related = (MimeMultipart)mixed.getBodyPart(0).getContent();
      assertTrue(related.getContentType().startsWith("multipart/related"));
      String body = (String)related.getBodyPart(0).getContent();
      // cid:1 matches the Content-ID <1> on the related part's second body part.
      assertTrue(body.contains("src=\"cid:1\"") && body.contains("src=\"http://h/x.png\""), body);
      BodyPart img = related.getBodyPart(1);
      assertEquals("<1>", img.getHeader("Content-ID")[0]);
      assertArrayEquals(png, img.getInputStream().readAllBytes());
      BodyPart att = mixed.getBodyPart(1);
      assertEquals("data \u00e9.csv", MimeUtility.decodeText(att.getFileName()));
      // Line ends are normalised because SMTP carries text with CRLF line endings.
      assertEquals("a,b\n1,2\n", new String(att.getInputStream().readAllBytes()).replace("\r\n", "\n"));
    }
    finally
    {
      gm.stop();
    }
  }

  @Test
  void imagesRightAfterShortTagsAreEmbedded() throws Exception
  {
    GreenMail gm = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    // No user is set up and the request below sets no USERNAME, so this send goes out without
    // logging in.
    gm.start();
    try
    {
      byte[] png = { (byte)0x89, 'P', 'N', 'G', 0 };
      Files.write(mDir.resolve("a.png"), png);
      Files.write(mDir.resolve("b.png"), png);
      // The same HTML as the zip test: images placed directly after short tags.
      Path html = Files.writeString(mDir.resolve("p.html"),
        "<h2>T</h2>\n<img src=\"a.png\"><p><img src=\"b.png\"><br>");

      DeliveryRequest r = new DeliveryManager().createRequest("smtp");
      r.addProperty("HOST:String", "127.0.0.1");
      r.addProperty("PORT:Integer", gm.getSmtp().getPort());
      r.addProperty("SMTP_FROM:String", "sender@example.com");
      r.addProperty("SMTP_TO_RECIPIENTS:String", "a@x.org");
      r.addProperty("SMTP_CONTENT_TYPE:String", "text/html");
      r.addProperty("SMTP_CURRENT_DIRECTORY:String", mDir.toString());
      r.setDocument(html.toString());
      r.submit();
      r.close();

      MimeMultipart mixed = (MimeMultipart)gm.getReceivedMessages()[0].getContent();
      MimeMultipart related = (MimeMultipart)mixed.getBodyPart(0).getContent();
      // Numbering follows order of appearance, so a.png becomes cid:1 and b.png cid:2. The related
      // part then holds the HTML plus two images, three parts in all.
      assertEquals("<h2>T</h2>\n<img src=\"cid:1\"><p><img src=\"cid:2\"><br>",
        ((String)related.getBodyPart(0).getContent()).replace("\r\n", "\n"));
      assertEquals(3, related.getCount());
      assertArrayEquals(png, related.getBodyPart(1).getInputStream().readAllBytes());
      assertArrayEquals(png, related.getBodyPart(2).getInputStream().readAllBytes());
    }
    finally
    {
      gm.stop();
    }
  }
}
