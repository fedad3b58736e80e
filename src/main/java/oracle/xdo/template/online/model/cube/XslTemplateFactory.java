package oracle.xdo.template.online.model.cube;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes the xsl: elements the generated templates are built of, and the global parameters every
 * generated stylesheet declares.
 */
public class XslTemplateFactory
{
  public static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";
  public static final String XDOXSLT_NS =
    "http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions";
  public static final String XDOFO_NS = "http://xmlns.oracle.com/oxp/fo/extensions";

  /**
   * The parameters FOProcessor passes to a template, and the chart parameters with their default
   * values (null: empty).
   */
  private static final String[][] PARAMS = {
    { "_XDOCTX", null }, { "_XDOLOCALE", "'en-US'" }, { "_XDOTIMEZONE", "'UTC'" },
    { "_XDOCALENDAR", "'GREGORIAN'" }, { "_XDODFOVERRIDE", null }, { "_XDOCURMASKS", null },
    { "_XDONFSEPARATORS", null }, { "_XDOCHARTTYPE", "'image/svg+xml'" },
    { "_XDOOUTPUTFORMAT", "'application/pdf'" } };

  private XMLDocument mDoc;

  public XslTemplateFactory(XMLDocument doc)
  {
    mDoc = doc;
  }

  /**
   * @return xsl:name
   */
  public Element createElement(String name)
  {
    return mDoc.createElementNS(XSL_NS, "xsl:" + name);
  }

  /**
   * @return xsl:variable name=
   */
  public Element createVariable(String name)
  {
    Element e = createElement("variable");
    e.setAttribute("name", name);
    return e;
  }

  /**
   * @return xsl:call-template name=
   */
  public Element createCallTemplate(String name)
  {
    Element e = createElement("call-template");
    e.setAttribute("name", name);
    return e;
  }

  /**
   * @return xsl:with-param name= select=
   */
  public Node createWithParam(String name, String select)
  {
    Element e = createElement("with-param");
    e.setAttribute("name", name);
    e.setAttribute("select", select);
    return e;
  }

  /**
   * Declares on the stylesheet the xdoxslt and xdofo namespaces, the global parameters and the
   * formatter context $_XDOXSLTCTX the xdoxslt functions take, before its first child.
   */
  public void createGlobalParameters(Element stylesheet)
  {
    stylesheet.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xdoxslt", XDOXSLT_NS);
    stylesheet.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xdofo", XDOFO_NS);
    Node first = stylesheet.getFirstChild();
    for (String[] p : PARAMS)
    {
      Element e = createElement("param");
      e.setAttribute("name", p[0]);
      e.setAttribute("select", p[1] == null ? "''" : p[1]);
      stylesheet.insertBefore(e, first);
    }
    Element ctx = createVariable("_XDOXSLTCTX");
    ctx.setAttribute("select", "xdoxslt:set_xslt_locale($_XDOCTX, $_XDOLOCALE, $_XDOTIMEZONE, "
                     + "$_XDOCALENDAR, $_XDODFOVERRIDE, $_XDOCURMASKS, $_XDONFSEPARATORS)");
    stylesheet.insertBefore(ctx, first);
  }
}
