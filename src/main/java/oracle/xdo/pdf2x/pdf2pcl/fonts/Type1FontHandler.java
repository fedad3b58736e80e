/*
 * Turns a PDF Type1 font dictionary into a PCL font selection written to the caller's output
 * stream. convert reads /BaseFont, /Encoding and /FontDescriptor. It maps each of fourteen base
 * font names to a PCL typeface number with bold, italic and pitch flags, picks a symbol set, then
 * prints two escape sequences. Fonts with an embedded /FontFile or /FontFile3, and names not in
 * the list, both come out as Courier.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.io.IOException;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/**
 * Handles Type1 PCL font related conversion in a page.
 */
public class Type1FontHandler
{
  private final static String ENCODING = "us-ascii";

  // PCL typeface numbers.
  private final static String LINEPRINTER = "0";
  /**
   * These values are printed as they are, just before the closing T of the selection command.
   */
  private final static String COURIER = "3";
  private final static String HELVETICA = "4";
  private final static String GOTHIC = "6";
  private final static String SCRIPT = "7";
  private final static String PRESTIGE = "8";
  private final static String SCALABLE_COURIER = "4099";
  private final static String CG_TIMES = "4101";
  private final static String UNIVERSE = "4141";
  private final static String ARIAL = "16602";
  private final static String SYMBOL = "16686";
  /**
   * ZapfDingbats reuses the UNIVERSE number, and convert pairs it with symbol set 14L.
   */
  private final static String ZAPFDINGBATS = UNIVERSE;

  /**
   * An unmatched font name ends up as Courier with symbol set 19U.
   */
  private final static String DEFAULTTYPEFACE = COURIER;
  private final static String DEFAULTSYMSET = "19U";
  private final static double DEFAULTFONTSIZE = 12.0;
  
  /**
   * The stream is supplied by the caller; convert only appends to it.
   */
  private TmpOutputStream mTmpOut;
  private byte[] mCommand;

  /**
   * Constructor.
   * @param   out      Received the converted output.
   */
  public Type1FontHandler(TmpOutputStream out)
  {
    mTmpOut = out;
  }

