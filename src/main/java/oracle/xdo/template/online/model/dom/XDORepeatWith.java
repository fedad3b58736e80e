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
   * @return the first binding child with a non-empty select, else the first such binding of a
   *         repeatWith child (a RepeatSection holds its binding in its repeatWith), or null
   */
  public XDOBinding getValidBinding()
  {
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof XDOBinding && ((XDOBinding)n).getAttribute("select").length() > 0)
        return (XDOBinding)n;
    }
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof XDORepeatWith && !(n instanceof XDORepeatSection))
      {
        XDOBinding b = ((XDORepeatWith)n).getValidBinding();
        if (b != null)
          return b;
      }
    }
    return null;
  }
}
