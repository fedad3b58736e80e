package oracle.xdo.template.online.model.cube;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the Property children (key, value) of a template element.
 */
public class PropertyCollectionHelper
{
  private PropertyCollectionHelper()
  {
  }

  /**
   * @return key to value of the Property children, in document order (a later key wins)
   */
  public static Map<String,String> getProperties(Element e)
  {
    Map<String,String> m = new LinkedHashMap<String,String>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && "Property".equals(n.getNodeName()))
        m.put(((Element)n).getAttribute("key"), ((Element)n).getAttribute("value"));
    }
    return m;
  }
}
