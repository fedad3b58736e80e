package oracle.xdo;

/**
 * The checked exception of the XDO library.
 */
public class XDOException extends Exception
{
  public XDOException(String message)
  {
    super(message);
  }

  public XDOException(Throwable cause)
  {
    super(cause);
  }

  public XDOException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
