package oracle.xdo.template.fo.elements;

/**
 * A formatting object refers to something the document does not define.
 */
public class ReferenceNotFoundException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ReferenceNotFoundException(String message)
  {
    super(message);
  }
}
