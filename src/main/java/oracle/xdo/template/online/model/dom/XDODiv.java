package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;div&gt; element of the model.
 */
public class XDODiv extends XDOElement
{
  /**
   * Callback for visiting div elements.
   */
  public interface Visitor
  {
    public void visit(XDODiv node);
  }

  public XDODiv(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDODiv.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
