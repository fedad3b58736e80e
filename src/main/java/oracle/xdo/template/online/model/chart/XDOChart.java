package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The &lt;Chart&gt; element of the model; a &lt;Gauge&gt; of the template is one too.
 */
public class XDOChart extends XDOElement
{
  /**
   * Callback for visiting Chart elements.
   */
  public interface Visitor
  {
    public void visit(XDOChart node);
  }

  public XDOChart(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * The visitor must implement XDOChart.Visitor.
   */
  public void accept(XDOVisitor vs)
  {
    ((Visitor)vs).visit(this);
  }

  /**
   * @return true for a Gauge of the template
   */
  public boolean isGaugeType()
  {
    return "Gauge".equals(getLocalName());
  }
}
