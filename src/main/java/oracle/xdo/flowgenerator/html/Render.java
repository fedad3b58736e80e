/*
 * Base of the HTML renderers. It holds the output writer, settings, locale and CSS, which
 * subclasses set in their constructors. It also provides helpers that build inline CSS text:
 * numbers through `f2s`, colours as hex, borders and vertical alignment. Callers collect
 * declarations in a `StringBuffer` and wrap them into a tag's attribute with `styleString`.
 */
package oracle.xdo.flowgenerator.html;

import java.util.Locale;

import oracle.xdo.flowgenerator.BorderType;
import oracle.xdo.flowgenerator.FlowGenBorder;
import oracle.xdo.flowgenerator.VerticalAlign;
import oracle.xdo.flowgenerator.common.TmpWriter;
import oracle.xdo.generator.util.XMLEscape;

/**
 * Base of the HTML renderers: the output, the settings and CSS text helpers.
 */
public abstract class Render
{
  protected TmpWriter mOut;
  protected HTMLGenProps mProps;
  protected String mLocale;
  protected CSS mCSS;

  /**
   * Points the renderer at another output.
   */
  public void setOut(TmpWriter out)
  {
    mOut = out;
  }

  protected void print(String s)
  {
    mOut.print(s);
  }

  protected void println(String s)
  {
    mOut.print(s);
    // The line end is always "\n", whatever the platform.
    mOut.print("\n");
  }

  /**
   * @return the number without exponent and with at most 2 decimals: 12, 12.5
   */
  protected String f2s(float f)
  {
    // Whole values take the short path: 12.0 gives "12". Otherwise the number is formatted with
    // Locale.ROOT so the separator is a dot in every default locale. Trailing zeros and a bare dot
    // are then stripped: 12.5 gives "12.50" then "12.5", and 12.999 gives "13.00" then "13".
    if (f == (long) f)
      return Long.toString((long) f);
    String s = String.format(Locale.ROOT, "%.2f", f);
    s = s.replaceAll("0+$", "");
    return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * @return " style=\"...\"" or "" when there is no style
   */
  protected String styleString(StringBuffer style)
  {
    return (style == null || style.length() == 0) ? "" : " style=\"" + style + "\"";
  }

  /**
   * @return the colour as #rrggbb
   */
  protected static String color(int rgb)
  {
    // The mask drops the alpha byte and %06x pads with zeros: 0xff336699 gives "#336699" and 0xff
    // gives "#0000ff".
    return String.format("#%06x", rgb & 0xffffff);
  }

  /**
   * @return text with the HTML special characters escaped
   */
  protected static String escape(String s)
  {
    return XMLEscape.escape(s);
  }

  private static String borderStyle(int type)
  {
    // The dashed variants collapse to "dashed", double and triple to "double", and every type not
    // listed to "solid".
    switch (type)
    {
      case BorderType.BORDER_NONE:   return "none";
      case BorderType.BORDER_HIDDEN: return "hidden";
      case BorderType.BORDER_DOTTED: return "dotted";
      case BorderType.BORDER_DASHED:
      case BorderType.BORDER_SMALLDASH:
      case BorderType.BORDER_DASHDOT:
      case BorderType.BORDER_DASHDOT2: return "dashed";
      case BorderType.BORDER_DOUBLE:
      case BorderType.BORDER_TRIPPLE: return "double";
      case BorderType.BORDER_GROOVE: return "groove";
      case BorderType.BORDER_RIDGE:  return "ridge";
      case BorderType.BORDER_INSET:  return "inset";
      case BorderType.BORDER_OUTSET: return "outset";
      default: return "solid";
    }
  }

  /**
   * Appends one side's border: "border-top:1pt solid #000000;".
   */
  protected void renderBorderSide(String side, int type, float width, int color, StringBuffer style)
  {
    // Only BORDER_NONE is skipped; BORDER_HIDDEN is written as "hidden". For example, top,
    // BORDER_DOTTED, 0.5 and 0xff0000 give "border-top:0.5pt dotted #ff0000;".
    if (type == BorderType.BORDER_NONE)
      return;
    style.append("border-").append(side).append(':').append(f2s(width)).append("pt ")
         .append(borderStyle(type)).append(' ').append(color(color)).append(';');
  }

  /**
   * Appends the border's four sides; nothing for null or an unset border.
   */
  protected void renderBorder(FlowGenBorder b, StringBuffer style)
  {
    if (b == null || !b.hasValue())
      return;
    renderBorderSide("top", b.getTopBorderType(), b.getTopBorderWidth(), b.getTopBorderColor(), style);
    renderBorderSide("bottom", b.getBottomBorderType(), b.getBottomBorderWidth(), b.getBottomBorderColor(), style);
    // The start side maps to left and the end side to right.
    renderBorderSide("left", b.getStartBorderType(), b.getStartBorderWidth(), b.getStartBorderColor(), style);
    renderBorderSide("right", b.getEndBorderType(), b.getEndBorderWidth(), b.getEndBorderColor(), style);
  }

  /**
   * Appends "vertical-align:...;"; nothing for null or the baseline.
   */
  protected void renderVerticalAlign(VerticalAlign va, StringBuffer style)
  {
    if (va == null)
      return;
    // Types not listed, such as the baseline, add nothing. OFFSET writes its value as a length, so
    // an offset of 3 gives "vertical-align:3pt;".
    switch (va.getType())
    {
      case VerticalAlign.SUPER:  style.append("vertical-align:super;"); break;
      case VerticalAlign.SUB:    style.append("vertical-align:sub;"); break;
      case VerticalAlign.TOP:    style.append("vertical-align:top;"); break;
      case VerticalAlign.MIDDLE: style.append("vertical-align:middle;"); break;
      case VerticalAlign.BOTTOM: style.append("vertical-align:bottom;"); break;
      case VerticalAlign.OFFSET: style.append("vertical-align:").append(f2s(va.getOffset())).append("pt;"); break;
      default:
    }
  }
}
