package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;i&gt; element of the model.
 */
public class XDOItalic extends XDOElement
{
  /**
   * Callback for visiting i elements.
   */
  public interface Visitor
  {
    public void visit(XDOItalic node);
  }

  public XDOItalic(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOItalic.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
