/*
 * Tests the Flash template processor. A minimal SWF with one binary-data tag holding XML is built
 * in memory and run through FlashProcessor.main with a data file. The output is checked as a
 * merged SWF, a compressed SWF, a PDF with the SWF embedded in an annotation, or MHTML. Every run
 * writes the same template and data file names into the temporary directory, so each run
 * overwrites the inputs of the one before.
 */
package oracle.xdo.template;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import oracle.xdo.XDOException;
import oracle.xdo.common.io.LE;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlashProcessorTest
{
  /**
   * The merged output must end with this XML in place of the template's own.
   */
  private static final String DATA = "<data><v>new</v></data>";

  @TempDir
  Path mDir;

  /** A 400 x 300 pt SWF: header, an XML binary-data tag, ShowFrame, End. */
  private static byte[] swf(boolean compressed) throws Exception
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The frame RECT holds 5 bits giving a field size of 14, then xmin 0, xmax 8000, ymin 0 and
    // ymax 6000 in twips, 14 bits each. That is 61 bits, padded to 64. 8000 / 20 = 400 pt and 6000
    // / 20 = 300 pt.
    body.write(ByteBuffer.allocate(8).putLong((14L << 59) | (8000L << 31) | (6000L << 3)).array());
    // Frame rate 24 as little-endian 8.8 fixed point, then a frame count of 1.
    body.write(new byte[] {0, 24, 1, 0});
    byte[] xml = "<data>old</data>".getBytes(StandardCharsets.US_ASCII);
    byte[] tag = new byte[12];
    // Tag code 87 goes in the top 10 bits, and a length of 0x3f means a 32-bit length follows.
    LE.writeInt16((87 << 6) | 0x3f, tag, 0);
    // The length covers the 2-byte id, 4 reserved zero bytes and the XML.
    LE.writeInt32(6 + xml.length, tag, 2);
    LE.writeInt16(1, tag, 6);
    body.write(tag);
    body.write(xml);
    // ShowFrame (code 1, bytes 0x40 0x00) followed by the End tag (0x00 0x00).
    body.write(new byte[] {0x40, 0, 0, 0});
    // 'C' marks a zlib-compressed body and 'F' a plain one; the version is 10.
    byte[] head = {(byte) (compressed ? 'C' : 'F'), 'W', 'S', 10, 0, 0, 0, 0};
    // The length field is the uncompressed size, header included, even in the compressed form.
    LE.writeInt32(8 + body.size(), head, 4);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(head);
    // Only the body is compressed; the 8-byte header stays plain.
    DeflaterOutputStream z = new DeflaterOutputStream(out);
    if (compressed)
    {
      z.write(body.toByteArray());
      z.finish();
    }
    else
      body.writeTo(out);
    return out.toByteArray();
  }

  /**
   * Builds the arguments as the options, then the template, data and output paths, and returns the
   * output file.
   */
  private File run(boolean compressed, String out, String... options) throws Exception
  {
    Path t = Files.write(mDir.resolve("t.swf"), swf(compressed));
    Path d = Files.writeString(mDir.resolve("d.xml"), DATA);
    String[] args = new String[options.length + 3];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = t.toString();
    args[options.length + 1] = d.toString();
    args[options.length + 2] = mDir.resolve(out).toString();
    FlashProcessor.main(args);
    return mDir.resolve(out).toFile();
  }

  private static void assertMerged(byte[] swf) throws Exception
  {
    assertEquals("FWS", new String(swf, 0, 3, StandardCharsets.US_ASCII));
    assertEquals(swf.length, LE.readInt32(swf, 4));
    // Bytes 8..16 are the RECT, which must come through unchanged.
    assertArrayEquals(Arrays.copyOfRange(swf(false), 8, 16), Arrays.copyOfRange(swf, 8, 16));
    // The new XML sits directly before ShowFrame and End, so it has replaced the old XML at the
    // end of the tag.
    assertTrue(new String(swf, StandardCharsets.US_ASCII).endsWith(DATA + "\u0040\0\0\0"));
  }

  @Test
  void mergesDataIntoPlainAndCompressedSwf() throws Exception
  {
    byte[] plain = Files.readAllBytes(run(false, "o.swf").toPath());
    assertMerged(plain);
    byte[] packed = Files.readAllBytes(run(true, "c.swf").toPath());
    assertEquals("CWS", new String(packed, 0, 3, StandardCharsets.US_ASCII));
    // Inflates everything after the plain 8-byte header.
    byte[] inflated = new InflaterInputStream(new ByteArrayInputStream(packed, 8, packed.length - 8))
      .readAllBytes();
    // The compressed output carries the uncompressed length, which equals the plain file's length.
    assertEquals(plain.length, LE.readInt32(packed, 4));
    assertArrayEquals(Arrays.copyOfRange(plain, 8, plain.length), inflated);
  }

  @Test
  void writesPdfWithTheSwfAtTheRectangleOfTheProperties() throws Exception
  {
    byte[] merged = Files.readAllBytes(run(false, "o.swf").toPath());
    // The width property of 200 replaces the SWF's 400 pt width.
    try (PDDocument doc = Loader.loadPDF(run(false, "o.pdf", "-pdf", "-property", "width", "200")))
    {
      assertEquals(1, doc.getNumberOfPages());
      PDPage page = doc.getPage(0);
      assertEquals(612f, page.getMediaBox().getWidth());
      PDAnnotation a = page.getAnnotations().get(0);
      // The rectangle on the Letter page has left 18, top 792 - 18 = 774, width 200 from the
      // property and height 300 from the SWF.
      assertArrayEquals(new float[] {18, 474, 218, 774}, a.getRectangle().getCOSArray().toFloatArray());
      COSDictionary assets = (COSDictionary) a.getCOSObject()
        .getCOSDictionary(COSName.getPDFName("RichMediaContent")).getDictionaryObject("Assets");
      PDComplexFileSpecification fs = new PDComplexFileSpecification(
        (COSDictionary) ((COSArray) assets.getDictionaryObject(COSName.NAMES)).getObject(1));
      assertArrayEquals(merged, fs.getEmbeddedFile().toByteArray());
    }
  }

  @Test
  void writesMhtmlWithHtmlAndSwfParts() throws Exception
  {
    String mhtml = Files.readString(run(true, "o.mht", "-mhtml").toPath(), StandardCharsets.ISO_8859_1);
    assertTrue(mhtml.contains("multipart/related"));
    assertTrue(mhtml.contains("<object"));
    assertTrue(mhtml.contains("xdoimg.swf"));
  }

  @Test
  void rejectsATemplateThatIsNotASwf() throws Exception
  {
    FlashProcessor p = new FlashProcessor();
    p.setTemplate(new ByteArrayInputStream("<html/>".getBytes(StandardCharsets.US_ASCII)));
    p.setData(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.US_ASCII)));
    p.setOutput(new ByteArrayOutputStream());
    // HTML is not a SWF template, so process fails with XDOException.
    assertThrows(XDOException.class, p::process);
  }
}
