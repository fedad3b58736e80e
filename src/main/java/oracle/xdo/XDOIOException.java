package oracle.xdo;

import java.io.IOException;

/**
 * An I/O failure inside the XDO library.
 */
public class XDOIOException extends XDOException
{
  public XDOIOException(String message)
  {
    super(message);
  }

  public XDOIOException(IOException cause)
  {
    super(cause);
  }

  public XDOIOException(String message, IOException cause)
  {
    super(message, cause);
  }
}
