package oracle.xdo.common.encoding;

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

  public static void encode(InputStream in, OutputStream out) throws IOException
  {
    OutputStream enc = Base64.getEncoder().wrap(out);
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
