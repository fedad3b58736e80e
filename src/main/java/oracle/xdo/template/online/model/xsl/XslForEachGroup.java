package oracle.xdo.template.online.model.xsl;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * The &lt;for-each-group&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class XslForEachGroup extends XDOElement
{
  public XslForEachGroup(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
