/*
 * Writes a fixed theme part into the zip output. It has a colour scheme taken from the COLORS
 * table, a font scheme with Cambria for headings and Calibri for body text, and a format scheme
 * built from repeated fill, line and effect snippets. Nothing varies between calls, so every
 * workbook gets the same theme. The path methods give the locations that the workbook
 * relationships and the content types refer to.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * The theme part "xl/theme/theme1.xml": a fixed theme with a colour scheme of twelve colours, a
 * font scheme and a format scheme of three fill, line, effect and background styles each.
 */
public class Theme1Xml implements Part
{
  /**
   * Each pair holds a scheme slot name and its inner colour element. outputTo wraps each inner
   * element in an element named after the slot, so the order here is the order written.
   */
  private static final String[][] COLORS =
    { { "dk1", "<a:sysClr val=\"windowText\" lastClr=\"000000\"/>" },
      { "lt1", "<a:sysClr val=\"window\" lastClr=\"FFFFFF\"/>" },
      { "dk2", "<a:srgbClr val=\"1F497D\"/>" }, { "lt2", "<a:srgbClr val=\"EEECE1\"/>" },
      { "accent1", "<a:srgbClr val=\"4F81BD\"/>" }, { "accent2", "<a:srgbClr val=\"C0504D\"/>" },
      { "accent3", "<a:srgbClr val=\"9BBB59\"/>" }, { "accent4", "<a:srgbClr val=\"8064A2\"/>" },
      { "accent5", "<a:srgbClr val=\"4BACC6\"/>" }, { "accent6", "<a:srgbClr val=\"F79646\"/>" },
      { "hlink", "<a:srgbClr val=\"0000FF\"/>" }, { "folHlink", "<a:srgbClr val=\"800080\"/>" } };

  public String getEntryName()
  {
    return "xl/theme/theme1.xml";
  }

  public String getPartName()
  {
    return "/xl/theme/theme1.xml";
  }

  public String getPartNameRelative()
  {
    return "theme/theme1.xml";
  }

  public String getContentType()
  {
    return "application/vnd.openxmlformats-officedocument.theme+xml";
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    out.putNextEntry(new ZipEntry(getEntryName()));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" name=\"Theme\">");
    out.println("<a:themeElements>");
    out.println("<a:clrScheme name=\"Theme\">");
    // Each slot becomes one element, for example accent1 wrapping its srgbClr element.
    for (int i = 0; i < COLORS.length; i++)
      out.println("<a:" + COLORS[i][0] + ">" + COLORS[i][1] + "</a:" + COLORS[i][0] + ">");
    out.println("</a:clrScheme>");
    out.println("<a:fontScheme name=\"Theme\">");
    out.println("<a:majorFont><a:latin typeface=\"Cambria\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:majorFont>");
    out.println("<a:minorFont><a:latin typeface=\"Calibri\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:minorFont>");
    out.println("</a:fontScheme>");
    out.println("<a:fmtScheme name=\"Theme\">");
    // One solid fill in the placeholder colour serves as all three fill styles and all three
    // background fill styles.
    String fill = "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>";
    out.println("<a:fillStyleLst>" + fill + fill + fill + "</a:fillStyleLst>");
    // The three line styles differ only in the width passed to line.
    out.println("<a:lnStyleLst>" + line(9525) + line(25400) + line(38100) + "</a:lnStyleLst>");
    // Empty effect lists fill the three effect style entries without adding any visible effect.
    String effect = "<a:effectStyle><a:effectLst/></a:effectStyle>";
    out.println("<a:effectStyleLst>" + effect + effect + effect + "</a:effectStyleLst>");
    out.println("<a:bgFillStyleLst>" + fill + fill + fill + "</a:bgFillStyleLst>");
    out.println("</a:fmtScheme>");
    out.println("</a:themeElements>");
    out.println("<a:objectDefaults/><a:extraClrSchemeLst/>");
    out.println("</a:theme>");
    out.closeEntry();
  }

  /**
   * Builds one line style with a flat cap, a single compound line, centre alignment, a solid dash
   * and a placeholder-colour fill, so that only the width changes between calls.
   */
  private static String line(int width)
  {
    return "<a:ln w=\"" + width + "\" cap=\"flat\" cmpd=\"sng\" algn=\"ctr\"><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill><a:prstDash val=\"solid\"/></a:ln>";
  }
}
