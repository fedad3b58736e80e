package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Body&gt; element of the model.
 */
public class XDOBody extends XDOElement
{
  /**
   * Callback for visiting Body elements.
   */
  public interface Visitor
  {
    public void visit(XDOBody node);
  }

  public XDOBody(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOBody.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
