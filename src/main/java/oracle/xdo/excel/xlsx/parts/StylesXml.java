package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * The style sheet "xl/styles.xml". Each distinct CellStyle (by its toString) becomes one cell
 * format; its number format, font, fill and border are each stored once. Format 0 is the default
 * CellStyle.
 */
public class StylesXml implements Part
{
  private static final String[] H_ALIGN =
    { "general", "left", "center", "right", "fill", "justify", "centerContinuous" };
  private static final String[] V_ALIGN = { "top", "center", "bottom", "justify" };
  private static final String[] BORDER =
    { "none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair", "mediumDashed",
      "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot" };

  private Hashtable mXfIndex = new Hashtable();
  private Vector mXfs = new Vector();
  private Vector mNumFmts = new Vector();
  private Vector mFonts = new Vector();
  private Vector mFills = new Vector();
  private Vector mBorders = new Vector();

  public StylesXml()
  {
    // The two first fills are required by the format: none and gray125.
    mFills.addElement("<fill><patternFill patternType=\"none\"/></fill>");
    mFills.addElement("<fill><patternFill patternType=\"gray125\"/></fill>");
    getStyleIndex(new CellStyle());
  }

  public String getEntryName()
  {
    return "xl/styles.xml";
  }

  public String getPartName()
  {
    return "/xl/styles.xml";
  }

  public String getPartNameRelative()
  {
    return "styles.xml";
  }

  public String getContentType()
  {
    return "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";
  }

  /**
   * The index of the cell format for the style; null gives the default format 0.
   */
  public int getStyleIndex(CellStyle s)
  {
    if (s == null)
      return 0;
    String key = s.toString();
    Integer idx = (Integer) mXfIndex.get(key);
    if (idx != null)
      return idx.intValue();

    int numFmtId = 0;
    if (s.getNumberFormat() != null)
      numFmtId = 164 + indexOf(mNumFmts, s.getNumberFormat());
    int fontId = indexOf(mFonts, fontXml(s));
    int fillId = 0;
    if (s.getFillPattern() == CellStyle.FILL_SOLID)
    {
      fillId = indexOf(mFills, "<fill><patternFill patternType=\"solid\">"
                               + color("fgColor", s.getForegroundFillColor())
                               + "</patternFill></fill>");
    }
    int borderId = indexOf(mBorders, borderXml(s));

    StringBuilder xf = new StringBuilder();
    xf.append("<xf numFmtId=\"" + numFmtId + "\" fontId=\"" + fontId + "\" fillId=\"" + fillId
              + "\" borderId=\"" + borderId + "\" xfId=\"0\"");
    if (numFmtId != 0) xf.append(" applyNumberFormat=\"1\"");
    if (fontId != 0) xf.append(" applyFont=\"1\"");
    if (fillId != 0) xf.append(" applyFill=\"1\"");
    if (borderId != 0) xf.append(" applyBorder=\"1\"");
    String align = alignmentXml(s);
    if (align != null)
      xf.append(" applyAlignment=\"1\">").append(align).append("</xf>");
    else
      xf.append("/>");

    idx = Integer.valueOf(mXfs.size());
    mXfs.addElement(xf.toString());
    mXfIndex.put(key, idx);
    return idx.intValue();
  }

  private static int indexOf(Vector v, String item)
  {
    int i = v.indexOf(item);
    if (i < 0)
    {
      i = v.size();
      v.addElement(item);
    }
    return i;
  }

  private static String color(String tag, int rgb)
  {
    if (rgb == CellStyle.COLOR_NOT_SET)
      return "";
    return "<" + tag + " rgb=\"FF" + String.format("%06X", rgb & 0xffffff) + "\"/>";
  }

  private static String fontXml(CellStyle s)
  {
    int st = s.getFontStyle();
    StringBuilder sb = new StringBuilder("<font>");
    if ((st & CellStyle.BOLD) != 0) sb.append("<b/>");
    if ((st & CellStyle.ITALIC) != 0) sb.append("<i/>");
    if ((st & CellStyle.STRIKE) != 0) sb.append("<strike/>");
    if ((st & CellStyle.UNDERLINE) != 0) sb.append("<u/>");
    float size = s.getFontSize();
    sb.append("<sz val=\"" + (size == (int) size ? String.valueOf((int) size) : String.valueOf(size)) + "\"/>");
    sb.append(color("color", s.getFontColor()));
    sb.append("<name val=\"" + XMLEscape.escape(s.getFontFamily()) + "\"/>");
    return sb.append("</font>").toString();
  }

  private static String borderXml(CellStyle s)
  {
    return "<border>"
           + side("left", s.getLeftBorderStyle(), s.getLeftBorderColor())
           + side("right", s.getRightBorderStyle(), s.getRightBorderColor())
           + side("top", s.getTopBorderStyle(), s.getTopBorderColor())
           + side("bottom", s.getBottomBorderStyle(), s.getBottomBorderColor())
           + "<diagonal/></border>";
  }

  private static String side(String tag, int style, int color)
  {
    if (style <= CellStyle.BORDER_NONE || style >= BORDER.length)
      return "<" + tag + "/>";
    return "<" + tag + " style=\"" + BORDER[style] + "\">" + color("color", color) + "</" + tag + ">";
  }

  private static String alignmentXml(CellStyle s)
  {
    int h = s.getHorizontalAlignment();
    int v = s.getVerticalAlignment();
    int dir = s.getTextDirection();
    if (h == CellStyle.H_ALIGN_GENERAL && v == CellStyle.V_ALIGN_BOTTOM && dir == CellStyle.DIR_CONTEXT)
      return null;
    StringBuilder sb = new StringBuilder("<alignment");
    if (h > 0 && h < H_ALIGN.length) sb.append(" horizontal=\"" + H_ALIGN[h] + "\"");
    if (v >= 0 && v < V_ALIGN.length && v != CellStyle.V_ALIGN_BOTTOM)
      sb.append(" vertical=\"" + V_ALIGN[v] + "\"");
    if (dir > 0 && dir <= 2) sb.append(" readingOrder=\"" + dir + "\"");
    return sb.append("/>").toString();
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    out.putNextEntry(new ZipEntry(getEntryName()));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
    if (mNumFmts.size() > 0)
    {
      out.println("<numFmts count=\"" + mNumFmts.size() + "\">");
      for (int i = 0; i < mNumFmts.size(); i++)
        out.println("<numFmt numFmtId=\"" + (164 + i) + "\" formatCode=\""
                    + XMLEscape.escape((String) mNumFmts.elementAt(i)) + "\"/>");
      out.println("</numFmts>");
    }
    list(out, "fonts", mFonts);
    list(out, "fills", mFills);
    list(out, "borders", mBorders);
    out.println("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
    list(out, "cellXfs", mXfs);
    out.println("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
    out.println("</styleSheet>");
    out.closeEntry();
  }

  private static void list(ZIPWriter out, String tag, Vector items) throws IOException
  {
    out.println("<" + tag + " count=\"" + items.size() + "\">");
    for (int i = 0; i < items.size(); i++)
      out.println((String) items.elementAt(i));
    out.println("</" + tag + ">");
  }
}
