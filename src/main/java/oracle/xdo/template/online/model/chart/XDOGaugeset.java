package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * The &lt;Gaugeset&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class XDOGaugeset extends XDOElement
{
  public XDOGaugeset(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
