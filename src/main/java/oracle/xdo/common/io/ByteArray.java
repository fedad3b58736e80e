package oracle.xdo.common.io;

import java.io.ByteArrayInputStream;

/**
 * Reads a byte array from its start: read() gives -1 at the end.
 */
public class ByteArray extends ByteArrayInputStream
{
  public ByteArray(byte[] data)
  {
    super(data);
  }
}
