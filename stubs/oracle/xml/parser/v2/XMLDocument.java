/*
 * Replacement for the XMLDocument type of an outside XML parser library that no package registry
 * serves.  Built on the DOM of Apache Xerces (xerces:xercesImpl): every node its factories make is
 * an XMLElement, XMLText or XMLDocumentFragment; DOMParser builds its documents of this class.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A DOM document whose element, text and fragment factories all go through createNodeFromType.
 */
public class XMLDocument extends DocumentImpl implements XMLNode
{
  private static final long serialVersionUID = 1L;

  private String mEncoding = "UTF-8";

  public XMLDocument()
  {
    super();
  }

  /**
   * Makes a node of the given DOM type: an element (namespace and qualified name), a text node or
   * a document fragment.
   */
  public XMLNode createNodeFromType(short type, String namespace, String qname)
  {
    switch (type)
    {
    case Node.ELEMENT_NODE:
      return new XMLElement(this, namespace, qname);
    case Node.TEXT_NODE:
      return new XMLText(this, qname == null ? "" : qname);
    case Node.DOCUMENT_FRAGMENT_NODE:
      return new XMLDocumentFragment(this);
    default:
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "node type " + type);
    }
  }

  public Element createElement(String tagName) throws DOMException
  {
    return (Element) createNodeFromType(Node.ELEMENT_NODE, null, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
  {
    return (Element) createNodeFromType(Node.ELEMENT_NODE, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localpart)
    throws DOMException
  {
    return (Element) createNodeFromType(Node.ELEMENT_NODE, namespaceURI, qualifiedName);
  }

  public Text createTextNode(String data)
  {
    return (Text) createNodeFromType(Node.TEXT_NODE, null, data);
  }

  public org.w3c.dom.DocumentFragment createDocumentFragment()
  {
    return (org.w3c.dom.DocumentFragment) createNodeFromType(Node.DOCUMENT_FRAGMENT_NODE, null, null);
  }

  /**
   * A copy of this document (with its nodes when deep), made of this layer's classes.
   */
  public Node cloneNode(boolean deep)
  {
    XMLDocument copy = new XMLDocument();
    callUserDataHandlers(this, copy, org.w3c.dom.UserDataHandler.NODE_CLONED);
    cloneNode(copy, deep);
    copy.mEncoding = mEncoding;
    return copy;
  }

  /**
   * Sets the encoding print(OutputStream) writes in.
   */
  public void setEncoding(String encoding)
  {
    mEncoding = encoding;
  }

  /**
   * Writes the document in its encoding (UTF-8 unless set).
   */
  public void print(OutputStream out) throws IOException
  {
    print(out, mEncoding);
  }

  public void print(OutputStream out, String encoding) throws IOException
  {
    write(this, out, encoding);
  }

  public void print(PrintWriter out) throws IOException
  {
    write(this, out, mEncoding, true);
  }

  /**
   * Evaluates an XPath 1.0 expression with this document as the context node.
   * @return the selected nodes
   */
  public NodeList selectNodes(String xpath) throws XSLException
  {
    return selectNodes(this, xpath);
  }

  static NodeList selectNodes(Node context, String xpath) throws XSLException
  {
    try
    {
      XPath xp = XPathFactory.newDefaultInstance().newXPath();
      return (NodeList) xp.evaluate(xpath, context, XPathConstants.NODESET);
    }
    catch (Exception e)
    {
      throw new XSLException(e);
    }
  }

  /**
   * Serializes a node as XML in the given encoding, with an XML declaration for a document.
   */
  static void write(Node node, OutputStream out, String encoding) throws IOException
  {
    String enc = encoding == null ? "UTF-8" : encoding;
    Writer w = new OutputStreamWriter(out, enc);
    write(node, w, enc, node.getNodeType() == Node.DOCUMENT_NODE);
    w.flush();
  }

  static void write(Node node, Writer w, String encoding, boolean declaration) throws IOException
  {
    try
    {
      if (declaration)
        w.write("<?xml version=\"1.0\" encoding=\"" + (encoding == null ? "UTF-8" : encoding)
                + "\"?>\n");
      Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (encoding != null)
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
      t.transform(new DOMSource(node), new StreamResult(w));
      w.flush();
    }
    catch (javax.xml.transform.TransformerException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }
}
