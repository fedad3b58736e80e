/*
 * Tests the DVT chart renderers and the SVG string helpers. DVTAbstract.create picks a renderer by
 * name. draw returns SVG text for image/svg+xml, the unchanged input for image/dvt+xml, or base64
 * PNG data whose pixel size depends on the resolution multiplier and the output format.
 * DVTSVGReFormatter and DVTUtil are tested on a small hand-written SVG.
 */
package oracle.xdo.template.rtf.img.dvt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class DVTChartTest
{
  private static final String XML = "<Graph><Title text=\"Sales\"/></Graph>";

  /**
   * Decodes the base64 text that draw returns for PNG into an image so that its pixel size can be
   * checked.
   */
  private static BufferedImage png(String base64) throws Exception
  {
    return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
  }

  @Test
  void drawsSvgWithoutDoctypeWithViewBoxAndOwnGradientIds() throws Exception
  {
    String svg = DVTAbstract.create("graph").draw(XML, 400, 300, false, "image/svg+xml", "pdf",
                                                  null, Locale.US);
    assertFalse(svg.contains("<!DOCTYPE"));
    assertTrue(svg.contains("<svg viewBox=\"0 0 400 300\""));
    assertFalse(svg.contains("id=\"bg\""));
    // Extracts the generated gradient id, which is graph followed by digits and _bg; the fill must
    // refer to that id, and no bare bg id may remain.
    String id = svg.replaceAll("(?s).*<linearGradient id=\"(graph[0-9]+_bg)\".*", "$1");
    assertTrue(svg.contains("url(#" + id + ")"), svg);
    assertTrue(svg.contains(">Sales</text>"));
  }

  @Test
  void passesDvtContentThroughAndKnowsOnlyGraphAndGauge() throws Exception
  {
    // With the image/dvt+xml type the chart XML is returned unchanged, even with null properties
    // and a null locale.
    assertEquals(XML, DVTAbstract.create("gauge").draw(XML, 10, 10, false, "image/dvt+xml", "pdf",
                                                       null, null));
    // Only graph and gauge are known names; any other name yields null.
    assertNull(DVTAbstract.create("pie"));
  }

  @Test
  void scalesPngByResolutionMultiplierAndForHtml() throws Exception
  {
    // xdo:res-mult 2 doubles the requested 200 by 100 to 400 by 200 pixels.
    BufferedImage img = png(DVTAbstract.create("graph").draw(
      "<Graph xmlns:xdo=\"x\" xdo:res-mult=\"2\"/>", 200, 100, false, "image/png", "pdf", null,
      Locale.US));
    assertEquals(400, img.getWidth());
    assertEquals(200, img.getHeight());
    // For html output the size grows by 4/3: 400 becomes 533 (533.33 truncated) and 300 becomes
    // 400.
    img = png(DVTAbstract.create("gauge").draw(XML, 400, 300, false, "image/png", "html", null,
                                               Locale.US));
    assertEquals(533, img.getWidth());
    assertEquals(400, img.getHeight());
  }

  @Test
  void reformatsSvgText()
  {
    String svg = "<?xml version=\"1.0\"?>\n<!DOCTYPE svg [<!ENTITY e \"x\">]>\n"
      + "<svg width=\"5\" viewBox=\"0 0 5 5\"><script>a()</script><text font-family=\"Dialog\">t"
      + "</text></svg>";
    // The DOCTYPE, internal subset included, is removed, so the first 26 characters are the
    // declaration, a newline and the opening of svg.
    String noDoctype = DVTSVGReFormatter.removeTag_DOCTYPE(svg);
    assertEquals("<?xml version=\"1.0\"?>\n<svg", noDoctype.substring(0, 26));
    // An SVG that already has a viewBox is returned unchanged.
    assertEquals(noDoctype, DVTUtil.addViewBox(noDoctype, 9, 9));
    // removeTag_SVG drops the svg wrapper and removeTag_SCRIPT drops the script element, leaving
    // only the text element.
    assertEquals("<text font-family=\"Dialog\">t</text>",
                 DVTSVGReFormatter.removeTag_SCRIPT(DVTSVGReFormatter.removeTag_SVG(svg)));
    Properties props = new Properties();
    props.setProperty("font.Dialog", "/fonts/d.ttf");
    props.setProperty("font.Other", "/fonts/o.ttf");
    // Each font.<family> property whose family appears in the SVG becomes an @font-face rule
    // inside a defs style block after the svg start tag, with the path turned into a file URL.
    String glyphs = DVTUtil.attachGlyph(noDoctype, props);
    assertTrue(glyphs.contains("viewBox=\"0 0 5 5\"><defs><style type=\"text/css\"><![CDATA["
                               + "@font-face{font-family:'Dialog';src:url('file:/fonts/d.ttf');}]]>"));
    // Other is used by no text, so it gets no rule; with no properties at all the SVG is returned
    // unchanged.
    assertFalse(glyphs.contains("Other"));
    assertEquals(noDoctype, DVTUtil.attachGlyph(noDoctype, new Properties()));
  }
}
