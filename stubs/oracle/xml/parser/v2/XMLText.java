/*
 * Replacement for the XMLText type of an outside XML parser library that no package registry
 * serves.  An Apache Xerces text node (TextImpl).
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.TextImpl;

/**
 * A text node of an XMLDocument.
 */
public class XMLText extends TextImpl implements XMLNode
{
  private static final long serialVersionUID = 1L;

  XMLText(XMLDocument doc, String data)
  {
    super(doc, data);
  }

  /**
   * @return the characters of the node
   */
  public String getText()
  {
    return getData();
  }
}
