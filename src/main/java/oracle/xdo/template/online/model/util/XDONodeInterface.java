package oracle.xdo.template.online.model.util;

/**
 * A model node that a visitor can visit.
 */
public interface XDONodeInterface
{
  public void accept(XDOVisitor v);
}
