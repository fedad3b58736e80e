/*
 * Replacement for the XMLDocumentFragment type of an outside XML parser library that no package
 * registry serves.  An Apache Xerces document fragment; XSLProcessor writes its results into one.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentFragmentImpl;
import org.w3c.dom.NodeList;

/**
 * A document fragment of an XMLDocument.
 */
public class XMLDocumentFragment extends DocumentFragmentImpl implements XMLNode
{
  private static final long serialVersionUID = 1L;

  XMLDocumentFragment(XMLDocument doc)
  {
    super(doc);
  }

  /**
   * @return the descendant elements named name ("*" for all), in document order
   */
  public NodeList getElementsByTagName(String name)
  {
    return XMLNodeList.descendants(this, name, new XMLNodeList());
  }
}
