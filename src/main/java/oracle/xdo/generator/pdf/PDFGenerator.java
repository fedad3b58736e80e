package oracle.xdo.generator.pdf;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontFile;
import oracle.xdo.common.font.StandardFont;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.Generator;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Writes a PDF page by page. Each page's content stream is built from the drawing calls as
 * operator text; PDFBox writes the file (objects, fonts, images, cross-reference).
 */
public class PDFGenerator implements Generator
{
  protected PDDocument mDoc;
  protected String mPath;
  protected int mCoordSystem = COORDINATE_BOTTOM_LEFT;
  protected PDPage mCurPage;
  protected StringBuilder mStream;
  protected float mCurPageWidth;
  protected float mCurPageHeight;
  protected PDFResources mResources;

  private int mObjNo = 0;
  private final Map<String, COSBase> mObjects = new HashMap<String, COSBase>();
  private boolean mSectionOpen = false;

  private final Map<String, String> mGraphStates = new HashMap<String, String>();
  private final Map<FontFile, String> mFontNames = new IdentityHashMap<FontFile, String>();
  private final Map<FontFile, PDFont> mPDFonts = new IdentityHashMap<FontFile, PDFont>();

  protected Font mCurFont;
  private Font mCurPDFFont;
  private float mTextX;
  private float mTextY;
  private float mTextAngle;
  private float mTextSkew;
  private float mTextHScaling = 1f;

  public PDFGenerator()
  {
  }

  public void open(String path) throws IOException
  {
    mPath = path;
    mDoc = new PDDocument();
    mResources = new PDFResources(this);
  }

  public void setCoordinateSystem(int system)
  {
    mCoordSystem = system;
  }

  public void newPage(float width, float height)
  {
    endPage();
    mCurPage = new PDPage(new PDRectangle(width, height));
    mCurPage.setResources(mResources.getPDResources());
    mDoc.addPage(mCurPage);
    mStream = new StringBuilder(4096);
    mCurPageWidth = width;
    mCurPageHeight = height;
    mCurPDFFont = null;
    startPage();
  }

  /**
   * Called when a page starts; subclasses reset their page state here.
   */
  protected void startPage()
  {
  }

  /**
   * Called before the page content is closed; subclasses close what they left open.
   */
  protected void finishPage()
  {
  }

  private void endPage()
  {
    if (mCurPage == null)
      return;
    finishPage();
    if (mSectionOpen)
    {
      mStream.append("Q\n");
      mSectionOpen = false;
    }
    StringBuilder all = new StringBuilder(mStream.length() + 40);
    if (mCoordSystem == COORDINATE_TOP_LEFT)
      all.append("1 0 0 -1 0 ").append(f2s(mCurPageHeight)).append(" cm\n");
    all.append(mStream);
    try
    {
      mCurPage.setContents(new PDStream(mDoc,
          new ByteArrayInputStream(all.toString().getBytes(StandardCharsets.ISO_8859_1)),
          COSName.FLATE_DECODE));
    }
    catch (IOException e)
    {
      Logger.log(e);
    }
    mCurPage = null;
    mStream = null;
  }

  public void close()
  {
    if (mDoc == null)
      return;
    endPage();
    try
    {
      for (PDFont f : mPDFonts.values())
      {
        if (f.willBeSubset())
          f.subset();
      }
      mDoc.save(mPath);
    }
    catch (IOException e)
    {
      Logger.log(e);
      throw new UncheckedIOException(e);
    }
    finally
    {
      try
      {
        mDoc.close();
      }
      catch (IOException e)
      {
        Logger.log(e);
      }
      mDoc = null;
    }
  }

  /**
   * @return a new object handle
   */
  public int getNewObjNo()
  {
    return ++mObjNo;
  }

  /**
   * Keeps an object so that resources can refer to it by its ID string.
   */
  public void registerObj(PDFObject obj)
  {
    mObjects.put(obj.getIDString(), obj.getCOSObject());
  }

  COSBase getRegisteredObj(String idString)
  {
    return mObjects.get(idString);
  }

  public PDFResources getPDFResourcesObject()
  {
    return mResources;
  }

  public float getCurPageWidth()
  {
    return mCurPageWidth;
  }

  public float getCurPageHeight()
  {
    return mCurPageHeight;
  }

  /**
   * Starts a new section of the page: the previous section's graphics state ends (Q) and a new
   * one begins (q), so transforms and colours set in a section stay in it.
   * @param mode the kind of drawing that follows (0 text, 1 lines)
   */
  public void setMode(int mode)
  {
    if (mStream == null)
      return;
    if (mSectionOpen)
      mStream.append("Q\n");
    mStream.append("q\n");
    mSectionOpen = true;
    mCurPDFFont = null;
  }

  /**
   * Appends operators to the current page as they are.
   */
  public void appendStream(String s)
  {
    if (mStream != null && s != null)
    {
      mStream.append(s);
      if (!s.endsWith("\n"))
        mStream.append('\n');
    }
  }

