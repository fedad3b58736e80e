package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;u&gt; element of the model.
 */
public class XDOUnderline extends XDOElement
{
  /**
   * Callback for visiting u elements.
   */
  public interface Visitor
  {
    public void visit(XDOUnderline node);
  }

  public XDOUnderline(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOUnderline.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
