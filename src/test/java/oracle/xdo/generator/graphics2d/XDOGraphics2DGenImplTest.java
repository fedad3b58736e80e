/*
 * Tests XDOGraphics2DGenImpl, a Graphics2D that turns drawing calls into PDF output through
 * G2DPDFGenerator. The tests draw shapes, text, images, paints, clips and transforms on a 612x792
 * page. They then load the PDF with PDFBox, extract its text and render page one at scale 1, so
 * one point is one pixel. Sampled pixels are checked at the same top-left coordinates used for
 * drawing. Disposing the main graphics finishes the document, while disposing a create() copy
 * leaves it open.
 */
package oracle.xdo.generator.graphics2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.text.AttributedString;

import oracle.xdo.generator.graphics2d.gen.pdf.G2DPDFGenerator;
import oracle.xdo.generator.graphics2d.impl.XDOGraphics2DGenImpl;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XDOGraphics2DGenImplTest
{
  /**
   * Unicode font file given to registerFont for page two; that check needs this file to exist on
   * the machine.
   */
  private static final String TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

  @Test
  public void drawsGraphics2DCallsIntoPdfPages(@TempDir Path dir) throws Exception
  {
    File pdf = dir.resolve("g.pdf").toFile();
    G2DPDFGenerator gen = new G2DPDFGenerator();
    gen.open(pdf.getPath());
    XDOGraphics2DGenImpl g = new XDOGraphics2DGenImpl(gen, 612f, 792f);
    g.setColor(Color.BLACK);
    g.drawRect(72, 72, 200, 100);
    g.setFont(new Font("Helvetica", Font.PLAIN, 24));
    g.drawString("Hello", 80, 130);
    g.setColor(Color.RED);
    g.fillOval(300, 72, 100, 100);
    g.setColor(Color.BLUE);
    // A three-point line drawn with a dash of 6 on and 4 off.
    g.setStroke(new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {6, 4}, 0));
    g.drawLine(72, 200, 500, 200);
    g.drawArc(72, 220, 100, 60, 0, 180);
    g.fillPolygon(new int[] {200, 260, 230}, new int[] {280, 280, 230}, 3);
    BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    Graphics2D tg = tile.createGraphics();
    tg.setColor(Color.GREEN);
    tg.fillRect(0, 0, 8, 8);
    tg.dispose();
    // The green tile paints only inside the ellipse: (302,252) lies in the box 300..400 by
    // 250..310 but outside the curve.
    g.setPaint(new TexturePaint(tile, new Rectangle(0, 0, 8, 8)));
    g.fill(new Ellipse2D.Float(300, 250, 100, 60));
    g.setColor(Color.BLACK);
    g.fillRect(450, 250, 40, 40);           // black, not the texture
    Graphics2D c = (Graphics2D) g.create();  // a copy's dispose leaves the document open
    // translate then a quarter turn maps local (x,y) to (100-y, 400+x), so the 50x50 clip covers x
    // 50..100 and y 400..450; (75,425) is black and (25,425) stays white.
    c.translate(100, 400);
    c.rotate(Math.PI / 2);
    c.setClip(0, 0, 50, 50);
    c.fillRect(0, 0, 100, 100);
    c.dispose();
    // Half-opaque green over white should give red and blue channels near the middle, which the
    // 100..160 check on pixel (340,440) expects.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
    g.drawImage(tile, 300, 400, 80, 80, null);
    AttributedString as = new AttributedString("MM");
    as.addAttribute(TextAttribute.FOREGROUND, Color.RED, 0, 1);
    as.addAttribute(TextAttribute.FOREGROUND, Color.BLUE, 1, 2);
    g.setFont(new Font("Helvetica", Font.BOLD, 60));
    // Each character keeps its own foreground: the first M, near x 77, is red and the second, near
    // x 137, is blue.
    g.drawString(as.getIterator(), 72, 600);
    g.setColor(Color.BLACK);
    g.drawGlyphVector(g.getFont().createGlyphVector(g.getFontRenderContext(), "I"), 300, 600);
    // Starts page two; the Unicode text below must be the only text on it.
    g.newPage();
    g.registerFont("DejaVu", TTF);
    g.setFont(new Font("DejaVu", Font.PLAIN, 14));
    g.setColor(Color.BLACK);
    g.drawString("\u00dcn\u00efcode", 72, 72);
    g.dispose();

    try (PDDocument doc = Loader.loadPDF(pdf))
    {
      assertEquals(2, doc.getNumberOfPages());
      PDFTextStripper ts = new PDFTextStripper();
      ts.setStartPage(1);
      ts.setEndPage(1);
      assertTrue(ts.getText(doc).startsWith("Hello"));
      ts.setStartPage(2);
      ts.setEndPage(2);
      assertEquals("\u00dcn\u00efcode", ts.getText(doc).trim());
      BufferedImage p = new PDFRenderer(doc).renderImage(0, 1f);
      // With y measured from the top, (72,122) lies on the rectangle's left edge, halfway between
      // y 72 and 172.
      assertEquals(0x000000, p.getRGB(72, 122) & 0xffffff);    // left edge of the rectangle
      assertEquals(0xff0000, p.getRGB(350, 122) & 0xffffff);   // oval centre
      assertEquals(0x00ff00, p.getRGB(350, 280) & 0xffffff);   // texture inside the ellipse
      assertEquals(0xffffff, p.getRGB(302, 252) & 0xffffff);   // ... not in its bounding box corner
      assertEquals(0x000000, p.getRGB(470, 270) & 0xffffff);   // fill after setColor
      assertEquals(0x000000, p.getRGB(75, 425) & 0xffffff);    // rotated, clipped square
      assertEquals(0xffffff, p.getRGB(25, 425) & 0xffffff);
      assertEquals(0xff0000, p.getRGB(77, 590) & 0xffffff);    // first run in its own colour
      assertEquals(0x0000ff, p.getRGB(137, 590) & 0xffffff);
      assertEquals(0x000000, p.getRGB(308, 580) & 0xffffff);   // glyph vector outline filled
      int half = p.getRGB(340, 440) & 0xffffff;                 // image at 50 %
      assertTrue((half >> 16) > 100 && (half >> 16) < 160 && (half & 0xff) > 100, Integer.toHexString(half));
    }
  }

  private static BufferedImage render(File pdf) throws Exception
  {
    try (PDDocument doc = Loader.loadPDF(pdf))
    {
      return new PDFRenderer(doc).renderImage(0, 1f);
    }
  }

  @Test
  public void offsetsPolygonsAndTextByTheRenderRegionOnce(@TempDir Path dir) throws Exception
  {
    File pdf = dir.resolve("r.pdf").toFile();
    G2DPDFGenerator gen = new G2DPDFGenerator();
    gen.open(pdf.getPath());
    XDOGraphics2DGenImpl g = new XDOGraphics2DGenImpl(gen, 612f, 792f);
    // Drawing coordinates are offset by the region's origin (100,100) exactly once: the polygon at
    // 10..60 must land at 110..160 and not at 210 or beyond.
    g.setRenderRegion(new Rectangle2D.Float(100, 100, 300, 300));
    g.setColor(Color.BLACK);
    g.fillPolygon(new int[] {10, 60, 10}, new int[] {10, 10, 60}, 3);
    g.setFont(new Font("Helvetica", Font.BOLD, 200));
    g.drawString("I", 10, 200);
    g.dispose();
    BufferedImage p = render(pdf);
    assertEquals(0x000000, p.getRGB(120, 120) & 0xffffff);     // polygon at region + (10,10)
    assertEquals(0xffffff, p.getRGB(220, 220) & 0xffffff);     // ... not at twice the offset
    // "I" drawn at x 10 with its baseline at y 200 lands near x 110 and baseline 300, so (137,250)
    // hits its stem.
    assertEquals(0x000000, p.getRGB(137, 250) & 0xffffff);     // stem of the "I" inside the region
  }

  @Test
  public void drawsBlackRunsReplacedClipsAndScaledImages(@TempDir Path dir) throws Exception
  {
    File pdf = dir.resolve("c.pdf").toFile();
    G2DPDFGenerator gen = new G2DPDFGenerator();
    gen.open(pdf.getPath());
    XDOGraphics2DGenImpl g = new XDOGraphics2DGenImpl(gen, 612f, 792f);
    g.setColor(Color.RED);
    g.setFont(new Font("Helvetica", Font.BOLD, 200));
    AttributedString as = new AttributedString("I");
    as.addAttribute(TextAttribute.FOREGROUND, Color.BLACK);
    // The run's own black foreground must win over the current red colour.
    g.drawString(as.getIterator(), 0, 200);
    g.setClip(0, 300, 50, 50);
    // A second setClip replaces the first, so the red fill appears at (225,325).
    g.setClip(200, 300, 50, 50);                               // replaces the clip before it
    g.fillRect(200, 300, 50, 50);
    // Clearing the clip lets the images below draw anywhere on the page.
    g.setClip(null);
    BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    Graphics2D tg = tile.createGraphics();
    tg.setColor(Color.GREEN);
    tg.fillRect(0, 0, 8, 8);
    tg.dispose();
    // The 8x8 tile stretched to 80x80 from (300,400) must also cover (370,470).
    g.drawImage(tile, 300, 400, 80, 80, Color.WHITE, null);
    // A null filter draws the image at its natural 8x8 size from (400,500), so (404,504) falls
    // inside it.
    g.drawImage(tile, null, 400, 500);                         // no filter
    g.dispose();
    BufferedImage p = render(pdf);
    assertEquals(0x000000, p.getRGB(27, 150) & 0xffffff);      // black run, not the current red
    assertEquals(0xff0000, p.getRGB(225, 325) & 0xffffff);     // filled inside the new clip
    assertEquals(0x00ff00, p.getRGB(370, 470) & 0xffffff);     // the whole image, scaled up
    assertEquals(0x00ff00, p.getRGB(404, 504) & 0xffffff);
  }
}
