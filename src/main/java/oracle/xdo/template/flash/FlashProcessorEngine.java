package oracle.xdo.template.flash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import oracle.xdo.XDOException;
import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * Puts XML data into a Flash (SWF) template.
 * <p>
 * The template receives its data in a DefineBinaryData tag (tag code 87) whose content is XML: the
 * first such tag is given the data in place of its content (its character id stays), so the
 * template's code reads the data where it read the sample. Tag and file lengths are set anew, the
 * header (frame size, rate and count) and every other tag are kept, and a compressed (CWS)
 * template gives a compressed result.
 */
public class FlashProcessorEngine
{
  private static final int TAG_END = 0;
  private static final int TAG_DEFINE_BINARY_DATA = 87;

  private RECT mFrame = null;

  /**
   * Returns the template with the data in its XML binary data tag.
   *
   * @throws XDOException when the template is not a SWF, is damaged, or has no XML binary data
   */
  public byte[] merge(byte[] swf, byte[] xml, FlashProcessorProps props)
    throws XDOException, IOException
  {
    if (swf.length < 8 || swf[1] != 'W' || swf[2] != 'S')
      throw new XDOException("The template is not a Flash (SWF) file.");
    boolean compressed = swf[0] == 'C';
    if (swf[0] != 'F' && !compressed)
      throw new XDOException("The Flash template is compressed in a way not supported: "
                             + (char) swf[0] + "WS");
    byte[] body = compressed ? inflate(swf) : swf;

    SWFReader reader = new SWFReader(body, 8);
    try
    {
      mFrame = reader.readRECT();
      reader.readUI16();                  // frame rate
      reader.readUI16();                  // frame count

      int tagStart = -1, dataStart = -1, dataLen = 0;
      while (!reader.isEOF())
      {
        int start = reader.mBytePos;
        int codeAndLength = reader.readUI16();
        int code = codeAndLength >> 6;
        int len = codeAndLength & 0x3f;
        if (len == 0x3f)
          len = reader.readSI32();
        if (len < 0 || reader.mBytePos + len > body.length)
          throw new XDOException("The Flash template is damaged: a tag runs past its end.");
        if (code == TAG_DEFINE_BINARY_DATA && tagStart < 0 && len >= 6
            && isXML(body, reader.mBytePos + 6, len - 6))
        {
          tagStart = start;
          dataStart = reader.mBytePos;
          dataLen = len;
        }
        if (code == TAG_END)
          break;
        reader.skipBytes(len);
      }
      if (tagStart < 0)
        throw new XDOException("The Flash template has no binary data tag holding XML to take the data.");
      Logger.log("Flash data tag at " + tagStart + ", " + (dataLen - 6) + " bytes replaced by "
                 + xml.length, 1);

      ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + xml.length);
      out.write(body, 0, tagStart);
      byte[] header = new byte[6];
      LE.writeInt16((TAG_DEFINE_BINARY_DATA << 6) | 0x3f, header, 0);   // long tag header
      LE.writeInt32(6 + xml.length, header, 2);
      out.write(header);
      out.write(body, dataStart, 6);                                    // character id, reserved
      out.write(xml);
      out.write(body, dataStart + dataLen, body.length - dataStart - dataLen);
      byte[] merged = out.toByteArray();
      LE.writeInt32(merged.length, merged, 4);
      return compressed ? deflate(merged) : merged;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new XDOException("The Flash template is damaged: it ends inside its header or a tag.");
    }
  }

  /**
   * The width of the merged Flash, in points.
   */
  public float getWidth()
  {
    return (mFrame.mXmax - mFrame.mXmin) / 20f;
  }

  /**
   * The height of the merged Flash, in points.
   */
  public float getHeight()
  {
    return (mFrame.mYmax - mFrame.mYmin) / 20f;
  }

  /**
   * True when the bytes, after a byte order mark and white space, start with '<'.
   */
  private static boolean isXML(byte[] b, int off, int len)
  {
    int end = off + len;
    if (len >= 3 && (b[off] & 0xFF) == 0xEF && (b[off + 1] & 0xFF) == 0xBB && (b[off + 2] & 0xFF) == 0xBF)
      off += 3;
    while (off < end && (b[off] == ' ' || b[off] == '\t' || b[off] == '\r' || b[off] == '\n'))
      off++;
    return off < end && b[off] == '<';
  }

  /**
   * Returns the 8-byte header followed by the zlib-inflated rest of a CWS file.
   */
  private static byte[] inflate(byte[] swf) throws XDOException
  {
    Inflater inflater = new Inflater();
    inflater.setInput(swf, 8, swf.length - 8);
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(LE.readInt32(swf, 4), 64));
    out.write(swf, 0, 8);
    byte[] buf = new byte[8192];
    try
    {
      while (!inflater.finished())
      {
        int n = inflater.inflate(buf);
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
          throw new XDOException("The compressed Flash template is damaged.");
        out.write(buf, 0, n);
      }
    }
    catch (DataFormatException e)
    {
      throw new XDOException("The compressed Flash template is damaged.", e);
    }
    finally
    {
      inflater.end();
    }
    return out.toByteArray();
  }

  /**
   * Returns the 8-byte header (as CWS) followed by the zlib-deflated rest.
   */
  private static byte[] deflate(byte[] swf)
  {
    Deflater deflater = new Deflater();
    deflater.setInput(swf, 8, swf.length - 8);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream(swf.length / 2 + 16);
    out.write('C');
    out.write(swf, 1, 7);
    byte[] buf = new byte[8192];
    while (!deflater.finished())
      out.write(buf, 0, deflater.deflate(buf));
    deflater.end();
    return out.toByteArray();
  }
}
