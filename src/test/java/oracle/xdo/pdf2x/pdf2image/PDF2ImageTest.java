package oracle.xdo.pdf2x.pdf2image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.xdo.pdf2x.TestPDF;

public class PDF2ImageTest
{
  @TempDir
  File mDir;

  private static boolean dark(BufferedImage img, int x, int y)
  {
    int rgb = img.getRGB(x, y);
    return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 300;
  }

  /** Dark pixels in the box x0..x1, y0..y1 (pixels, from the top left). */
  private static int countDark(BufferedImage img, int x0, int y0, int x1, int y1)
  {
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++)
        if (dark(img, x, y))
          n++;
    return n;
  }

  @Test
  public void drawsTextShapesAndImages() throws Exception
  {
    File pdf = TestPDF.make(new File(mDir, "t.pdf"), null);
    PDF2Image.main(new String[] {"-d72", pdf.getPath(), mDir.getPath(), "png", "t"});
    BufferedImage p1 = ImageIO.read(new File(mDir, "t_1.png"));
    BufferedImage p2 = ImageIO.read(new File(mDir, "t_2.png"));
    assertEquals(612, p1.getWidth());
    assertEquals(792, p1.getHeight());

    // Text: Helvetica at y 700 (pixel row 92), the embedded TrueType font at 650, TJ at 600.
    assertTrue(countDark(p1, 72, 70, 210, 96) > 300);
    assertTrue(countDark(p1, 72, 120, 230, 146) > 300);
    assertTrue(countDark(p1, 72, 170, 170, 196) > 200);
    // The embedded glyphs are the font's own: they cover the same pixels as PDFBox's rendering.
    try (PDDocument doc = Loader.loadPDF(pdf))
    {
      BufferedImage ref = new PDFRenderer(doc).renderImageWithDPI(0, 72);
      int both = 0, either = 0;
      for (int y = 120; y < 146; y++)
        for (int x = 72; x < 230; x++)
        {
          both += dark(p1, x, y) && dark(ref, x, y) ? 1 : 0;
          either += dark(p1, x, y) || dark(ref, x, y) ? 1 : 0;
        }
      assertTrue(both > either * 0.6, both + " of " + either);
    }
    // The red filled square, the blue image, the cyan CMYK image, the stroked rectangle's edge and its white inside.
    int red = p1.getRGB(350, 442) & 0xFFFFFF;
    assertTrue((red >> 16) > 200 && ((red >> 8) & 0xFF) < 60 && (red & 0xFF) < 60, Integer.toHexString(red));
    assertEquals(0x0000FF, p1.getRGB(450, 242) & 0xFFFFFF);
    assertEquals(0x00FFFF, p1.getRGB(475, 417) & 0xFFFFFF);
    assertTrue(dark(p1, 72, 670) && dark(p1, 172, 720));
    assertEquals(0xFFFFFF, p1.getRGB(170, 670) & 0xFFFFFF);
    // Light elsewhere.
    assertEquals(0, countDark(p1, 320, 600, 612, 792));
    assertEquals(0, countDark(p1, 420, 0, 612, 180));
    // Page 2: the second line 20 pt below the first.
    assertTrue(countDark(p2, 72, 80, 130, 94) > 50);
    assertTrue(countDark(p2, 72, 100, 130, 114) > 50);
  }

  @Test
  public void opensAnEncryptedPDFWithThePassword() throws Exception
  {
    File pdf = TestPDF.make(new File(mDir, "enc.pdf"), "secret");

    PDF2Image denied = new PDF2Image(pdf.getPath());
    assertThrows(IOException.class, () -> denied.convertAndSave("png", mDir.getPath(), "x"));

    PDF2Image pi = new PDF2Image(pdf.getPath());
    Properties props = new Properties();
    props.setProperty("pdf-open-password", "secret");
    props.setProperty("pdf2x-page-ranges", "2");
    props.setProperty("pdf2x-output-resolution", "36");
    pi.setConfig(props);
    Vector files = pi.convertAndSave("png", mDir.getPath(), "enc");
    pi.close();
    assertEquals(1, files.size());
    assertTrue(((String)files.get(0)).endsWith("enc_2.png"));
    BufferedImage p2 = ImageIO.read(new File((String)files.get(0)));
    assertEquals(306, p2.getWidth());
    // "Line one" at half size: gray, anti-aliased strokes.
    int ink = 0;
    for (int y = 36; y < 50; y++)
      for (int x = 30; x < 70; x++)
        ink += (p2.getRGB(x, y) & 0xFF) < 160 ? 1 : 0;
    assertTrue(ink > 10, "ink " + ink);
  }

  @Test
  public void drawsRotatedCroppedPageAndCMYKDefaultBlack() throws Exception
  {
    File pdf = new File(mDir, "rot.pdf");
    try (PDDocument doc = new PDDocument())
    {
      // Page 1: turned a quarter clockwise, cropped at 50,50; a square at the crop box corner.
      // Page 2: a square filled in DeviceCMYK before any colour is set.
      String[] contents = {"50 50 100 100 re f", "/DeviceCMYK cs 100 100 200 200 re f"};
      for (String content : contents)
      {
        PDPage page = new PDPage(PDRectangle.LETTER);
        byte[] data = content.getBytes(StandardCharsets.US_ASCII);
        page.setContents(new PDStream(doc, new ByteArrayInputStream(data)));
        doc.addPage(page);
      }
      doc.getPage(0).setRotation(90);
      doc.getPage(0).setCropBox(new PDRectangle(50, 50, 562, 742));
      doc.save(pdf);
    }
    PDF2Image.main(new String[] {"-d72", pdf.getPath(), mDir.getPath(), "png", "rot"});
    BufferedImage p1 = ImageIO.read(new File(mDir, "rot_1.png"));
    BufferedImage p2 = ImageIO.read(new File(mDir, "rot_2.png"));

    assertEquals(742, p1.getWidth());
    assertEquals(562, p1.getHeight());
    // The square in the top left corner, nothing else dark; page 2's square black.
    int square = countDark(p1, 0, 0, 100, 100);
    assertTrue(square > 9500, "square " + square);
    assertEquals(square, countDark(p1, 0, 0, 742, 562));
    assertTrue(countDark(p2, 100, 492, 300, 692) > 39000);
  }

  @Test
  public void drawsOneBitImageAndEachDocumentsOwnColourSpace() throws Exception
  {
    // Two documents whose colour space object of the same number is RGB in one and CMYK in the
    // other; each has an 8x2 1-bit gray image, black on the left of its top row and on the right
    // of its bottom row.
    for (String space : new String[] {"DeviceRGB", "DeviceCMYK"})
    {
      File pdf = new File(mDir, space + ".pdf");
      try (PDDocument doc = new PDDocument())
      {
        PDPage page = new PDPage(new PDRectangle(100, 100));
        COSArray cs = new COSArray();
        cs.add(COSName.getPDFName(space));
        cs.setDirect(false);
        PDResources res = new PDResources();
        COSDictionary spaces = new COSDictionary();
        spaces.setItem("CS0", cs);
        res.getCOSObject().setItem(COSName.COLORSPACE, spaces);
        PDImageXObject img = new PDImageXObject(new PDStream(doc,
          new ByteArrayInputStream(new byte[] {0x0f, (byte) 0xf0})), res);
        img.setWidth(8);
        img.setHeight(2);
        img.setBitsPerComponent(1);
        img.setColorSpace(PDDeviceGray.INSTANCE);
        String content = "/CS0 cs 0 0 1 " + (space.equals("DeviceCMYK") ? "0 " : "")
          + "sc 0 50 100 50 re f q 80 0 0 40 10 5 cm /" + res.add(img).getName() + " Do Q";
        page.setResources(res);
        page.setContents(new PDStream(doc, new ByteArrayInputStream(content.getBytes(StandardCharsets.US_ASCII))));
        doc.addPage(page);
        doc.save(pdf);
      }
      PDF2Image.main(new String[] {"-d72", pdf.getPath(), mDir.getPath(), "png", space});
    }
    BufferedImage rgb = ImageIO.read(new File(mDir, "DeviceRGB_1.png"));
    BufferedImage cmyk = ImageIO.read(new File(mDir, "DeviceCMYK_1.png"));
    assertTrue(dark(rgb, 50, 25));                        // blue
    assertTrue(!dark(cmyk, 50, 25));                      // yellow
    assertTrue(dark(cmyk, 30, 65) && !dark(cmyk, 70, 65) && dark(cmyk, 70, 85) && !dark(cmyk, 30, 85));
  }
}
