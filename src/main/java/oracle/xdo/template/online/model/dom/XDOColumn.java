package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * The &lt;Column&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class XDOColumn extends XDOElement
{
  public XDOColumn(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
