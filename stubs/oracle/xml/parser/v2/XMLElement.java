/*
 * Replacement for the XMLElement type of an outside XML parser library that no package registry
 * serves.  An Apache Xerces namespace-aware element (ElementNSImpl) with a few helpers.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of an XMLDocument.
 */
public class XMLElement extends ElementNSImpl implements XMLNode
{
  private static final long serialVersionUID = 1L;

  /**
   * @param doc owner document
   * @param namespaceURI namespace, null or "" for none
   * @param qname qualified name; a prefix is kept even without a namespace
   */
  public XMLElement(XMLDocument doc, String namespaceURI, String qname)
  {
    super(doc, namespaceURI == null || namespaceURI.length() == 0 ? null : namespaceURI, qname,
          qname.substring(qname.indexOf(':') + 1));
  }

  /**
   * @return the child elements (direct children only) whose node name is name
   */
  public NodeList getChildrenByTagName(String name)
  {
    XMLNodeList list = new XMLNodeList();
    for (Node c = getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name))
        list.add(c);
    }
    return list;
  }

  /**
   * Appends a text node.
   */
  public void addText(String text)
  {
    appendChild(getOwnerDocument().createTextNode(text));
  }

  /**
   * @return the text content of the element
   */
  public String getText()
  {
    return getTextContent();
  }

  /**
   * Writes the element as XML in the given encoding.
   */
  public void print(OutputStream out, String encoding) throws IOException
  {
    XMLDocument.write(this, out, encoding);
  }
}
