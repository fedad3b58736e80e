package oracle.xdo.template.online.model.fo;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * The &lt;static-content&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class FoStaticContent extends XDOElement
{
  public FoStaticContent(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
