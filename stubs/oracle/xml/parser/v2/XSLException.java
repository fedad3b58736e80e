/*
 * Replacement for the XSLException type of an outside XML parser library that no package registry
 * serves: a failure while compiling or running a stylesheet or evaluating an XPath.
 */
package oracle.xml.parser.v2;

/**
 * Checked exception of the XSLT and XPath calls of this layer.
 */
public class XSLException extends Exception
{
  public XSLException(String message)
  {
    super(message);
  }

  public XSLException(Throwable cause)
  {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
