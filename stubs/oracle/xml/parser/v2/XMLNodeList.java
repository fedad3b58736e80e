/*
 * Part of the replacement for an outside XML parser library that no package registry serves:
 * a plain NodeList over a list of nodes, returned by the helpers of this layer.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A fixed list of nodes.
 */
class XMLNodeList implements NodeList
{
  private final List<Node> mNodes = new ArrayList<Node>();

  void add(Node n)
  {
    mNodes.add(n);
  }

  public Node item(int index)
  {
    return index >= 0 && index < mNodes.size() ? mNodes.get(index) : null;
  }

  public int getLength()
  {
    return mNodes.size();
  }

  /**
   * Elements below (not including) the node, in document order, whose node name is name ("*" for
   * any).
   */
  static XMLNodeList descendants(Node node, String name, XMLNodeList list)
  {
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.ELEMENT_NODE)
      {
        if ("*".equals(name) || c.getNodeName().equals(name))
          list.add(c);
        descendants(c, name, list);
      }
    }
    return list;
  }
}
