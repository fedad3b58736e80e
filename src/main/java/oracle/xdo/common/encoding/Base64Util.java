package oracle.xdo.common.encoding;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 encoding and decoding.
 */
public class Base64Util
{
  public static String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * The caller's stream stays open: closing the encoder writes its last characters and flushes.
   */
  public static void encode(InputStream in, OutputStream out) throws IOException
  {
    OutputStream enc = Base64.getEncoder().wrap(new FilterOutputStream(out)
    {
      public void write(byte[] b, int off, int len) throws IOException
      {
        out.write(b, off, len);
      }

      public void close() throws IOException
      {
        flush();
      }
    });
    in.transferTo(enc);
    enc.close();
  }

  /**
   * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
   */
  public static byte[] decode(String data)
  {
    return Base64.getMimeDecoder().decode(data);
  }
}
