package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;img&gt; element of the model.
 */
public class XDOIMG extends XDOElement
{
  /**
   * Callback for visiting img elements.
   */
  public interface Visitor
  {
    public void visit(XDOIMG node);
  }

  public XDOIMG(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOIMG.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
