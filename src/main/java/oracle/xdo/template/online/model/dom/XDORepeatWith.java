package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

import org.w3c.dom.Node;

/**
 * The &lt;repeatWith&gt; element of the model: what a section repeats over, given by its binding
 * children.  It is visited as a plain XDOElement.
 */
public class XDORepeatWith extends XDOElement
{
  public XDORepeatWith(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * @return the first binding child with a non-empty select, or null
   */
  public XDOBinding getValidBinding()
  {
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof XDOBinding && ((XDOBinding)n).getAttribute("select").length() > 0)
        return (XDOBinding)n;
    }
    return null;
  }
}
