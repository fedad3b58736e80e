package oracle.xdo.template.online.model.xsl;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * The &lt;for-each&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class XslForEach extends XDOElement
{
  public XslForEach(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
