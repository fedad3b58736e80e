package oracle.xdo.template.online.model.xsl;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The &lt;xsl:stylesheet&gt; element of the model.  It is visited as a plain XDOElement.
 */
public class XslStylesheet extends XDOElement
{
  public XslStylesheet(XDODocument doc, String namespace, String qname)
  {
    super(doc, namespace, qname);
  }

  /**
   * @return the descendant elements whose qualified or local name is name, in document order
   *         (the visitors look for "template" among the xsl:template elements)
   */
  public NodeList getElementsByTagName(String name)
  {
    final List<Node> l = new ArrayList<Node>();
    collect(this, name, l);
    return new NodeList()
    {
      public Node item(int i)
      {
        return i >= 0 && i < l.size() ? l.get(i) : null;
      }

      public int getLength()
      {
        return l.size();
      }
    };
  }

  private static void collect(Node parent, String name, List<Node> l)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if ("*".equals(name) || name.equals(n.getNodeName()) || name.equals(n.getLocalName()))
        l.add(n);
      collect(n, name, l);
    }
  }
}
