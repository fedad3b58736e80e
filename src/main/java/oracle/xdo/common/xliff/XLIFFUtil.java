package oracle.xdo.common.xliff;

import java.util.ArrayList;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Base of the XLIFF extraction of a template kind: the subclass collects the trans-units of its
 * template, this class writes them as an XLIFF 1.1 document.
 */
public abstract class XLIFFUtil extends CommonXLIFFUtil
{
  /**
   * @return the XLIFF document of the translatable texts of the template
   */
  public abstract XMLDocument extractXLIFF(XMLDocument template);

  /**
   * Adds a unit whose target is its source, when the text is translatable (see
   * CommonXLIFFProperty.canTranslate; a null text is not).
   */
  protected void addTransUnit(String id, String text, ArrayList<TransUnit> units)
  {
    if (new CommonXLIFFProperty().canTranslate(text))
      units.add(new TransUnit(id, text, text, -1, null));
  }

  /**
   * Writes the units as an XLIFF document: xliff/file/(header, body/trans-unit*).  No units (or
   * null, when the extraction failed) give an empty body.
   */
  protected XMLDocument generateXLIFF(ArrayList<TransUnit> units)
  {
    CommonXLIFFProperty props = new CommonXLIFFProperty();
    XMLDocument doc = new XMLDocument();
    XMLElement xliff = (XMLElement) doc.createElementNS(XLIFF_NAMESPACE, "xliff");
    xliff.setAttribute("version", "1.1");
    doc.appendChild(xliff);
    XMLElement file = (XMLElement) doc.createElementNS(XLIFF_NAMESPACE, "file");
    file.setAttribute("original", "template");
    file.setAttribute("source-language", props.getSourceLanguage());
    file.setAttribute("target-language", props.getSourceLanguage());
    file.setAttribute("datatype", "xml");
    xliff.appendChild(file);
    file.appendChild(doc.createElementNS(XLIFF_NAMESPACE, "header"));
    XMLElement body = (XMLElement) doc.createElementNS(XLIFF_NAMESPACE, "body");
    file.appendChild(body);
    for (int i = 0; units != null && i < units.size(); i++)
      body.appendChild(makeTransUnit(doc, units.get(i), props));
    return doc;
  }
}
