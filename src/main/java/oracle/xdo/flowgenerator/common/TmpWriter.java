package oracle.xdo.flowgenerator.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Text collected in memory, written out later in the output character set.
 */
public class TmpWriter
{
  private StringBuilder mBuf = new StringBuilder(1024);
  private final Charset mCharset;

  /**
   * @param javaCharset Java name of the output character set (null for UTF-8)
   * @throws IOException when the character set is not supported
   */
  public TmpWriter(String javaCharset) throws IOException
  {
    try
    {
      mCharset = (javaCharset == null) ? Charset.forName("UTF-8") : Charset.forName(javaCharset);
    }
    catch (IllegalArgumentException e)
    {
      throw new UnsupportedEncodingException(javaCharset);
    }
  }

  public void print(String s)
  {
    if (mBuf != null && s != null)
      mBuf.append(s);
  }

  /**
   * @return the text collected so far
   */
  public String toString()
  {
    return (mBuf == null) ? "" : mBuf.toString();
  }

  /**
   * Writes the text collected so far to the stream.
   */
  public void outputTo(OutputStream out) throws IOException
  {
    if (mBuf != null)
      out.write(mBuf.toString().getBytes(mCharset));
  }

  public void close() throws IOException
  {
    mBuf = null;
  }
}
