/*
 * Draws SVG-style elements with the PDF string classes onto one 400 x 300 page through
 * PDFGenerator. It then reloads the file with PDFBox to check the shading resources, the extracted
 * text, the content stream and the rendered pixels. Each gradient's draw registers it by name, and
 * the appendStream that follows clips a band and paints it with sh under that name. The pixel
 * checks read y from the top: the first band, drawn over 0..100, is sampled at row 50.
 */
package oracle.xdo.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.StandardFont;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.generator.pdf.PDFGenerator;
import oracle.xdo.svg.obj.Color;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PDFSVGStringTest
{
  @Test
  public void drawsGradientsAndTextIntoPdfPage(@TempDir Path dir) throws Exception
  {
    File pdf = dir.resolve("svg.pdf").toFile();
    PDFGenerator gen = new PDFGenerator();
    gen.open(pdf.getPath());
    gen.setCoordinateSystem(0);
    gen.newPage(400, 300);
    PDFGradientString ax = new PDFGradientString("Grad1", PDFGradientString.GRADIENT_TYPE_AXIAL, true, true);
    ax.setPatternColors(new Color("red"), new Color("#0000ff"));
    // An axial gradient across the page width: at x = 200, red and blue must each be near 128,
    // halfway between the two colours.
    ax.setCoordinates(0, 400, 0, 0);
    ax.draw(gen);
    gen.appendStream("q 0 0 400 100 re W n /Grad1 sh Q\n");
    PDFGradientString fade = new PDFGradientString("Grad3", PDFGradientString.GRADIENT_TYPE_AXIAL, true, true);
    fade.setPatternColors(new Color("red"), new Color("red"));
    fade.setCoordinates(0, 400, 0, 0);
    // Both ends have the same colour and only the opacity falls to 0. The band's right end shows
    // the white page, while its left end stays opaque red.
    fade.setEndOpacity(0f);
    fade.draw(gen);
    // The gs operator names Grad3 too, so the fade's opacity comes from a graphics state that draw
    // has set up under that name.
    gen.appendStream("q /Grad3 gs 0 100 400 50 re W n /Grad3 sh Q\n");
    PDFGradientString rad = new PDFGradientString("Grad2", PDFGradientString.GRADIENT_TYPE_RADIAL);
    rad.setPatternColors(new Color("white"), new Color("rgb(0,128,0)"));
    // A radial, type 3 shading: the start colour, white, must show at the centre pixel 350,250.
    rad.setCoordinates(350, 350, 250, 250, 0, 40);
    rad.draw(gen);
    gen.appendStream("q 300 200 100 100 re W n /Grad2 sh Q\n");

    // The last argument is raw colour operators for fill and stroke.
    PDFTextString t = new PDFTextString("Hello", 50, 200, new Font(StandardFont.getFont("Helvetica", false, false), 36f), "0 0 0 rg 0 0 0 RG");
    // The underline is checked by a dark pixel at y 203, three pixels below the baseline at 200.
    t.setLineStyle(PDFTextString.LINSTYLE_UNDERLINE);
    t.draw(gen);
    // A quarter turn: the text reads upwards from 250,250, so its ink lies above the origin and
    // none to its right along row 240.
    PDFTextString r = new PDFTextString("Up", 250, 250, new Font(StandardFont.getFont("Times", false, false), 24f), "0 0 1 rg", -Math.PI / 2);
    r.draw(gen);
    // Reads DejaVu Sans from the system font directory, so the test needs that file to be present.
    byte[] ttf = Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath());
    PDFTextString b = new PDFTextString("Bold", 150, 280, new Font(new TrueTypeFont(ttf, 0), 20f), "1 0 0 rg");
    // Style 1 is checked as pseudo-bold through the 2 Tr operator in the content below.
    b.setStyle(1);
    b.draw(gen);
    gen.close();

    try (PDDocument doc = Loader.loadPDF(pdf))
    {
      PDPage page = doc.getPage(0);
      assertNotNull(page.getResources().getShading(COSName.getPDFName("Grad1")));
      assertEquals(3, page.getResources().getShading(COSName.getPDFName("Grad2")).getShadingType());
      String text = new PDFTextStripper().getText(doc);
      assertTrue(text.contains("Hello") && text.contains("Bold"), text);
      String content = new String(page.getContents().readAllBytes(), "ISO-8859-1");
      assertTrue(content.contains("2 Tr"), "pseudo-bold text is filled and stroked");
      BufferedImage p = new PDFRenderer(doc).renderImage(0, 1f);
      assertTrue((p.getRGB(1, 50) & 0xffffff) > 0xf00000, "red at the left");
      int mid = p.getRGB(200, 50);
      assertTrue(Math.abs(((mid >> 16) & 0xff) - 128) < 10 && Math.abs((mid & 0xff) - 128) < 10, Integer.toHexString(mid));
      assertTrue((p.getRGB(398, 50) & 0xff) > 240, "blue at the right");
      assertTrue((p.getRGB(395, 125) & 0xff00) > 0xf000, "faded out at the right");
      assertTrue((p.getRGB(2, 125) & 0xff) < 0x10, "opaque at the left");
      assertEquals(0xffffff, p.getRGB(350, 250) & 0xffffff, "radial centre white");
      assertTrue((p.getRGB(100, 203) & 0xff) < 0x80, "underline below the baseline");
      int blue = 0;                                              // "Up" turned to read upwards
      for (int y = 200; y < 252; y++)
        for (int x = 225; x < 252; x++)
          blue += ((p.getRGB(x, y) & 0xffff00) == 0) ? 1 : 0;
      assertTrue(blue > 20, "rotated text");
      for (int x = 252; x < 300; x++)                            // nothing to the right of its origin
        assertEquals(0xffffff, p.getRGB(x, 240) & 0xffffff);
    }
  }
}
