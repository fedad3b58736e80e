package oracle.xdo.template.rtf.img.dvt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.log.Logger;

/**
 * Helpers around the chart library: image size ratio, debug copies and the changes made to the SVG
 * it writes.
 */
public class DVTUtil {

  /** Prefix of the properties that name the font file of a font family: "font.Family". */
  private static final String FONT_PREFIX = "font.";

  private static final Pattern RES_MULT =
    Pattern.compile("\\bres-mult\\s*=\\s*[\"']\\s*([0-9]*\\.?[0-9]+)\\s*[\"']");
  private static final Pattern FONT_FAMILY =
    Pattern.compile("font-family\\s*(?:=\\s*[\"']|:)\\s*([^\"';>]+)");
  private static final Pattern GRADIENT_ID =
    Pattern.compile("<(?:linearGradient|radialGradient)\\b[^>]*?\\bid\\s*=\\s*\"([^\"]+)\"");

  /** Numbers the charts whose gradient ids are renamed, so that each chart gets its own ids. */
  private static final AtomicInteger sChartCount = new AtomicInteger();

  /**
   * Returns the ratio of the image size the library draws to the requested size. The library draws
   * one pixel per requested point, so the ratio is 1 for every size; the resolution multiplier of
   * the chart XML (getXdoResMult) raises it for PNG images.
   */
  public static float getActualChartingRatio(int width, int height) {
    return 1.0f;
  }

  /**
   * Returns the resolution multiplier given by a res-mult attribute of the chart XML (with or
   * without a prefix, e.g. xdo:res-mult="2"), or null when there is none.
   */
  public static Float getXdoResMult(String xml) {
    if (xml == null) {
      return null;
    }
    Matcher m = RES_MULT.matcher(xml);
    if (!m.find()) {
      return null;
    }
    return Float.valueOf(m.group(1));
  }

  /**
   * Keeps a copy of the chart XML and of the library's output in the log directory (debug mode).
   */
  public static void generateDebugLog(String xml, byte[] out, String name, String ext)
    throws IOException {
    if (xml != null) {
      Logger.logFile(new StringReader(xml), name + ".input.", ".xml").close();
    }
    Logger.logFile(new ByteArrayInputStream(out), name + ".output.", "." + ext).close();
  }

  /**
   * Attaches the font files of the font families the SVG uses, so that a viewer draws their glyphs
   * without having the fonts installed: for each family named by a property "font.Family" (value: a
   * font file path or URL), an @font-face rule goes into a style element at the start of the root
   * svg element. Without such properties the SVG is returned unchanged.
   */
  public static String attachGlyph(String svg, Properties props) {
    if (svg == null || props == null || props.isEmpty()) {
      return svg;
    }
    Set families = new LinkedHashSet();
    Matcher m = FONT_FAMILY.matcher(svg);
    while (m.find()) {
      String[] names = m.group(1).split(",");
      for (int i = 0; i < names.length; i++) {
        families.add(names[i].trim());
      }
    }
    StringBuffer faces = new StringBuffer();
    for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      if (key.startsWith(FONT_PREFIX) && families.contains(key.substring(FONT_PREFIX.length()))) {
        String file = props.getProperty(key);
        String url = (file.indexOf(":/") > 0) ? file : new File(file).toURI().toString();
        faces.append("@font-face{font-family:'").append(key.substring(FONT_PREFIX.length()))
             .append("';src:url('").append(url).append("');}");
      }
    }
    int start = DVTSVGReFormatter.indexOfSVGStart(svg);
    if (faces.length() == 0 || start < 0) {
      return svg;
    }
    int pos = svg.indexOf('>', start) + 1;
    return svg.substring(0, pos) + "<defs><style type=\"text/css\"><![CDATA[" + faces
      + "]]></style></defs>" + svg.substring(pos);
  }

  /**
   * Adds viewBox="0 0 width height" to the root svg element unless it has a viewBox, so that the
   * SVG scales to the size of the box it is placed in.
   */
  public static String addViewBox(String svg, int width, int height) {
    int start = DVTSVGReFormatter.indexOfSVGStart(svg);
    if (start < 0) {
      return svg;
    }
    int end = svg.indexOf('>', start);
    if (svg.substring(start, end).indexOf("viewBox") >= 0) {
      return svg;
    }
    return svg.substring(0, start + 4) + " viewBox=\"0 0 " + width + " " + height + "\""
      + svg.substring(start + 4);
  }

  /**
   * Renames the gradient ids of a graph SVG (and their url(#id) and href references) to ids of
   * this chart alone, so that several charts can stand in one document.
   */
  public static String changeBIGraphGradientID(String svg) {
    return changeGradientID(svg, "graph");
  }

  /**
   * As changeBIGraphGradientID, for a gauge SVG.
   */
  public static String changeBIGaugeGradientID(String svg) {
    return changeGradientID(svg, "gauge");
  }

  private static String changeGradientID(String svg, String kind) {
    Matcher m = GRADIENT_ID.matcher(svg);
    Set ids = new LinkedHashSet();
    while (m.find()) {
      ids.add(m.group(1));
    }
    if (ids.isEmpty()) {
      return svg;
    }
    String prefix = kind + sChartCount.incrementAndGet() + "_";
    for (Object o : ids) {
      String id = Pattern.quote((String)o);
      String newId = Matcher.quoteReplacement(prefix + o);
      svg = svg.replaceAll("(\\bid\\s*=\\s*\")" + id + "\"", "$1" + newId + "\"")
               .replaceAll("url\\(\\s*#" + id + "\\s*\\)", "url(#" + newId + ")")
               .replaceAll("(href\\s*=\\s*\"#)" + id + "\"", "$1" + newId + "\"");
    }
    return svg;
  }
}