  /** Writes the PCL font selection command for a Type1 font. */
  public void convert(PDFObject font) throws IOException
  {
    PDFObject fontDesc = font.get("/FontDescriptor", true);

    PDFName baseFont = (PDFName) font.get("/BaseFont", true);
    // A missing /BaseFont leaves fontName null. No branch below matches null, so it takes the
    // default Courier path.
    String fontName = (baseFont != null? baseFont.toString() : null);

    PDFObject encoding = font.get("/Encoding", true);
    // Only a name-valued /Encoding is kept. A dictionary encoding gives null and is logged as
    // unsupported further down.
    String encodingName = ((encoding instanceof PDFName) && (encoding != null)?
                           encoding.toString() : null);

    String typeface;
    String symSet = null;

    // Embedded fonts are not supported; fall back to Courier.
    if (fontDesc != null)
    {
      // Only /FontFile and /FontFile3 are checked here.
      boolean hasEmbeddedFont =
        (fontDesc.get("/FontFile3", true) != null) ||
        (fontDesc.get("/FontFile", true) != null);

      if (hasEmbeddedFont)
      {
        Logger.log("Embedded Type1 font is not supported: Basefont = " +
                   fontName, 5);

        // Forcing both values sends the font through the /Courier branch and the WinAnsi symbol
        // set below.
        fontName = "/Courier";
        encodingName = "/WinAnsiEncoding";
      }
    }

    // The flags start as upright, medium and proportional; each branch below sets only what
    // differs.
    boolean fixedPitch = false;
    boolean bold = false;
    boolean italic = false;

    if ("/Courier".equals(fontName))
    {
      typeface = COURIER;
      fixedPitch = true;
    }
    else if ("/Courier-Bold".equals(fontName))
    {
      typeface = COURIER;
      bold = true;
      fixedPitch = true;
    }
    else if ("/Courier-BoldOblique".equals(fontName))
    {
      typeface = COURIER;
      bold = true;
      italic = true;
      fixedPitch = true;
    }
    else if ("/Courier-Oblique".equals(fontName))
    {
      typeface = COURIER;
      italic = true;
      fixedPitch = true;
    }
    else if ("/Helvetica".equals(fontName))
    {
      typeface = HELVETICA;
    }
    else if ("/Helvetica-Bold".equals(fontName))
    {
      typeface = HELVETICA;
      bold = true;
    }
    else if ("/Helvetica-BoldOblique".equals(fontName))
    {
      typeface = HELVETICA;
      italic = true;
      bold = true;
    }
    else if ("/Helvetica-Oblique".equals(fontName))
    {
      typeface = HELVETICA;
      italic = true;
    }
    else if ("/Times-Roman".equals(fontName))
    {
      typeface = CG_TIMES;
    }
    else if ("/Times-Bold".equals(fontName))
    {
      typeface = CG_TIMES;
      bold = true;
    }
    else if ("/Times-BoldItalic".equals(fontName))
    {
      typeface = CG_TIMES;
      bold = true;
      italic = true;
    }
    else if ("/Times-Italic".equals(fontName))
    {
      typeface = CG_TIMES;
      italic = true;
    }
    else if ("/Symbol".equals(fontName))
    {
      typeface = SYMBOL;
      symSet = "19M";
    }
    else if ("/ZapfDingbats".equals(fontName))
    {
      typeface = ZAPFDINGBATS;
      symSet = "14L";
    }
    else
    {
      Logger.log("Typeface for " + fontName + " not found.  Using default font.  Font obj=" + font.getObjectNo() + " " + 0, 1);
      typeface = DEFAULTTYPEFACE;
      fixedPitch = true;
    }

    // Every path through this block assigns 19U. A non-WinAnsi encoding differs only by the log
    // entry.
    if (symSet == null) // not Symbol or ZapfDingbats
    {
      // Map the PDF encoding to a PCL symbol set.
      if ("/WinAnsiEncoding".equals(encodingName))
      {
        symSet = DEFAULTSYMSET;
      }
      else
      {
        Logger.log("Unsupported encoding: font=" + fontName +
                   ",encoding=" + encodingName, 5);
        symSet = DEFAULTSYMSET;
      }
    }

    // ESC(symSet ESC(s[spacing]p[pitch/height][style]s[weight]b[typeface]T
    // 27 is the ESC character.
    mTmpOut.write(27);
    // The symbol set is sent as its own command before the font characteristics, for example
    // ESC(19U.
    mTmpOut.print("(" + symSet); // select symset first

    mTmpOut.write(27);

    if (fixedPitch)
    {
      // Fixed spacing is 0p, followed by the pitch in characters per inch.
      mTmpOut.print("(s0p");
      // Pitch in characters per inch, rounded up to two decimals.
      double pitch = 10.0;
      // With this constant the product is exactly 1000. Math.ceil keeps it at 1000,
      // and the command reads 10.0h.
      mTmpOut.print(Double.toString(Math.ceil(pitch * 100.0) / 100.0) + "h");
    }
    else // is proportional spacing
    {
      // Proportional fonts are selected by a fixed 12-point height instead of a pitch.
      mTmpOut.print("(s1p");
      mTmpOut.print("12.0v");
    }

    if (italic)
    {
      mTmpOut.print("1s");
    }
    else
    {
      mTmpOut.print("0s");
    }

    if (bold)
    {
      mTmpOut.print("3b");
    }
    else
    {
      mTmpOut.print("0b");
    }

    // Tracing /Helvetica-Bold with /WinAnsiEncoding gives ESC(19U then ESC(s1p12.0v0s3b4T.
    // /Courier-Oblique gives ESC(19U then ESC(s0p10.0h1s0b3T.
    mTmpOut.print(typeface + "T");
  }
}
