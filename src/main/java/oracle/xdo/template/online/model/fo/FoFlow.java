package oracle.xdo.template.online.model.fo;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * The &lt;flow&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class FoFlow extends XDOElement
{
  public FoFlow(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
