/*
 * Builds, with PDFBox, the fixture PDF that the pdf2x tests convert. make creates the fonts and
 * images on one in-memory document, draws both pages, encrypts the document when a password is
 * given, then saves it to the given file and returns that same file.
 */
package oracle.xdo.pdf2x;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Makes the input PDF of the pdf2x tests: Letter, two pages. Page 1: a stroked rectangle
 * (72,72 200x100, width 2), a red filled square (300,300 100x100), "Hello (PCL)" in Helvetica 24
 * at 72,700, "TrueType text" in an embedded TrueType font (Type0) at 72,650, "Kerned" shown with
 * TJ at 72,600, a blue 20x20 image drawn at 400,500 100x100 and a cyan DeviceCMYK image at
 * 450,350 50x50. Page 2: "Line one" at 72,700 and
 * "Line two" one line (leading 20) below it with T*.
 */
public class TestPDF
{
  public static File make(File file, String password) throws IOException
  {
    try (PDDocument doc = new PDDocument())
    {
      PDType1Font helv = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      PDType0Font tt;
      // The TrueType font comes from a resource inside the PDFBox jar, found through PDDocument's
      // class loader. load embeds the font into doc, and the try closes the stream once load has
      // read it.
      try (InputStream in = PDDocument.class.getResourceAsStream(
             "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
      {
        tt = PDType0Font.load(doc, in);
      }
      // A 20x20 pure blue image. The lossless factory keeps the colour exact, so a rendering of it
      // can be checked for exactly 0x0000FF.
      BufferedImage bi = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 20; y++)
        for (int x = 0; x < 20; x++)
          bi.setRGB(x, y, 0x0000FF);
      PDImageXObject img = LosslessFactory.createFromImage(doc, bi);
      // Raw 8-bit DeviceCMYK samples for a 2x2 image: four pixels of four components each, 16
      // bytes in all. Every pixel is C=255, M=Y=K=0, and the null filter stores the samples
      // unencoded.
      byte[] cyan = {(byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255, 0, 0, 0};
      PDImageXObject cmyk = new PDImageXObject(doc, new ByteArrayInputStream(cyan), null, 2, 2, 8,
                                               PDDeviceCMYK.INSTANCE);

      PDPage p1 = new PDPage(PDRectangle.LETTER);
      doc.addPage(p1);
      try (PDPageContentStream cs = new PDPageContentStream(doc, p1))
      {
        cs.setLineWidth(2);
        cs.addRect(72, 72, 200, 100);
        cs.stroke();
        cs.setNonStrokingColor(Color.RED);
        cs.addRect(300, 300, 100, 100);
        cs.fill();
        // Back to black; otherwise the text below would also be filled red.
        cs.setNonStrokingColor(Color.BLACK);
        cs.beginText();
        cs.setFont(helv, 24);
        cs.newLineAtOffset(72, 700);
        cs.showText("Hello (PCL)");
        cs.endText();
        cs.beginText();
        cs.setFont(tt, 24);
        cs.newLineAtOffset(72, 650);
        cs.showText("TrueType text");
        cs.endText();
        cs.beginText();
        cs.setFont(helv, 24);
        cs.newLineAtOffset(72, 600);
        // In a TJ array, -100 is in thousandths of the font size, so "ned" starts 100/1000 x 24 =
        // 2.4 pt further right than plain Tj would put it.
        cs.showTextWithPositioning(new Object[] {"Ker", -100f, "ned"});
        cs.endText();
        cs.drawImage(img, 400, 500, 100, 100);
        cs.drawImage(cmyk, 450, 350, 50, 50);
      }

      PDPage p2 = new PDPage(PDRectangle.LETTER);
      doc.addPage(p2);
      try (PDPageContentStream cs = new PDPageContentStream(doc, p2))
      {
        cs.beginText();
        cs.setFont(helv, 12);
        // The leading drives newLine (T*), so the second line lands at 700 - 20 = 680.
        cs.setLeading(20);
        cs.newLineAtOffset(72, 700);
        cs.showText("Line one");
        cs.newLine();
        cs.showText("Line two");
        cs.endText();
      }
      // A null password saves the document unencrypted.
      if (password != null)
      {
        // The user password is the given one and the owner password is derived from it: "secret"
        // gives "owner-secret". The default AccessPermission grants every permission.
        StandardProtectionPolicy spp =
          new StandardProtectionPolicy("owner-" + password, password, new AccessPermission());
        // protect only records the 128-bit policy; the encryption itself is applied when the
        // document is saved.
        spp.setEncryptionKeyLength(128);
        doc.protect(spp);
      }
      doc.save(file);
    }
    return file;
  }
}
