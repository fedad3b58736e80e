/*
 * Exercises the delivery API without a network. The "file" request type copies a document to a
 * local path, MultipleRequestHandler writes one document and hands it to several requests, and the
 * MHTML and zip helpers package HTML or image bytes. Requests are created with
 * DeliveryManager.createRequest and given typed properties whose keys end in a ":Type" suffix. The
 * document comes either from setDocument or from writes to getDocumentOutputStream. Each request
 * is then submitted, optionally refreshed with updateStatus, and closed.
 */
package oracle.xdo.delivery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import oracle.xdo.delivery.smtp.MHTMLUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryTest
{
  @TempDir
  Path mDir;

  @Test
  void fileRequestCopiesTheDocumentAndUpdatesItsStatus() throws Exception
  {
    Path in = Files.write(mDir.resolve("a.xml"), "<a>1</a>".getBytes());
    File out = mDir.resolve("o.xml").toFile();
    DeliveryRequest r = new DeliveryManager().createRequest("file");
    r.addProperty("file_destination:String", out.getPath());
    r.setDocument(in.toString());
    // The copy is checked right after submit, so for the file type submit has finished writing by
    // the time it returns.
    r.submit();
    assertEquals(0, r.getStatus());
    assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(out.toPath()));
    // Deleting the copy makes updateStatus see a changed destination, and the status moves from 0
    // to 11.
    assertTrue(out.delete());
    r.updateStatus();
    assertEquals(11, r.getStatus());
    r.close();
  }

  @Test
  void multipleRequestsDeliverOneDocumentWrittenOnce() throws Exception
  {
    MultipleRequestHandler h = new MultipleRequestHandler();
    DeliveryManager dm = new DeliveryManager();
    // Both requests share one handler, and each gets its own destination, m0 or m1.
    DeliveryRequest[] reqs = { dm.createRequest("file"), dm.createRequest("file") };
    for (int i = 0; i < reqs.length; i++)
    {
      reqs[i].addProperty("file_destination:String", mDir.resolve("m" + i).toString());
      h.addRequest(reqs[i]);
    }
    // The document is written once to the handler's stream and closed before submitRequests. Each
    // destination must then hold the same bytes.
    OutputStream out = h.getDocumentOutputStream();
    out.write("shared doc".getBytes());
    out.close();
    h.submitRequests();
    h.closeRequests();
    for (int i = 0; i < reqs.length; i++)
    {
      assertEquals(0, reqs[i].getStatus());
      assertEquals("shared doc", Files.readString(mDir.resolve("m" + i)));
    }
  }

  @Test
  void missingPropertyAndUnknownTypeAreRefused() throws Exception
  {
    DeliveryRequest r = new DeliveryManager().createRequest("file");
    // A document is written but file_destination is never set, so submit must throw. An unknown
    // type such as "fax" is refused already at creation.
    r.getDocumentOutputStream().write(1);
    assertThrows(MissingRequiredPropertyException.class, r::submit);
    r.close();
    assertThrows(UndefinedRequestTypeException.class, () -> new DeliveryManager().createRequest("fax"));
  }

  @Test
  void mhtmlHoldsAnHtmlPartAndTheImage() throws Throwable
  {
    // The final 0xff byte checks that the image survives the MIME encoding as raw bytes.
    byte[] img = { 1, 2, 3, 4, (byte)0xff };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MHTMLUtil.generateMHTML(img, out, MHTMLUtil.IMAGE_TYPE_JPG);
    // A null Session is enough for MimeMessage to parse the generated stream.
    MimeMultipart mp = (MimeMultipart)new MimeMessage(null, new ByteArrayInputStream(out.toByteArray())).getContent();
    assertTrue(mp.getContentType().startsWith("multipart/related"));
    // The HTML part refers to the image as cid:1, which matches the Content-ID <1> on the second
    // part.
    assertTrue(((String)mp.getBodyPart(0).getContent()).contains("<img src=\"cid:1\" />"));
    BodyPart image = mp.getBodyPart(1);
    assertEquals("<1>", image.getHeader("Content-ID")[0]);
    assertArrayEquals(img, image.getInputStream().readAllBytes());

    File swf = Files.write(mDir.resolve("c.swf"), img).toFile();
    out.reset();
    MHTMLUtil.generateMHTML(swf, out);
    mp = (MimeMultipart)new MimeMessage(null, new ByteArrayInputStream(out.toByteArray())).getContent();
    assertEquals("file://c.swf", mp.getBodyPart(1).getHeader("Content-Location")[0]);
    assertArrayEquals(img, mp.getBodyPart(1).getInputStream().readAllBytes());
  }

  @Test
  void zippedHtmlCarriesItsLocalImages() throws Exception
  {
    byte[] png = { (byte)0x89, 'P', 'N', 'G' };
    Files.write(mDir.resolve("logo.png"), png);
    // Only the local logo.png is packed, while the http image is left as it is. That gives two
    // entries: the page and 1.png.
    String html = "<p>x</p> <img src=\"logo.png\"/> <img src=\"http://h/x.png\"/>";
    Map<String, byte[]> entries = zipped(html);
    assertEquals(2, entries.size());
    // The local reference is renamed to a numbered file, 1.png for the first image.
    assertEquals(html.replace("\"logo.png\"", "\"1.png\""), new String(entries.get("report.html"), StandardCharsets.UTF_8));
    assertArrayEquals(png, entries.get("1.png"));
  }

  @Test
  void zippedHtmlCarriesImagesRightAfterShortTags() throws Exception
  {
    byte[] png = { (byte)0x89, 'P', 'N', 'G' };
    Files.write(mDir.resolve("a.png"), png);
    Files.write(mDir.resolve("b.png"), png);
    // Each image follows a short tag such as <h2>, <p> or <br> with no space between. The images
    // are numbered 1 and 2 in the order they appear.
    String html = "<h2>T</h2>\n<img src=\"a.png\"><p><img src=\"b.png\"><br>";
    Map<String, byte[]> entries = zipped(html);
    assertEquals(html.replace("a.png", "1.png").replace("b.png", "2.png"),
      new String(entries.get("report.html"), StandardCharsets.UTF_8));
    assertArrayEquals(png, entries.get("1.png"));
    assertArrayEquals(png, entries.get("2.png"));
  }

  @Test
  void zippedHtmlRewritesTheSrcNotAnEarlierAttributeAndKeepsAnUnclosedSrc() throws Exception
  {
    Files.write(mDir.resolve("logo.png"), new byte[] { 1 });
    // An alt value equal to the file name must stay untouched; only the src value is rewritten.
    String html = "<img alt=\"logo.png\" src=\"logo.png\">";
    assertEquals("<img alt=\"logo.png\" src=\"1.png\">",
      new String(zipped(html).get("report.html"), StandardCharsets.UTF_8));
    // The src quote never closes, so the HTML must come back unchanged.
    html = "<p><img src=\"logo.png></p>";
    assertEquals(html, new String(zipped(html).get("report.html"), StandardCharsets.UTF_8));
  }

  @Test
  void mhtmlOfPngBytesIsTypedAsPng() throws Throwable
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // IMAGE_TYPE_PNG gives the image part an image/png type and the file name xdoimg.png.
    MHTMLUtil.generateMHTML(new byte[] { 1, 2 }, out, MHTMLUtil.IMAGE_TYPE_PNG);
    BodyPart image = ((MimeMultipart)new MimeMessage(null, new ByteArrayInputStream(out.toByteArray())).getContent()).getBodyPart(1);
    assertTrue(image.getContentType().startsWith("image/png"), image.getContentType());
    assertEquals("xdoimg.png", image.getFileName());
  }

  /** The entries of the zip that zipHtmlWithImages makes of html, with images from mDir. */
  private Map<String, byte[]> zipped(String html) throws Exception
  {
    // Image paths in the HTML are resolved against mDir.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    DeliveryUtil.zipHtmlWithImages("report.html", new ByteArrayInputStream(html.getBytes()), zip,
      mDir.toString(), null, null, null, null);
    Map<String, byte[]> entries = new HashMap<>();
    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
    // Reads each entry fully into a map keyed by entry name. A repeated name would keep only the
    // last entry.
    for (ZipEntry e; (e = zin.getNextEntry()) != null; )
      entries.put(e.getName(), zin.readAllBytes());
    return entries;
  }
}
