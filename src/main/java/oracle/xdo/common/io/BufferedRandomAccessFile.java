package oracle.xdo.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file whose writes go straight to the file, so flush has nothing left to write;
 * the buffer size is accepted for the callers' sake.
 */
public class BufferedRandomAccessFile extends RandomAccessFile
{
  public BufferedRandomAccessFile(File file, String mode, int bufferSize) throws FileNotFoundException
  {
    super(file, mode);
  }

  public BufferedRandomAccessFile(String name, String mode, int bufferSize) throws FileNotFoundException
  {
    super(name, mode);
  }

  public void flush() throws IOException
  {
    getFD().sync();
  }
}
