package oracle.xdo.template.excel.xliff;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The frame of an XLIFF 1.1 document of an Excel template: xliff/file with the source language,
 * a header naming the product the template belongs to, and the body for the trans-units.
 */
public class XLIFFHeaderInfo
{
  private static final String NS = "urn:oasis:names:tc:xliff:document:1.1";

  private String mProductName = null;
  private String mSourceLanguage = "en-US";

  public XLIFFHeaderInfo(XMLDocument doc)
  {
  }

  public void setProductName(String name)
  {
    mProductName = name;
  }

  /**
   * Adds the frame to the document and returns its body.
   */
  public XMLElement generateXLIFFHeader(XMLDocument doc)
  {
    XMLElement xliff = (XMLElement) doc.createElementNS(NS, "xliff");
    xliff.setAttribute("version", "1.1");
    doc.appendChild(xliff);
    XMLElement file = (XMLElement) doc.createElementNS(NS, "file");
    file.setAttribute("original", "excel-template");
    file.setAttribute("source-language", mSourceLanguage);
    file.setAttribute("target-language", mSourceLanguage);
    file.setAttribute("datatype", "x-excel-template");
    xliff.appendChild(file);
    XMLElement header = (XMLElement) doc.createElementNS(NS, "header");
    if (mProductName != null)
    {
      XMLElement group = (XMLElement) doc.createElementNS(NS, "prop-group");
      XMLElement prop = (XMLElement) doc.createElementNS(NS, "prop");
      prop.setAttribute("prop-type", "xliff-product-name");
      prop.addText(mProductName);
      group.appendChild(prop);
      header.appendChild(group);
    }
    file.appendChild(header);
    XMLElement body = (XMLElement) doc.createElementNS(NS, "body");
    file.appendChild(body);
    return body;
  }
}
