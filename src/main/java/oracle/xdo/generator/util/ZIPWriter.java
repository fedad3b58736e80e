package oracle.xdo.generator.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipOutputStream;

/**
 * A zip output stream that also writes lines of text (UTF-8) into the current entry.
 */
public class ZIPWriter extends ZipOutputStream
{
  public ZIPWriter(String path) throws IOException
  {
    super(new FileOutputStream(path));
  }

  public ZIPWriter(OutputStream out)
  {
    super(out);
  }

  public void println(String s) throws IOException
  {
    write(s.getBytes(StandardCharsets.UTF_8));
    write('\n');
  }
}
