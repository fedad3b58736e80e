package oracle.xdo.template.fo.xml2xsd;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Builds an XML schema from the items of a data model: one xsd:element per element path, nested
 * as the paths are.  An item with children gets a complexType with a sequence of them, a leaf is of
 * type xsd:string.  A child used more often than its parent may repeat
 * (maxOccurs="unbounded"); every child is optional (minOccurs="0"), as the counts cannot tell
 * whether each parent has it.  Elements in the namespace of the top element are declared in the
 * schema's target namespace; elements of other namespaces are allowed through xsd:any.
 */
public class ItemData2Dom
{
  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  private ItemData mRoot;
  private boolean mMixed = true;
  private String mTargetNs;

  /**
   * @param items all items of a data model, the root among them (in any order)
   */
  public ItemData2Dom (ItemData[] items)
  {
    for (int i = 0; items != null && i < items.length; i++)
    {
      if (items[i].isRoot ())
        mRoot = items[i];
    }
  }

  /**
   * Sets the mixed attribute of the complex types (true by default).
   */
  public void setMixed (boolean mixed)
  {
    mMixed = mixed;
  }

  public XMLDocument getDocument ()
  {
    XMLDocument doc = new XMLDocument ();
    XMLElement schema = (XMLElement) doc.createElementNS (XSD_NS, "xsd:schema");
    schema.setAttribute ("xmlns:xsd", XSD_NS);
    doc.appendChild (schema);
    ItemData[] tops = mRoot == null ? new ItemData[0] : mRoot.getChildren ();
    if (tops.length > 0)
      mTargetNs = tops[0].getNamespaceURI ();
    if (mTargetNs != null)
    {
      schema.setAttribute ("targetNamespace", mTargetNs);
      schema.setAttribute ("elementFormDefault", "qualified");
    }
    for (int i = 0; i < tops.length; i++)
      addElement (doc, schema, tops[i], null, 1);
    newLine (doc, schema, 0);
    return doc;
  }

  private void addElement (XMLDocument doc, XMLElement parent, ItemData item,
    ItemData parentItem, int depth)
  {
    newLine (doc, parent, depth);
    XMLElement el;
    String ns = item.getNamespaceURI ();
    boolean foreign = ns == null ? mTargetNs != null : !ns.equals (mTargetNs);
    if (foreign)
    {
      el = (XMLElement) doc.createElementNS (XSD_NS, "xsd:any");
      el.setAttribute ("namespace", ns == null ? "##local" : ns);
      el.setAttribute ("processContents", "skip");
    }
    else
    {
      el = (XMLElement) doc.createElementNS (XSD_NS, "xsd:element");
      el.setAttribute ("name", item.getLocalName ());
    }
    if (parentItem != null)
    {
      el.setAttribute ("minOccurs", "0");
      if (item.getUsageCount () > parentItem.getUsageCount ())
        el.setAttribute ("maxOccurs", "unbounded");
    }
    parent.appendChild (el);
    if (foreign) return;

    ItemData[] children = item.getChildren ();
    if (children.length == 0)
    {
      el.setAttribute ("type", "xsd:string");
      return;
    }
    newLine (doc, el, depth + 1);
    XMLElement type = (XMLElement) doc.createElementNS (XSD_NS, "xsd:complexType");
    type.setAttribute ("mixed", String.valueOf (mMixed));
    el.appendChild (type);
    newLine (doc, type, depth + 2);
    XMLElement seq = (XMLElement) doc.createElementNS (XSD_NS, "xsd:sequence");
    type.appendChild (seq);
    for (int i = 0; i < children.length; i++)
      addElement (doc, seq, children[i], item, depth + 3);
    newLine (doc, seq, depth + 2);
    newLine (doc, type, depth + 1);
    newLine (doc, el, depth);
  }

  /**
   * Indents what follows in the element by two spaces a level.
   */
  private static void newLine (XMLDocument doc, XMLElement el, int depth)
  {
    StringBuffer sb = new StringBuffer ("\n");
    for (int i = 0; i < depth; i++)
      sb.append ("  ");
    el.addText (sb.toString ());
  }
}
