/*
 * Applies a cell's override styles, given as CSS-like property names and values, to a workbook
 * cell format. setOverrideStyle handles the fill, number format, alignment and border properties
 * itself and passes any other property to setFontStyle, which changes the font that is then set
 * back on the format. Both use color to read a colour text; color returns -2 for text it cannot
 * read, and that value leaves the colour unchanged.
 */
package oracle.xdo.template.excel.util;

import java.util.Hashtable;

import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Font;

/**
 * Applies the override styles of a cell (OverrideStyle elements, named after CSS properties) to
 * its format. Colours are "#RRGGBB" or one of a few names; an empty value changes nothing.
 */
public class StyleUtil
{
  /** the font properties; [0] gives a link its look ("underline" or "none") */
  public static String[] mFontTypes =
    { "text-decoration", "font-weight", "font-style", "color", "font-size", "font-family" };

  /**
   * Keys are lower case because color lower-cases the value before the lookup.
   */
  private static final Hashtable COLORS = new Hashtable();
  /**
   * The position of each name is the border code given to the format, so "thin" sets 1 on every
   * side.
   */
  private static final String[] BORDERS =
    { "none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair" };

  static
  {
    COLORS.put("black", Integer.valueOf(0x000000));
    COLORS.put("white", Integer.valueOf(0xFFFFFF));
    COLORS.put("red", Integer.valueOf(0xFF0000));
    COLORS.put("green", Integer.valueOf(0x008000));
    COLORS.put("lime", Integer.valueOf(0x00FF00));
    COLORS.put("blue", Integer.valueOf(0x0000FF));
    COLORS.put("yellow", Integer.valueOf(0xFFFF00));
    COLORS.put("orange", Integer.valueOf(0xFFA500));
    COLORS.put("gray", Integer.valueOf(0x808080));
    COLORS.put("silver", Integer.valueOf(0xC0C0C0));
    COLORS.put("navy", Integer.valueOf(0x000080));
    COLORS.put("purple", Integer.valueOf(0x800080));
  }

  public void setOverrideStyle(CellStyle style, String type, String value)
  {
    // A null or blank value returns at once, so the format keeps what the template had.
    if (value == null || value.trim().length() == 0)
      return;
    value = value.trim();
    // Lower-casing the type lets "Background-Color" match; the type itself must not be null.
    String t = type.toLowerCase();
    if (t.equals("background-color"))
    {
      int c = color(value);
      // With an unreadable colour, neither the fill pattern nor the colour is changed.
      if (c != -2)
      {
        style.setFillPattern(CellStyle.FILL_SOLID);
        style.setForegroundFillColor(c);
      }
    }
    else if (t.equals("number-format"))
    {
      // Changes the format string of the style's own number format, then sets that object back on
      // the style.
      style.getNumberFormat().setFormatString(value);
      style.setNumberFormat(style.getNumberFormat());
    }
    else if (t.equals("text-align"))
    {
      String[] names = { "general", "left", "center", "right", "fill", "justify" };
      // The index of the matching name is the alignment code, so "center" gives 2; an unknown
      // value matches nothing and leaves the alignment as it was.
      for (int i = 0; i < names.length; i++)
        if (names[i].equalsIgnoreCase(value))
          style.setHorizontalAlignment(i);
    }
    else if (t.equals("vertical-align"))
    {
      // The index is the vertical code here too, so "bottom" gives 2.
      String[] names = { "top", "middle", "bottom", "justify" };
      for (int i = 0; i < names.length; i++)
        if (names[i].equalsIgnoreCase(value))
          style.setVerticalAlignment(i);
    }
    else if (t.equals("border-style"))
    {
      // One match sets the same code on all four sides.
      for (int i = 0; i < BORDERS.length; i++)
      {
        if (BORDERS[i].equalsIgnoreCase(value))
        {
          style.setLeftBorderStyle(i);
          style.setRightBorderStyle(i);
          style.setTopBorderStyle(i);
          style.setBottomBorderStyle(i);
        }
      }
    }
    else if (t.equals("border-color"))
    {
      int c = color(value);
      if (c != -2)
      {
        style.setLeftBorderColor(c);
        style.setRightBorderColor(c);
        style.setTopBorderColor(c);
        style.setBottomBorderColor(c);
      }
    }
    else
    {
      // Every other property goes to the font, including ones setFontStyle only logs as unknown.
      Font f = style.getFont();
      setFontStyle(f, t, value);
      style.setFont(f);
    }
  }

  public void setFontStyle(Font font, String type, String value)
  {
    if (value == null || value.trim().length() == 0)
      return;
    value = value.trim();
    String t = type.toLowerCase();
    if (t.equals("text-decoration"))
    {
      // "none" clears both the underline and strike-through; any other value changes nothing.
      if (value.equalsIgnoreCase("underline"))
        font.setUnderlineStyle(Font.UNDERLINE_SINGLE);
      else if (value.equalsIgnoreCase("line-through"))
        font.setStrikeThrough(true);
      else if (value.equalsIgnoreCase("none"))
      {
        font.setUnderlineStyle(Font.UNDERLINE_NONE);
        font.setStrikeThrough(false);
      }
    }
    else if (t.equals("font-weight"))
      font.setBold(value.equalsIgnoreCase("bold"));
    else if (t.equals("font-style"))
      font.setItalic(value.equalsIgnoreCase("italic"));
    else if (t.equals("color"))
    {
      int c = color(value);
      if (c != -2)
        font.setColor(c);
    }
    else if (t.equals("font-size"))
    {
      try
      {
        // "12pt" gives 12.0, while a value such as "large" is logged and the size is kept.
        font.setSize(Double.parseDouble(value.replace("pt", "")));
      }
      catch (NumberFormatException e)
      {
        Logger.log(this, "Bad font size " + value, 5);
      }
    }
    else if (t.equals("font-family"))
      font.setFontNameAndFamily(value, font.getFamily(), font.getCharset());
    else
      Logger.log(this, "Unknown style " + type, 5);
  }

  /**
   * 0xRRGGBB, or -2 when the text is no colour.
   */
  private int color(String value)
  {
    // Names are tried first, so "Red" gives 0xFF0000 before the hex form is tried.
    Integer named = (Integer) COLORS.get(value.toLowerCase());
    if (named != null)
      return named.intValue();
    try
    {
      // Only "#" followed by six hex digits is read, so "#00FF00" gives 0x00FF00 while "#0F0"
      // falls through to the log.
      if (value.startsWith("#") && value.length() == 7)
        return Integer.parseInt(value.substring(1), 16);
    }
    catch (NumberFormatException e)
    {
      // not a colour
    }
    Logger.log(this, "Bad colour " + value, 5);
    // -2 cannot clash with a parsed colour, since six hex digits give 0 to 0xFFFFFF.
    return -2;
  }
}
