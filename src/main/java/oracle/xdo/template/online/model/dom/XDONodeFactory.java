/*
 * Builds model elements for the layout template and copies a parsed W3C DOM layout into the
 * factory's XDODocument. The constructor adds a map from tag name to element class, and
 * createElement uses it, falling back to a plain XDOElement for names not in the map.
 * importDocument walks the top-level element children of the layout, and copy recurses through
 * each subtree, so all output lands in mDoc; a second import appends to the same document.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.chart.XDOChart;
import oracle.xdo.template.online.model.chart.XDOGraph;
import oracle.xdo.template.online.model.chart.XDOImageSize;
import oracle.xdo.template.online.model.chart.XDOLocalGridData;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDOSharedNodeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes the elements of the template (layout.xml) and reads a parsed layout into the model.
 */
public class XDONodeFactory extends XDOSharedNodeFactory
{
  public XDONodeFactory(XDODocument doc)
  {
    // The one-argument shared constructor sets no namespace and an empty prefix and registers the
    // shared tags first, so these puts add to that map; a put with the same name would replace the
    // shared entry.
    super(doc);
    mTags.put("Report", XDOReport::new);
    mTags.put("Page", XDOPage::new);
    mTags.put("Body", XDOBody::new);
    mTags.put("Header", XDOHeader::new);
    mTags.put("Footer", XDOFooter::new);
    mTags.put("Grid", XDOGrid::new);
    mTags.put("Column", XDOColumn::new);
    mTags.put("Row", XDORow::new);
    mTags.put("Cell", XDOCell::new);
    mTags.put("HeaderCell", XDOHeaderCell::new);
    mTags.put("ColumnCell", XDOColumnCell::new);
    mTags.put("Table", XDOTable::new);
    mTags.put("Crosstab", XDOCrosstab::new);
    mTags.put("Field", XDOField::new);
    mTags.put("TextBox", XDOTextBox::new);
    mTags.put("div", XDODiv::new);
    mTags.put("span", XDOSpan::new);
    mTags.put("p", XDOPara::new);
    mTags.put("b", XDOBold::new);
    mTags.put("i", XDOItalic::new);
    mTags.put("u", XDOUnderline::new);
    mTags.put("font", XDOFont::new);
    mTags.put("br", XDOBr::new);
    mTags.put("img", XDOIMG::new);
    mTags.put("object", XDOObject::new);
    mTags.put("Image", XDOImage::new);
    mTags.put("ExternalImage", XDOExternalImage::new);
    mTags.put("DynamicImage", XDODynamicImage::new);
    mTags.put("PageBreak", XDOPageBreak::new);
    mTags.put("Parameter", XDOParameter::new);
    mTags.put("Variable", XDOVariable::new);
    mTags.put("Property", XDOProperty::new);
    mTags.put("binding", XDOBinding::new);
    mTags.put("repeatWith", XDORepeatWith::new);
    mTags.put("RepeatSection", XDORepeatSection::new);
    mTags.put("Chart", XDOChart::new);
    // Gauge has no class of its own: it is built as an XDOChart whose qualified name stays Gauge.
    mTags.put("Gauge", XDOChart::new);
    mTags.put("Graph", XDOGraph::new);
    mTags.put("ImageSize", XDOImageSize::new);
    mTags.put("LocalGridData", XDOLocalGridData::new);
  }

  /**
   * Copies a parsed layout into this factory's document, each element as the class kept for its
   * name; text, CDATA and comments are copied as they are.
   * @return the factory's document
   */
  public XDODocument importDocument(Document layout)
  {
    // Only element children are copied, so top-level comments and processing instructions are
    // dropped; an empty layout returns mDoc unchanged.
    for (Node n = layout.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        mDoc.appendChild(copy((Element)n));
    }
    return mDoc;
  }

  private Node copy(Element src)
  {
    // getLocalName is null when the parser was not namespace-aware, so the node name is used; a
    // prefixed name such as x:Grid then matches no key and yields a plain XDOElement.
    String name = src.getLocalName() != null ? src.getLocalName() : src.getNodeName();
    XDOElement e = createElement(name);
    for (int i = 0; i < src.getAttributes().getLength(); i++)
    {
      Node a = src.getAttributes().item(i);
      // Attributes are set by node name with no namespace, so a prefixed attribute keeps its
      // prefix inside the name.
      e.setAttribute(a.getNodeName(), a.getNodeValue());
    }
    for (Node c = src.getFirstChild(); c != null; c = c.getNextSibling())
    {
      // CDATA becomes a plain text node, and other kinds of node, such as processing instructions,
      // are skipped.
      if (c.getNodeType() == Node.ELEMENT_NODE)
        e.appendChild(copy((Element)c));
      else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
        e.appendChild(mDoc.createTextNode(c.getNodeValue()));
      else if (c.getNodeType() == Node.COMMENT_NODE)
        e.appendChild(mDoc.createComment(c.getNodeValue()));
    }
    return e;
  }
}