  /**
   * Registers a graphics state with the given opacities.
   * @return the operator selecting it, e.g. "/GS1 gs\n"
   */
  public String createGraphState(float fillOpacity, float strokeOpacity)
  {
    String key = f2s(fillOpacity) + "/" + f2s(strokeOpacity);
    String name = mGraphStates.get(key);
    if (name == null)
    {
      name = "GS" + (mGraphStates.size() + 1);
      COSDictionary d = new COSDictionary();
      d.setItem(COSName.TYPE, COSName.EXT_G_STATE);
      d.setItem(COSName.CA_NS, new COSFloat(fillOpacity));
      d.setItem(COSName.CA, new COSFloat(strokeOpacity));
      mResources.addExtGState(name, d);
      mGraphStates.put(key, name);
    }
    return "/" + name + " gs\n";
  }

  public void setFont(Font font)
  {
    mCurFont = font;
  }

  /**
   * Forces the next text to select its font again.
   */
  public void resetCurPDFFont()
  {
    mCurPDFFont = null;
  }

  /**
   * Sets where the next text is drawn: its origin and its baseline angle in radians.
   */
  public void setTextPosition(float x, float y, float angle)
  {
    mTextX = x;
    mTextY = y;
    mTextAngle = angle;
  }

  /**
   * @param skew horizontal skew of the glyphs (0.3 gives a slant), 0 for upright text
   */
  public void setTextSkewing(float skew)
  {
    mTextSkew = skew;
  }

  public float getTextHScaling()
  {
    return mTextHScaling;
  }

  public void setTextHScaling(float s)
  {
    mTextHScaling = s;
  }

  /**
   * Draws a text in the current font at the text position.
   */
  public void drawText(String text)
  {
    if (mStream == null || mCurFont == null || text == null)
      return;
    String fontName = getFontResourceName(mCurFont.getBaseFont());
    if (fontName == null)
      return;
    AffineTransform m = AffineTransform.getTranslateInstance(mTextX, mTextY);
    m.rotate(mTextAngle);
    if (mCoordSystem == COORDINATE_TOP_LEFT)
      m.scale(1, -1);
    if (mTextSkew != 0f)
      m.shear(mTextSkew, 0);
    double[] mx = new double[6];
    m.getMatrix(mx);
    mStream.append("BT\n");
    if (mCurPDFFont != mCurFont)
    {
      mStream.append('/').append(fontName).append(' ').append(f2s(mCurFont.getSize())).append(" Tf\n");
      mCurPDFFont = mCurFont;
    }
    mStream.append(f2s(mTextHScaling * 100f)).append(" Tz\n");
    for (double d : mx)
      mStream.append(f2s((float) d)).append(' ');
    mStream.append("Tm\n<").append(encode(mCurFont.getBaseFont(), text)).append("> Tj\nET\n");
  }

  /**
   * Strokes a line in the current stroke colour.
   */
  public void drawLine(float x1, float y1, float x2, float y2)
  {
    if (mStream == null)
      return;
    mStream.append(f2s(x1)).append(' ').append(f2s(y1)).append(" m ")
           .append(f2s(x2)).append(' ').append(f2s(y2)).append(" l S\n");
  }

  private PDFont getPDFont(FontFile ff) throws IOException
  {
    PDFont f = mPDFonts.get(ff);
    if (f == null)
    {
      if (ff instanceof StandardFont)
        f = ((StandardFont) ff).getPDFont();
      else if (ff instanceof TrueTypeFont)
        f = PDType0Font.load(mDoc, ((TrueTypeFont) ff).getTTF(), true);
      else
        throw new IOException("unsupported font " + ff.getFontName());
      mPDFonts.put(ff, f);
    }
    return f;
  }

  private String getFontResourceName(FontFile ff)
  {
    String name = mFontNames.get(ff);
    if (name == null)
    {
      try
      {
        PDFont f = getPDFont(ff);
        name = "F" + (mFontNames.size() + 1);
        mResources.addFont(name, f.getCOSObject());
        mFontNames.put(ff, name);
      }
      catch (IOException e)
      {
        Logger.log(e);
        return null;
      }
    }
    return name;
  }

  /**
   * Encodes the text for the font as hex; characters the font cannot show become '?'.
   */
  private String encode(FontFile ff, String text)
  {
    StringBuilder hex = new StringBuilder(text.length() * 4);
    try
    {
      PDFont f = getPDFont(ff);
      for (int i = 0; i < text.length(); )
      {
        int cp = text.codePointAt(i);
        i += Character.charCount(cp);
        byte[] b;
        try
        {
          b = f.encode(new String(Character.toChars(cp)));
        }
        catch (IllegalArgumentException | IOException e)
        {
          cp = '?';
          b = f.encode("?");
        }
        if (f.willBeSubset())
          f.addToSubset(cp);
        for (byte x : b)
          hex.append(String.format("%02X", x & 0xff));
      }
    }
    catch (IOException e)
    {
      Logger.log(e);
    }
    return hex.toString();
  }

  /**
   * @return the number as PDF writes it: no exponent, at most 4 decimals
   */
  protected static String f2s(float f)
  {
    if (f == (long) f)
      return Long.toString((long) f);
    String s = String.format(Locale.ROOT, "%.4f", f);
    int e = s.length();
    while (s.charAt(e - 1) == '0')
      e--;
    if (s.charAt(e - 1) == '.')
      e--;
    s = s.substring(0, e);
    return "-0".equals(s) ? "0" : s;
  }
}
