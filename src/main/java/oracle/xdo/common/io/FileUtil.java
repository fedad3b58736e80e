package oracle.xdo.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtil
{
  /**
   * Copies the whole file to the stream; the stream stays open.
   */
  public static void writeFile(File file, OutputStream out) throws IOException
  {
    Files.copy(file.toPath(), out);
  }
}
