package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;span&gt; element of the model.
 */
public class XDOSpan extends XDOElement
{
  /**
   * Callback for visiting span elements.
   */
  public interface Visitor
  {
    public void visit(XDOSpan node);
  }

  public XDOSpan(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOSpan.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
