package oracle.xdo.template.online.common;

/**
 * Thrown when a template cannot be read into the model.
 */
public class XDOModelException extends Exception
{
  public XDOModelException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
