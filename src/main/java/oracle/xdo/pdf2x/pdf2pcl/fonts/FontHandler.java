package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/** Handles operations on fonts in a page. */
public class FontHandler
{
  public static int MAX_FONTID = 32767;
  private TmpOutputStream mOut;

  // The offset of this section within mOut.
  private int mFontSectionNo;
  /**
   * Receives every entry of the constructor's props.
   */
  private PDF2PCLFontProps mProps = new PDF2PCLFontProps();

  // The key is the font obj no.
  private Hashtable mFontsDefined = new Hashtable();

  /**
   * Constructor.
   * @param   out      Received the converted output.
   */
  public FontHandler(TmpOutputStream out, int fontSectionNo, Properties props)
  {
    mOut = out;
    mFontSectionNo = fontSectionNo;
    setProperties(props);
  }

  /**
   * Writes the PCL definition of the given font into the font section,
   * once per font object.
   * @param   font      The PDF font object.
   */
  public void printFontDef(PDFObject font) throws IOException
  {
    int objNo = font.getObjectNo();

    // This font has already been defined.
    if (mFontsDefined.get(Integer.valueOf(objNo)) != null)
      return;
    
    // The definition is recorded in mFontsDefined only after endInsert. A font whose conversion
    // throws is therefore not marked as defined.
    mOut.startInsert(mFontSectionNo);
    // 27 is the ESC character.
    mOut.write(27);
    // Font control on the font identifier.
    mOut.print("*c" + (MAX_FONTID - objNo) + "d2F");

    mOut.write(27);

    // Assign the font id.  Font ids are reverse numbered starting at
    // 32767 and work down.
    mOut.print("*c" + (MAX_FONTID - objNo) + "D");

    String fontType = font.get("/Subtype", true).toString();
    if (fontType.equals("/Type1"))
    {
      Type1FontHandler fontObj = new Type1FontHandler(mOut);
      fontObj.convert(font);
    }
    else
    {
      Logger.log("Unknown font type:" + fontType, 5);
      
      // When we don't know what type of font it is, replace it with
      // something brutally.
      String name = String.valueOf(font.get("/BaseFont", true));
      // A courier lookalike;
      if (name.startsWith("/Courier"))
      {
        mOut.write(27);
        mOut.print("(s0p0s0b3T");
        Logger.log("Substituting " + name + " with Courier.",
                   5);
      }
      // A Times lookalike;
      else
      {
        mOut.write(27);
        mOut.print("(s1p0s0b4101T");
        Logger.log("Substituting " + name + " with Times.",
                   5);
      }
    }

    // Font control on the current font.
    mOut.write(27);
    mOut.print("*c6F");

    mOut.endInsert();

    mFontsDefined.put(Integer.valueOf(objNo), font);
  }

  /**
   * Sets the properties to the internal variable.
   * @param props The properties passed in from outside.
   */
  private void setProperties(Properties props)
  {
    if (props == null)
      return;

    Enumeration e = props.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      String val = (String) props.get(key);
      mProps.setProperty(key, val);
    }
  }
}
