package oracle.xdo.pdf2x.pdf2image.fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;

import oracle.xdo.common.font.TrueTypeFont;

/**
 * Makes a font file that Java can load of a TrueType program embedded in a PDF. Embedded subsets
 * often lack the "name" table, without which Java refuses the font, and the "cmap" table, without
 * which Java draws another font's glyphs; minimal ones are added. The
 * table directory, the table checksums and head.checkSumAdjustment are written anew.
 */
public class TTFSubsetToTTF
{
  private static final String FONT_NAME = "XDO Embedded Font";

  private TrueTypeFont mFont;

  public TTFSubsetToTTF(TrueTypeFont font)
  {
    mFont = font;
  }

  public byte[] convert() throws IOException
  {
    TreeMap tables = new TreeMap();
    String[] tags = mFont.getTableTags();
    for (int i = 0; i < tags.length; i++)
      tables.put(tags[i], mFont.getTable(tags[i]));
    if (!tables.containsKey("name"))
      tables.put("name", nameTable());
    if (!tables.containsKey("cmap"))
      tables.put("cmap", cmapTable());
    if (!tables.containsKey("head"))
      throw new IOException("TrueType font has no head table");
    byte[] head = ((byte[])tables.get("head")).clone();
    Arrays.fill(head, 8, 12, (byte)0); // checkSumAdjustment, set below
    tables.put("head", head);

    int numTables = tables.size();
    int entrySelector = 0;
    while ((1 << (entrySelector + 1)) <= numTables)
      entrySelector++;
    int searchRange = 16 << entrySelector;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeInt(out, 0x00010000);
    writeShort(out, numTables);
    writeShort(out, searchRange);
    writeShort(out, entrySelector);
    writeShort(out, numTables * 16 - searchRange);

    int offset = 12 + 16 * numTables;
    int headOffset = 0;
    for (Object tag : tables.keySet())
    {
      byte[] data = (byte[])tables.get(tag);
      out.write(((String)tag).getBytes("ISO-8859-1"));
      writeInt(out, (int)checksum(data));
      writeInt(out, offset);
      writeInt(out, data.length);
      if (tag.equals("head"))
        headOffset = offset;
      offset += (data.length + 3) & ~3;
    }
    for (Object tag : tables.keySet())
    {
      byte[] data = (byte[])tables.get(tag);
      out.write(data);
      out.write(new byte[((data.length + 3) & ~3) - data.length]);
    }
    byte[] font = out.toByteArray();
    long adjust = (0xB1B0AFBAL - checksum(font)) & 0xFFFFFFFFL;
    font[headOffset + 8] = (byte)(adjust >> 24);
    font[headOffset + 9] = (byte)(adjust >> 16);
    font[headOffset + 10] = (byte)(adjust >> 8);
    font[headOffset + 11] = (byte)adjust;
    return font;
  }

  /** A name table with the family, style, full and PostScript names (Windows, Unicode). */
  private static byte[] nameTable() throws IOException
  {
    String[] names = {FONT_NAME, "Regular", FONT_NAME, FONT_NAME.replace(" ", "")};
    int[] ids = {1, 2, 4, 6};
    ByteArrayOutputStream strings = new ByteArrayOutputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeShort(out, 0);
    writeShort(out, names.length);
    writeShort(out, 6 + 12 * names.length);
    for (int i = 0; i < names.length; i++)
    {
      byte[] s = names[i].getBytes("UTF-16BE");
      writeShort(out, 3);      // platform: Windows
      writeShort(out, 1);      // encoding: Unicode BMP
      writeShort(out, 0x409);  // language: English (US)
      writeShort(out, ids[i]);
      writeShort(out, s.length);
      writeShort(out, strings.size());
      strings.write(s);
    }
    strings.writeTo(out);
    return out.toByteArray();
  }

  /**
   * A cmap that maps no character: the glyphs are drawn by glyph id, but Java does not use the
   * font's outlines without a cmap.
   */
  private static byte[] cmapTable()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeShort(out, 0);       // version
    writeShort(out, 1);       // one subtable:
    writeShort(out, 3);       // Windows,
    writeShort(out, 1);       // Unicode BMP,
    writeInt(out, 12);        // at offset 12
    writeShort(out, 4);       // format 4
    writeShort(out, 24);      // length
    writeShort(out, 0);       // language
    writeShort(out, 2);       // segCountX2: one segment, the closing 0xFFFF one
    writeShort(out, 2);       // searchRange
    writeShort(out, 0);       // entrySelector
    writeShort(out, 0);       // rangeShift
    writeShort(out, 0xFFFF);  // endCode
    writeShort(out, 0);       // reservedPad
    writeShort(out, 0xFFFF);  // startCode
    writeShort(out, 1);       // idDelta
    writeShort(out, 0);       // idRangeOffset
    return out.toByteArray();
  }

  private static long checksum(byte[] data)
  {
    long sum = 0;
    for (int i = 0; i < data.length; i += 4)
    {
      long v = 0;
      for (int j = 0; j < 4; j++)
        v = (v << 8) | (i + j < data.length ? data[i + j] & 0xFF : 0);
      sum = (sum + v) & 0xFFFFFFFFL;
    }
    return sum;
  }

  private static void writeInt(ByteArrayOutputStream out, int v)
  {
    out.write(v >> 24);
    out.write(v >> 16);
    out.write(v >> 8);
    out.write(v);
  }

  private static void writeShort(ByteArrayOutputStream out, int v)
  {
    out.write(v >> 8);
    out.write(v);
  }
}
