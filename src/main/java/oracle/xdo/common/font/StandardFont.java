package oracle.xdo.common.font;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * One of the standard Type 1 faces every PDF reader has (Helvetica, Times, Courier, Symbol,
 * ZapfDingbats); the metrics come from their AFM files.
 */
public class StandardFont extends FontFile
{
  private static final java.util.Map<Standard14Fonts.FontName, StandardFont> sFonts =
    new java.util.EnumMap<>(Standard14Fonts.FontName.class);

  private final PDType1Font mFont;

  private StandardFont(Standard14Fonts.FontName name)
  {
    mFont = new PDType1Font(name);
  }

  /**
   * @param family helvetica/arial/sans..., times/serif..., courier/mono..., symbol, zapfdingbats
   * @param bold bold face
   * @param italic italic face
   * @return the standard face closest to the family
   */
  public static synchronized StandardFont getFont(String family, boolean bold, boolean italic)
  {
    String f = (family == null) ? "" : family.toLowerCase();
    Standard14Fonts.FontName name;
    if (f.contains("symbol"))
      name = Standard14Fonts.FontName.SYMBOL;
    else if (f.contains("dingbat"))
      name = Standard14Fonts.FontName.ZAPF_DINGBATS;
    else if (f.contains("courier") || f.contains("mono"))
      name = bold ? (italic ? Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE : Standard14Fonts.FontName.COURIER_BOLD)
                  : (italic ? Standard14Fonts.FontName.COURIER_OBLIQUE : Standard14Fonts.FontName.COURIER);
    else if (f.contains("times") || (f.contains("serif") && !f.contains("sans")))
      name = bold ? (italic ? Standard14Fonts.FontName.TIMES_BOLD_ITALIC : Standard14Fonts.FontName.TIMES_BOLD)
                  : (italic ? Standard14Fonts.FontName.TIMES_ITALIC : Standard14Fonts.FontName.TIMES_ROMAN);
    else
      name = bold ? (italic ? Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE : Standard14Fonts.FontName.HELVETICA_BOLD)
                  : (italic ? Standard14Fonts.FontName.HELVETICA_OBLIQUE : Standard14Fonts.FontName.HELVETICA);
    return sFonts.computeIfAbsent(name, StandardFont::new);
  }

  /**
   * @return the PDFBox font, shared by every document
   */
  public PDType1Font getPDFont()
  {
    return mFont;
  }

  public int getFontType()
  {
    return TYPE_TYPE1;
  }

  public String getFontName()
  {
    return mFont.getName();
  }

  public float getCharWidth(int codePoint)
  {
    try
    {
      return mFont.getStringWidth(new String(Character.toChars(codePoint)));
    }
    catch (Exception e)
    {
      return 0f;
    }
  }

  public float getAscent()
  {
    return mFont.getFontDescriptor().getAscent();
  }

  public float getDescent()
  {
    return Math.abs(mFont.getFontDescriptor().getDescent());
  }

  public float getUnderlinePosition()
  {
    org.apache.fontbox.afm.FontMetrics afm = Standard14Fonts.getAFM(mFont.getName());
    return (afm == null) ? -100f : afm.getUnderlinePosition();
  }
}
