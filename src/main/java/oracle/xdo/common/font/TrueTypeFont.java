package oracle.xdo.common.font;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * A TrueType font file (or one font of a TrueType collection): its raw tables, and the metrics
 * read from them.
 */
public class TrueTypeFont extends FontFile
{
  private final byte[] mData;
  private final int mIndex;
  private final Map<String, byte[]> mTables = new LinkedHashMap<String, byte[]>();
  private org.apache.fontbox.ttf.TrueTypeFont mTTF;
  private org.apache.fontbox.ttf.CmapLookup mCmap;
  private float mUnitsScale = 1f;

  /**
   * @param data the bytes of a .ttf file or a .ttc collection
   * @param index the font in a collection; ignored for a single font
   * @throws IOException when the data is not a TrueType font
   */
  public TrueTypeFont(byte[] data, int index) throws IOException
  {
    mData = data;
    mIndex = index;
    int dir = 0;
    if (data.length >= 12 && "ttcf".equals(new String(data, 0, 4, StandardCharsets.ISO_8859_1)))
    {
      int count = readInt(data, 8);
      if (index < 0 || index >= count)
        throw new IOException("font index " + index + " not in collection of " + count);
      dir = readInt(data, 12 + 4 * index);
    }
    if (data.length < dir + 12)
      throw new IOException("not a TrueType font");
    int numTables = readShort(data, dir + 4);
    for (int i = 0; i < numTables; i++)
    {
      int rec = dir + 12 + 16 * i;
      if (rec + 16 > data.length)
        throw new IOException("truncated TrueType table directory");
      String tag = new String(data, rec, 4, StandardCharsets.ISO_8859_1);
      int off = readInt(data, rec + 8);
      int len = readInt(data, rec + 12);
      if (off < 0 || len < 0 || off + len > data.length)
        throw new IOException("TrueType table " + tag + " out of range");
      byte[] t = new byte[len];
      System.arraycopy(data, off, t, 0, len);
      mTables.put(tag, t);
    }
  }

  private static int readInt(byte[] b, int o)
  {
    return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
  }

  private static int readShort(byte[] b, int o)
  {
    return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
  }

  /**
   * @return the table tags in file order
   */
  public String[] getTableTags()
  {
    return mTables.keySet().toArray(new String[0]);
  }

  /**
   * @param tag a table tag, e.g. "glyf"
   * @return the table's bytes, or null when the font has no such table
   */
  public byte[] getTable(String tag)
  {
    return mTables.get(tag);
  }

  /**
   * @return the parsed font (FontBox), read on first use
   * @throws IOException when the tables cannot be parsed
   */
  public synchronized org.apache.fontbox.ttf.TrueTypeFont getTTF() throws IOException
  {
    if (mTTF == null)
    {
      if (mData.length >= 4 && "ttcf".equals(new String(mData, 0, 4, StandardCharsets.ISO_8859_1)))
      {
        final org.apache.fontbox.ttf.TrueTypeFont[] found = new org.apache.fontbox.ttf.TrueTypeFont[1];
        final int[] n = {0};
        final int want = mIndex;
        TrueTypeCollection ttc = new TrueTypeCollection(new java.io.ByteArrayInputStream(mData));
        ttc.processAllFonts(f -> { if (n[0]++ == want) found[0] = f; });
        mTTF = found[0];
      }
      else
      {
        mTTF = new TTFParser().parse(new RandomAccessReadBuffer(mData));
      }
      mCmap = mTTF.getUnicodeCmapLookup(false);
      mUnitsScale = 1000f / mTTF.getUnitsPerEm();
    }
    return mTTF;
  }

  /**
   * @return the whole file as given
   */
  public byte[] getData()
  {
    return mData;
  }

  private OS2WindowsMetricsTable os2()
  {
    try
    {
      return getTTF().getOS2Windows();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * @return true when the face is bold (OS/2 fsSelection, else head macStyle)
   */
  public boolean isBoldFont()
  {
    OS2WindowsMetricsTable os2 = os2();
    if (os2 != null)
      return (os2.getFsSelection() & 0x20) != 0 || os2.getWeightClass() >= 700;
    byte[] head = mTables.get("head");
    return head != null && head.length > 45 && (readShort(head, 44) & 1) != 0;
  }

  /**
   * @return true when the face is italic (OS/2 fsSelection, else head macStyle)
   */
  public boolean isItalicFont()
  {
    OS2WindowsMetricsTable os2 = os2();
    if (os2 != null)
      return (os2.getFsSelection() & 0x01) != 0;
    byte[] head = mTables.get("head");
    return head != null && head.length > 45 && (readShort(head, 44) & 2) != 0;
  }

  public int getFontType()
  {
    return TYPE_TRUETYPE;
  }

  public String getFontName()
  {
    try
    {
      return getTTF().getName();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public float getCharWidth(int codePoint)
  {
    try
    {
      getTTF();
      int gid = (mCmap == null) ? 0 : mCmap.getGlyphId(codePoint);
      return mTTF.getAdvanceWidth(gid) * mUnitsScale;
    }
    catch (IOException e)
    {
      return 0f;
    }
  }

  public float getAscent()
  {
    try
    {
      return getTTF().getHorizontalHeader().getAscender() * mUnitsScale;
    }
    catch (IOException e)
    {
      return 800f;
    }
  }

  public float getDescent()
  {
    try
    {
      return Math.abs(getTTF().getHorizontalHeader().getDescender() * mUnitsScale);
    }
    catch (IOException e)
    {
      return 200f;
    }
  }

  public float getUnderlinePosition()
  {
    try
    {
      return getTTF().getPostScript().getUnderlinePosition() * mUnitsScale;
    }
    catch (Exception e)
    {
      return -100f;
    }
  }
}
