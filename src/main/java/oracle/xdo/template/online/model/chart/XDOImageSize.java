package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;ImageSize&gt; element of the model.
 */
public class XDOImageSize extends XDOElement
{
  /**
   * Callback for visiting ImageSize elements.
   */
  public interface Visitor
  {
    public void visit(XDOImageSize node);
  }

  public XDOImageSize(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOImageSize.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
