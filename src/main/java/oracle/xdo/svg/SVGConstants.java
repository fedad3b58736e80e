/*
 * Gathers the SVG style property names, element names and two xdofo-prefixed attribute names as
 * shared string constants.
 */
package oracle.xdo.svg;

/**
 * The interface defines SVG parsing prerequisites.
 *
 */
public interface SVGConstants
{
// Color Resources related consts
  public static final String TEXTDECORATION="text-decoration";

  /**
   * Values are the SVG property names exactly as spelled in style and presentation attributes,
   * including hyphens.
   */
  public static final String STROKE="stroke";
  public static final String FILL="fill";
  public static final String FILLRULE="fill-rule";
  public static final String STROKEWIDTH="stroke-width";
  public static final String STROKEDASHARRAY="stroke-dasharray";
  public static final String VISIBILITY="visibility";
  public static final String TRANSFORM="transform";

  /**
   * Three separate properties: overall opacity, fill opacity and stroke opacity.
   */
  public static final String OPACITY="opacity";
  public static final String FILLOPACITY="fill-opacity";
  public static final String STROKEOPACITY="stroke-opacity";
  public static final String STROKELINECAP = "stroke-linecap";
  public static final String STROKELINEJOIN = "stroke-linejoin";

// Font Resources related consts
  public static final String FONTWEIGHT="font-weight";
  /**
   * Font property names, spelled with hyphens as in SVG.
   */
  public static final String FONTSIZE="font-size";
  public static final String FONTFAMILY="font-family";
  public static final String FONTSTYLE="font-style";
  public static final String FONTDECORATION="font-decoration";

// SVG Elements related consts
  public static final String SVG_PATTERN="pattern";
  public static final String SVG_STYLE="style";
  public static final String SVG_USE = "use";
  public static final String SVG_DEFS = "defs";
  /**
   * Element names are case-sensitive and use SVG's camel case, as in linearGradient.
   */
  public static final String SVG_LINEARGRADIENT = "linearGradient";
  public static final String SVG_RADIALGRADIENT = "radialGradient";
  public static final String SVG_CLIPPATH = "clipPath";
  public static final String SVG_A = "a";
  public static final String SVG_FONT = "font";
  public static final String SVG_PATH = "path";

  /**
   * The value includes the xdofo prefix and colon, so it names the prefixed form of the attribute.
   */
  public static final String XDOFO_ATTR_DISPOSITION = "xdofo:disposition";
  public static final String XDOFO_ATTR_ZORDER = "xdofo:z-order";

}
