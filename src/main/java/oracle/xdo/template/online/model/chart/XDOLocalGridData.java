package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;LocalGridData&gt; element of the model.
 */
public class XDOLocalGridData extends XDOElement
{
  /**
   * Callback for visiting LocalGridData elements.
   */
  public interface Visitor
  {
    public void visit(XDOLocalGridData node);
  }

  public XDOLocalGridData(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOLocalGridData.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }
}
