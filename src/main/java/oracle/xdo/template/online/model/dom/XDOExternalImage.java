package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;ExternalImage&gt; element of the model.
 */
public class XDOExternalImage extends XDOElement
{
  /**
   * Callback for visiting ExternalImage elements.
   */
  public interface Visitor
  {
    public void visit(XDOExternalImage node);
  }

  public XDOExternalImage(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOExternalImage.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
