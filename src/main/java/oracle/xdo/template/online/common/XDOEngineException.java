package oracle.xdo.template.online.common;

/**
 * Thrown when the report engine cannot turn a template into its output.
 */
public class XDOEngineException extends Exception
{
  public XDOEngineException(String message)
  {
    super(message);
  }

  public XDOEngineException(Throwable cause)
  {
    super(cause);
  }

  public XDOEngineException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
