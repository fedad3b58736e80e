package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Property&gt; element of the model.
 */
public class XDOProperty extends XDOElement
{
  /**
   * Callback for visiting Property elements.
   */
  public interface Visitor
  {
    public void visit(XDOProperty node);
  }

  public XDOProperty(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOProperty.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
