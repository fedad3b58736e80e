package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;DynamicImage&gt; element of the model.
 */
public class XDODynamicImage extends XDOElement
{
  /**
   * Callback for visiting DynamicImage elements.
   */
  public interface Visitor
  {
    public void visit(XDODynamicImage node);
  }

  public XDODynamicImage(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDODynamicImage.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
