package oracle.xdo.common.tmp;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files of the XDO library.
 */
public class TmpFile
{
  /**
   * Creates a new empty file in dir (the system temporary directory when dir is null); the caller
   * deletes it when it is not kept.
   */
  public static File createTmpFile(String prefix, String suffix, String dir) throws IOException
  {
    File file = File.createTempFile(prefix, suffix, dir == null ? null : new File(dir));
    return file;
  }
}
