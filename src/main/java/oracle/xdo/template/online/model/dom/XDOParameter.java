package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Parameter&gt; element of the model.
 */
public class XDOParameter extends XDOElement
{
  /**
   * Callback for visiting Parameter elements.
   */
  public interface Visitor
  {
    public void visit(XDOParameter node);
  }

  public XDOParameter(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOParameter.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
