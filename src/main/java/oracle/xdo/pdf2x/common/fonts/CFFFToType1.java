/*
 * Turns an embedded CFF font program into a PFA Type 1 font, using FontBox to parse it. The
 * constructor keeps the first font, which must be a non-CID Type 1 CFF font. convertToType1 then
 * writes the cleartext header, the Private and CharStrings dictionaries as eexec-encrypted hex,
 * and the zero trailer. charString rebuilds each glyph path with relative integer operands through
 * number. encrypt applies the Type 1 cipher to each charstring and then to the whole private
 * section.
 */
package oracle.xdo.pdf2x.common.fonts;

import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type1CharString;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * Converts an embedded CFF font program (/FontFile3 /Type1C) into a Type 1 font (PFA): the CFF
 * data is read with Apache FontBox, and each glyph outline is written again as a Type 1
 * charstring (hsbw, rmoveto, rlineto, rrcurveto, closepath, endchar) with integer coordinates.
 */
public class CFFFToType1
{
  private static final int EEXEC_KEY = 55665;
  private static final int CHARSTRING_KEY = 4330;

  private CFFType1Font mFont;

  public CFFFToType1(PDFStream fontFile3) throws IOException
  {
    // A CID-keyed CFF parses to another FontBox class, and so is refused with an IOException.
    List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(fontFile3.getDecodedData()));
    if (fonts.isEmpty() || !(fonts.get(0) instanceof CFFType1Font))
      throw new IOException("Not a CFF Type 1 font");
    mFont = (CFFType1Font)fonts.get(0);
  }

  public PDFName getFontName()
  {
    return new PDFName(mFont.getName());
  }

  public void convertToType1(OutputStream out) throws IOException
  {
    String name = mFont.getName();
    StringBuffer clear = new StringBuffer();
    clear.append("%!PS-AdobeFont-1.0: ").append(name).append("\n");
    clear.append("11 dict begin\n");
    clear.append("/FontName /").append(name).append(" def\n");
    clear.append("/PaintType 0 def\n");
    clear.append("/FontType 1 def\n");
    clear.append("/FontMatrix [");
    // Font matrix entries are written as floats, for example 0.001 0.0 0.0 0.001 0.0 0.0 for a
    // 1000-unit em. The bounding box is rounded to integers.
    for (Number n : mFont.getFontMatrix())
      clear.append(n.floatValue()).append(' ');
    clear.append("] readonly def\n");
    BoundingBox bbox = mFont.getFontBBox();
    clear.append("/FontBBox {").append(Math.round(bbox.getLowerLeftX())).append(' ')
      .append(Math.round(bbox.getLowerLeftY())).append(' ').append(Math.round(bbox.getUpperRightX()))
      .append(' ').append(Math.round(bbox.getUpperRightY())).append("} readonly def\n");
    // All 256 slots are set to .notdef first. Each code from 0 to 255 in the CFF encoding then
    // overwrites its slot; codes outside that range would fall outside the array and are dropped.
    clear.append("/Encoding 256 array\n0 1 255 {1 index exch /.notdef put} for\n");
    Map<Integer, String> codes = mFont.getEncoding().getCodeToNameMap();
    for (Map.Entry<Integer, String> e : codes.entrySet())
    {
      if (e.getKey().intValue() >= 0 && e.getKey().intValue() < 256)
        clear.append("dup ").append(e.getKey()).append(" /").append(e.getValue()).append(" put\n");
    }
    clear.append("readonly def\ncurrentdict end\ncurrentfile eexec\n");
    out.write(clear.toString().getBytes("ISO-8859-1"));

    ByteArrayOutputStream priv = new ByteArrayOutputStream();
    // Four leading bytes that decryption discards, as eexec requires and as /lenIV 4 declares for
    // the charstrings.
    priv.write(new byte[4]);
    write(priv, "dup /Private 8 dict dup begin\n"
          + "/RD {string currentfile exch readstring pop} executeonly def\n"
          + "/ND {noaccess def} executeonly def\n"
          + "/NP {noaccess put} executeonly def\n"
          + "/lenIV 4 def\n/MinFeature {16 16} def\n/password 5839 def\n/BlueValues [] def\n"
          + "/Subrs 0 array ND\n");
    int count = mFont.getNumCharStrings();
    // 2 index fetches the font dictionary from under /Private and the Private dictionary. The
    // closing readonly put therefore stores CharStrings in the font, and noaccess put then stores
    // Private there.
    write(priv, "2 index /CharStrings " + count + " dict dup begin\n");
    for (int gid = 0; gid < count; gid++)
    {
      String glyph = mFont.getCharset().getNameForGID(gid);
      if (glyph == null)
        continue;
      // Encryption keeps the length, so cs.length is also the count of bytes that RD reads.
      byte[] cs = encrypt(charString(mFont.getType1CharString(glyph)), CHARSTRING_KEY);
      write(priv, "/" + glyph + " " + cs.length + " RD ");
      priv.write(cs);
      write(priv, " ND\n");
    }
    write(priv, "end\nend\nreadonly put\nnoaccess put\n"
          + "dup /FontName get exch definefont pop\nmark currentfile closefile\n");

    byte[] enc = encrypt(priv.toByteArray(), EEXEC_KEY);
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < enc.length; i++)
    {
      hex.append(Character.forDigit((enc[i] >> 4) & 0xF, 16)).append(Character.forDigit(enc[i] & 0xF, 16));
      if (i % 32 == 31)
        hex.append('\n');
    }
    hex.append('\n');
    // The trailer of 512 ASCII zeros that a Type 1 font carries after its encrypted part, before
    // cleartomark.
    for (int i = 0; i < 8; i++)
      hex.append("0000000000000000000000000000000000000000000000000000000000000000\n");
    hex.append("cleartomark\n");
    out.write(hex.toString().getBytes("ISO-8859-1"));
  }

  private static void write(ByteArrayOutputStream out, String s) throws IOException
  {
    out.write(s.getBytes("ISO-8859-1"));
  }

  /** The Type 1 charstring of the glyph outline, before encryption. */
  private static byte[] charString(Type1CharString glyph)
  {
    ByteArrayOutputStream cs = new ByteArrayOutputStream();
    cs.write(new byte[4], 0, 4);
    // hsbw takes a side bearing of 0 and the glyph width, and sets the current point to (0, 0),
    // which is where x and y start.
    number(cs, 0);
    number(cs, glyph.getWidth());
    cs.write(13); // hsbw
    // x and y track the current point in rounded units. Each operand is the difference of two
    // rounded values, so rounding errors do not add up along the path.
    long x = 0, y = 0;
    long[] moveTo = null;
    float[] c = new float[6];
    for (PathIterator it = glyph.getPath().getPathIterator(null); !it.isDone(); it.next())
    {
      c = new float[6];
      int seg = it.currentSegment(c);
      if (seg == PathIterator.SEG_QUADTO)
      {
        // quadratic to cubic: control points at 2/3 towards the quadratic control point
        float x1 = x + 2f / 3f * (c[0] - x), y1 = y + 2f / 3f * (c[1] - y);
        float x2 = c[2] + 2f / 3f * (c[0] - c[2]), y2 = c[3] + 2f / 3f * (c[1] - c[3]);
        c = new float[] {x1, y1, x2, y2, c[2], c[3]};
        seg = PathIterator.SEG_CUBICTO;
      }
      if (seg == PathIterator.SEG_MOVETO)
      {
        // written only when a segment follows: a lone moveto would be drawn as a dot
        moveTo = new long[] {Math.round(c[0]), Math.round(c[1])};
        continue;
      }
      // The pending move is written before the first drawing segment, as an offset from the
      // current point.
      if (moveTo != null && seg != PathIterator.SEG_CLOSE)
      {
        number(cs, moveTo[0] - x);
        number(cs, moveTo[1] - y);
        cs.write(21); // rmoveto
        x = moveTo[0];
        y = moveTo[1];
        moveTo = null;
      }
      switch (seg)
      {
      case PathIterator.SEG_LINETO:
        long nx = Math.round(c[0]), ny = Math.round(c[1]);
        number(cs, nx - x);
        number(cs, ny - y);
        cs.write(5); // rlineto
        x = nx;
        y = ny;
        break;
      case PathIterator.SEG_CUBICTO:
        // Each of the three points of rrcurveto is relative to the one before it: the first
        // control point to the current point, the second to the first, and the end point to the
        // second.
        for (int i = 0; i < 6; i += 2)
        {
          long px = Math.round(c[i]), py = Math.round(c[i + 1]);
          number(cs, px - x);
          number(cs, py - y);
          x = px;
          y = py;
        }
        cs.write(8); // rrcurveto
        break;
      case PathIterator.SEG_CLOSE:
        cs.write(9); // closepath, which leaves the current point where it is
        break;
      }
    }
    cs.write(14); // endchar
    return cs.toByteArray();
  }

  /** Writes an integer in charstring number encoding. */
  private static void number(ByteArrayOutputStream cs, long v)
  {
    // A single byte v + 139 covers -107 to 107; for example, 50 becomes 189.
    if (v >= -107 && v <= 107)
    {
      cs.write((int)v + 139);
    }
    else if (v >= 108 && v <= 1131)
    {
      // Two bytes cover 108 to 1131: 300 gives 300 - 108 = 192, written as 247 and 192.
      v -= 108;
      cs.write((int)(v >> 8) + 247);
      cs.write((int)(v & 0xFF));
    }
    else if (v >= -1131 && v <= -108)
    {
      // Negative values mirror this with lead bytes from 251: -300 gives 251 and 192.
      v = -v - 108;
      cs.write((int)(v >> 8) + 251);
      cs.write((int)(v & 0xFF));
    }
    else
    {
      // Anything larger takes 255 followed by a 4-byte big-endian integer.
      cs.write(255);
      cs.write((int)(v >> 24) & 0xFF);
      cs.write((int)(v >> 16) & 0xFF);
      cs.write((int)(v >> 8) & 0xFF);
      cs.write((int)v & 0xFF);
    }
  }

  /** Type 1 encryption (eexec or charstring key); the data starts with its 4 random bytes. */
  private static byte[] encrypt(byte[] plain, int key)
  {
    int r = key;
    byte[] out = new byte[plain.length];
    for (int i = 0; i < plain.length; i++)
    {
      // Each output byte is the plain byte XOR the high byte of r. r then advances from the cipher
      // byte, so every byte depends on all before it, and decoding must start from the same key.
      int c = ((plain[i] & 0xFF) ^ (r >> 8)) & 0xFF;
      out[i] = (byte)c;
      r = ((c + r) * 52845 + 22719) & 0xFFFF;
    }
    return out;
  }
}
