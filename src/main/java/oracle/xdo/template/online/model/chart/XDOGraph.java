package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Graph&gt; element of the model.
 */
public class XDOGraph extends XDOElement
{
  /**
   * Callback for visiting Graph elements.
   */
  public interface Visitor
  {
    public void visit(XDOGraph node);
  }

  public XDOGraph(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOGraph.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
