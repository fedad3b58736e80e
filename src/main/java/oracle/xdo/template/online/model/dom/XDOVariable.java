package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Variable&gt; element of the model.
 */
public class XDOVariable extends XDOElement
{
  /**
   * Callback for visiting Variable elements.
   */
  public interface Visitor
  {
    public void visit(XDOVariable node);
  }

  public XDOVariable(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOVariable.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
