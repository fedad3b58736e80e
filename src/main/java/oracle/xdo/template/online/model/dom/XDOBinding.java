package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;binding&gt; element of the model.
 */
public class XDOBinding extends XDOElement
{
  /**
   * Callback for visiting binding elements.
   */
  public interface Visitor
  {
    public void visit(XDOBinding node);
  }

  public XDOBinding(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOBinding.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
