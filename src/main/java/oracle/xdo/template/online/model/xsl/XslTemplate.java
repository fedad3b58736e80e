package oracle.xdo.template.online.model.xsl;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * The &lt;template&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class XslTemplate extends XDOElement
{
  public XslTemplate(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }
}
