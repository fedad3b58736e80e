package oracle.xdo;

/**
 * The unchecked exception of the XDO library.
 */
public class XDORuntimeException extends RuntimeException
{
  public XDORuntimeException(String message)
  {
    super(message);
  }

  public XDORuntimeException(Throwable cause)
  {
    super(cause);
  }
}
