package oracle.xdo.generator.graphics2d.gen.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.Image;
import oracle.xdo.generator.pdf.PDFGenerator;
import oracle.xdo.generator.pseudo.FlowImage;

import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * The PDF generator behind XDOGraphics2D: paths, clips, transforms, stroke and colour state,
 * transparency and images. The drawing state is kept as asked for and written into the page
 * only when something is painted, so that q/Q nesting never leaves the page in another state
 * than the one the caller set.
 */
public class G2DPDFGenerator extends PDFGenerator
{
  /** Graphics state as written into the page. */
  private static class State implements Cloneable
  {
    float mLineWidth = 1f;
    int mLineJoin = 0;
    float mMiterLimit = 10f;
    int mLineCap = 0;
    String mDash = "[] 0";
    String mColor = null;
    float mAlpha = 1f;

    State copy()
    {
      try
      {
        return (State) clone();
      }
      catch (CloneNotSupportedException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }

  private State mWanted = new State();
  private State mWritten = new State();
  private final Deque<State> mSaved = new ArrayDeque<State>();
  private final Deque<Character> mOpen = new ArrayDeque<Character>();

  private final StringBuilder mPath = new StringBuilder();
  private float mCurX;
  private float mCurY;

  private byte[] mMask;
  private int mMaskW;
  private int mMaskH;

  private final Map<String, TrueTypeFont> mTrueTypeFonts = new HashMap<String, TrueTypeFont>();
  private final Map<Image, String> mImageNames = new IdentityHashMap<Image, String>();
  private final Map<Image, BufferedImage> mImages = new IdentityHashMap<Image, BufferedImage>();
  private int mImageCount = 0;

  public G2DPDFGenerator()
  {
  }

  protected void startPage()
  {
    mWanted = mWanted.copy();
    mWritten = new State();
    mWritten.mLineWidth = -1f;  // unknown: write everything on first use
    mWritten.mMiterLimit = -1f;
    mWritten.mLineCap = -1;
    mWritten.mLineJoin = -1;
    mWritten.mDash = null;
    mSaved.clear();
    mOpen.clear();
    mPath.setLength(0);
  }

  protected void finishPage()
  {
    while (!mOpen.isEmpty())
      restore();
  }

  private void save(char kind)
  {
    mStream.append("q\n");
    mSaved.push(mWritten.copy());
    mOpen.push(kind);
  }

  private void restore()
  {
    mStream.append("Q\n");
    mWritten = mSaved.pop();
    mOpen.pop();
    resetCurPDFFont();
  }

  private boolean onPage()
  {
    return mStream != null;
  }

  // ---------------------------------------------------------------- state

  public void setLineWidth(float w)
  {
    mWanted.mLineWidth = w;
  }

  /**
   * @param join 0 miter, 1 round, 2 bevel
   */
  public void setLineJoin(int join)
  {
    mWanted.mLineJoin = join;
  }

  /**
   * @param limit miter limit; PDF takes no value below 1
   */
  public void setMiterLimit(float limit)
  {
    mWanted.mMiterLimit = Math.max(1f, limit);
  }

  /**
   * @param cap 0 butt, 1 round, 2 square
   */
  public void setLineCap(int cap)
  {
    mWanted.mLineCap = cap;
  }

  /**
   * @param dash dash lengths, null for a solid line
   * @param phase dash phase
   */
  public void setDashPattern(float[] dash, float phase)
  {
    StringBuilder sb = new StringBuilder("[");
    if (dash != null)
    {
      for (int i = 0; i < dash.length; i++)
        sb.append(i == 0 ? "" : " ").append(f2s(dash[i]));
    }
    sb.append("] ").append(dash == null ? "0" : f2s(phase));
    mWanted.mDash = sb.toString();
  }

  /**
   * Sets the fill and stroke colour, components 0..255.
   */
  public void setColor(int r, int g, int b)
  {
    String c = f2s(r / 255f) + " " + f2s(g / 255f) + " " + f2s(b / 255f);
    mWanted.mColor = c;
  }

  /**
   * @param alpha opacity 0..255
   */
  public void setAlpha(int alpha)
  {
    setAlpha(alpha / 255f);
  }

  /**
   * @param alpha opacity 0..1
   */
  public void setAlpha(float alpha)
  {
    mWanted.mAlpha = Math.max(0f, Math.min(1f, alpha));
  }

  /**
   * Sets a mask for the next image: one byte of opacity per pixel, row by row.
   * @param mask the mask, null to clear it
   */
  public void setAlpha(byte[] mask, int w, int h)
  {
    mMask = mask;
    mMaskW = w;
    mMaskH = h;
  }

  private void writeState(boolean stroke)
  {
    State w = mWanted;
    State o = mWritten;
    if (w.mColor != null && !w.mColor.equals(o.mColor))
    {
      mStream.append(w.mColor).append(" rg ").append(w.mColor).append(" RG\n");
      o.mColor = w.mColor;
    }
    if (w.mAlpha != o.mAlpha)
    {
      mStream.append(createGraphState(w.mAlpha, w.mAlpha));
      o.mAlpha = w.mAlpha;
    }
    if (!stroke)
      return;
    if (w.mLineWidth != o.mLineWidth)
    {
      mStream.append(f2s(w.mLineWidth)).append(" w\n");
      o.mLineWidth = w.mLineWidth;
    }
    if (w.mLineJoin != o.mLineJoin)
    {
      mStream.append(w.mLineJoin).append(" j\n");
      o.mLineJoin = w.mLineJoin;
    }
    if (w.mMiterLimit != o.mMiterLimit)
    {
      mStream.append(f2s(w.mMiterLimit)).append(" M\n");
      o.mMiterLimit = w.mMiterLimit;
    }
    if (w.mLineCap != o.mLineCap)
    {
      mStream.append(w.mLineCap).append(" J\n");
      o.mLineCap = w.mLineCap;
    }
    if (!w.mDash.equals(o.mDash))
    {
      mStream.append(w.mDash).append(" d\n");
      o.mDash = w.mDash;
    }
  }

  // ---------------------------------------------------------------- graphics state stack

  public void pushGraphicsStatus()
  {
    if (onPage())
      save('p');
  }

  public void popGraphicsStatus()
  {
    if (onPage() && !mOpen.isEmpty())
      restore();
  }

  /**
   * Concatenates a matrix (a b c d e f) inside a new graphics state.
   */
  public void startTransform(double[] m)
  {
    if (!onPage())
      return;
    save('t');
    for (int i = 0; i < 6; i++)
      mStream.append(f2s((float) m[i])).append(' ');
    mStream.append("cm\n");
  }

  public void endTransform()
  {
    popGraphicsStatus();
  }

  /**
   * Clips to a rectangle inside a new graphics state.
   */
  public void startClip(float x, float y, float w, float h)
  {
    if (!onPage())
      return;
    save('c');
    mStream.append(f2s(x)).append(' ').append(f2s(y)).append(' ').append(f2s(w)).append(' ')
           .append(f2s(h)).append(" re W n\n");
  }

  /**
   * Ends the innermost clip; ignored when no clip is open.
   */
  public void endClip()
  {
    if (onPage() && mOpen.contains('c'))
      restore();
  }

  // ---------------------------------------------------------------- paths

  public void moveTo(float[] c, int off)
  {
    mCurX = c[off];
    mCurY = c[off + 1];
    mPath.append(f2s(mCurX)).append(' ').append(f2s(mCurY)).append(" m\n");
  }

  public void lineTo(float[] c, int off)
  {
    if (mPath.length() == 0)
    {
      moveTo(c, off);
      return;
    }
    mCurX = c[off];
    mCurY = c[off + 1];
    mPath.append(f2s(mCurX)).append(' ').append(f2s(mCurY)).append(" l\n");
  }

  /**
   * Quadratic curve (control point, end point), written as the equal cubic.
   */
  public void quadTo(float[] c, int off)
  {
    float qx = c[off];
    float qy = c[off + 1];
    float x = c[off + 2];
    float y = c[off + 3];
    float[] cubic = {
      mCurX + 2f / 3f * (qx - mCurX), mCurY + 2f / 3f * (qy - mCurY),
      x + 2f / 3f * (qx - x), y + 2f / 3f * (qy - y),
      x, y };
    cubicTo(cubic, 0);
  }

  public void cubicTo(float[] c, int off)
  {
    for (int i = 0; i < 6; i++)
      mPath.append(f2s(c[off + i])).append(' ');
    mPath.append("c\n");
    mCurX = c[off + 4];
    mCurY = c[off + 5];
  }

  /**
   * Strokes the pending path; nothing happens when no path is pending.
   * @param close close the path first
   */
  public void endDrawPath(boolean close)
  {
    if (mPath.length() == 0)
      return;
    if (onPage())
    {
      writeState(true);
      mStream.append(mPath).append(close ? "h S\n" : "S\n");
    }
    mPath.setLength(0);
  }

  /**
   * Fills the pending path.
   * @param windingRule 1 non-zero, 0 even-odd
   */
  public void endFillPath(int windingRule)
  {
    if (mPath.length() == 0)
      return;
    if (onPage())
    {
      writeState(false);
      mStream.append(mPath).append(windingRule == 1 ? "f\n" : "f*\n");
    }
    mPath.setLength(0);
  }

  /**
   * Clips to the pending path. The clip lasts until the graphics state pushed before the path
   * (pushGraphicsStatus) is popped or ended by endClip.
   * @param windingRule 1 non-zero, 0 even-odd
   */
  public void endClipPath(int windingRule)
  {
    if (onPage())
    {
      if (!mOpen.isEmpty() && mOpen.peek() == 'p')
      {
        mOpen.pop();
        mOpen.push('c');
      }
      if (mPath.length() == 0)
        mStream.append("0 0 0 0 re ");
      else
        mStream.append(mPath);
      mStream.append(windingRule == 1 ? "W n\n" : "W* n\n");
    }
    mPath.setLength(0);
  }

  public void drawLine(float x1, float y1, float x2, float y2)
  {
    if (!onPage())
      return;
    writeState(true);
    super.drawLine(x1, y1, x2, y2);
  }

  public void drawText(String text)
  {
    if (!onPage())
      return;
    writeState(false);
    super.drawText(text);
  }

  // ---------------------------------------------------------------- fonts

  /**
   * Makes a TrueType font file known under a name.
   * @param name the family name it is asked for by
   * @param style java.awt.Font style bits (PLAIN, BOLD, ITALIC)
   * @param path the .ttf or .ttc file
   * @param index the font in a collection
   */
  public void registerTrueTypeFont(String name, int style, String path, int index)
  {
    try
    {
      mTrueTypeFonts.put(name.toLowerCase() + "/" + style,
                         new TrueTypeFont(Files.readAllBytes(new File(path).toPath()), index));
    }
    catch (IOException e)
    {
      Logger.log("cannot register font " + name + " from " + path + ": " + e.getMessage(), 5);
    }
  }

  /**
   * @return the TrueType font registered for the family and style (plain when the style has
   * none), or null
   */
  public TrueTypeFont getRegisteredFont(String name, int style)
  {
    if (name == null)
      return null;
    TrueTypeFont f = mTrueTypeFonts.get(name.toLowerCase() + "/" + style);
    return (f != null) ? f : mTrueTypeFonts.get(name.toLowerCase() + "/0");
  }

  // ---------------------------------------------------------------- images

  /**
   * Draws an image one unit per pixel with its top left corner at the origin of the current
   * space, masked by the mask of setAlpha(byte[],int,int) if any.
   */
  public void drawImage(Image img)
  {
    if (!onPage() || img == null)
      return;
    try
    {
      BufferedImage bi = readImage(img);
      if (bi == null)
      {
        Logger.log("image cannot be read: " + img.getURI(), 5);
        return;
      }
      int w = bi.getWidth();
      int h = bi.getHeight();
      String name;
      if (mMask != null && mMaskW == w && mMaskH == h)
      {
        name = addImage(maskImage(bi));
      }
      else
      {
        name = mImageNames.get(img);
        if (name == null)
        {
          name = addImage(bi);
          mImageNames.put(img, name);
        }
      }
      writeState(false);
      save('i');
      if (mCoordSystem == COORDINATE_TOP_LEFT)
        mStream.append(w).append(" 0 0 ").append(-h).append(" 0 ").append(h).append(" cm\n");
      else
        mStream.append(w).append(" 0 0 ").append(h).append(" 0 0 cm\n");
      mStream.append('/').append(name).append(" Do\n");
      restore();
    }
    catch (IOException e)
    {
      Logger.log(e);
    }
  }

  private String addImage(BufferedImage bi) throws IOException
  {
    PDImageXObject x = LosslessFactory.createFromImage(mDoc, bi);
    String name = "Im" + (++mImageCount);
    mResources.addXObject(name, x.getCOSObject());
    return name;
  }

  private BufferedImage maskImage(BufferedImage bi)
  {
    int w = bi.getWidth();
    int h = bi.getHeight();
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        int argb = bi.getRGB(x, y);
        int a = ((argb >>> 24) * (mMask[y * w + x] & 0xff)) / 255;
        out.setRGB(x, y, (a << 24) | (argb & 0xffffff));
      }
    }
    return out;
  }

  private BufferedImage readImage(Image img) throws IOException
  {
    BufferedImage bi = mImages.get(img);
    if (bi != null)
      return bi;
    if (img instanceof FlowImage)
    {
      bi = ImageIO.read(new ByteArrayInputStream(((FlowImage) img).getImageBytes()));
    }
    else
    {
      String uri = img.getURI();
      File f = new File(uri);
      bi = f.exists() ? ImageIO.read(f) : ImageIO.read(new URL(uri));
    }
    if (bi != null)
      mImages.put(img, bi);
    return bi;
  }

  public void close()
  {
    super.close();
    mImages.clear();
    mImageNames.clear();
  }
}
