package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Header&gt; element of the model.
 */
public class XDOHeader extends XDOElement
{
  /**
   * Callback for visiting Header elements.
   */
  public interface Visitor
  {
    public void visit(XDOHeader node);
  }

  public XDOHeader(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOHeader.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
