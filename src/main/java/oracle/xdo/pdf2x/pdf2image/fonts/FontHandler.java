package oracle.xdo.pdf2x.pdf2image.fonts;

import java.awt.Font;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/**
 * Gives the Java font of each PDF font of a document, converted once per font object.
 */
public class FontHandler
{
  /** Used when a font cannot be converted. */
  private static final Font DEFAULT_FONT = new Font("Serif", Font.PLAIN, 1);

  private String mTempDir;

  // The key is the font obj no.
  private Hashtable mFonts = new Hashtable();

  public FontHandler(Properties props)
  {
    mTempDir = props.getProperty("system-temp-dir", System.getProperty("java.io.tmpdir"));
  }

  /**
   * Returns the Java font of the font dictionary: embedded fonts converted, others replaced by a
   * system font; a default font when neither works.
   */
  public Font getFont(PDFObject font) throws IOException
  {
    Integer key = Integer.valueOf(font.getObjectNo());
    Font awtFont = font.getObjectNo() > 0 ? (Font)mFonts.get(key) : null;
    if (awtFont != null)
      return awtFont;

    PDFObject subtype = font.get("/Subtype", true);
    String type = subtype == null ? "" : subtype.toString();
    try
    {
      if (type.equals("/Type1") || type.equals("/MMType1"))
      {
        awtFont = new Type1FontConverter().convert(font, mTempDir);
      }
      else if (type.equals("/TrueType"))
      {
        awtFont = new TrueTypeFontConverter().convert(font, mTempDir);
      }
      else if (type.equals("/Type0"))
      {
        PDFArray descendants = (PDFArray)font.get("/DescendantFonts", true);
        awtFont = new CIDFontConverter().convert(descendants.elemetAt(0, true), mTempDir);
      }
      else
      {
        Logger.log("Font type not converted: " + type, 5);
      }
    }
    catch (Exception e)
    {
      Logger.log(e, 5);
    }
    if (awtFont == null)
      awtFont = DEFAULT_FONT;
    if (font.getObjectNo() > 0)
      mFonts.put(key, awtFont);
    return awtFont;
  }
}
