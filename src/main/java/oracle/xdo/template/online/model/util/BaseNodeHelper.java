package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.dom.XDOField;
import oracle.xdo.template.online.model.dom.XDOTable;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.xsl.XslForEach;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the helpers that turn a template item into XSL and XSL-FO: the item's filter and
 * column paths, and the path, property and field utilities they share.
 */
public class BaseNodeHelper
{
  protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template.online.model.util");

  protected IResultNodeFactory mFactory;
  private String mNodeFilter;
  private List<String> mColumnPaths = new ArrayList<String>();

  public BaseNodeHelper(IResultNodeFactory factory)
  {
    mFactory = factory;
  }

  /**
   * @return the kind of helper: 100 chart, 110 table, 120 crosstab, 160 grid, 180 repeater
   */
  public int getHelperType()
  {
    return 0;
  }

  /**
   * @param filter the filter Property of the item
   */
  public void setNodeFilter(String filter)
  {
    mNodeFilter = filter;
  }

  public String getNodeFilter()
  {
    return mNodeFilter;
  }

  /**
   * Records the binding of a column label.
   */
  public void addColumnPath(String path)
  {
    mColumnPaths.add(path);
  }

  public List<String> getColumnPaths()
  {
    return mColumnPaths;
  }

  /**
   * @return the last step of a path (/A/B/C gives C)
   */
  public static String getPathEnd(String path)
  {
    if (path == null)
      return null;
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * @return the path without its last step (/A/B/C gives /A/B, C gives "")
   */
  public static String parentPath(String path)
  {
    if (path == null)
      return null;
    int i = path.lastIndexOf('/');
    return i < 0 ? "" : path.substring(0, i);
  }

  /**
   * @return a template length (pixels unless a unit is given) in points for XSL-FO
   */
  public static String dpiConversion(String len)
  {
    return XDODataUtility.convertFoLength(len);
  }

  /**
   * @return the value of the item's Property with that key, null when none
   */
  public static String getPropertyValue(XDOElement item, String key)
  {
    if (item == null)
      return null;
    for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if ("Property".equals(n.getNodeName()) && key.equals(((Element)n).getAttribute("key")))
        return ((Element)n).getAttribute("value");
    }
    return null;
  }

  /**
   * @return true when the labels repeat over a binding with a select
   */
  public static boolean isValidMatrixItem(XDOElement labels)
  {
    NodeList l = labels.getElementsByTagName("binding");
    for (int i = 0; i < l.getLength(); i++)
    {
      if (((Element)l.item(i)).getAttribute("select").length() > 0)
        return true;
    }
    return false;
  }

  /**
   * @return true when the data values hold a Field or a formula
   */
  public static boolean isValidMatrixItem(XDODataValues values)
  {
    return values.getElementsByTagName("Field").getLength() > 0
           || values.getElementsByTagName("formula").getLength() > 0;
  }

  /**
   * @return the document element of doc
   */
  public static XMLElement getDocumentElement(XMLDocument doc)
  {
    return (XMLElement)doc.getDocumentElement();
  }

  /**
   * @return the nearest for-each or for-each-group at or above the output element, null when
   *         none
   */
  public static XDOElement getParentRepeater(XDOElement elem)
  {
    Node n = elem;
    while (n instanceof XDOElement)
    {
      if (n instanceof XslForEach || n instanceof XslForEachGroup)
        return (XDOElement)n;
      n = n.getParentNode();
    }
    return null;
  }

  /**
   * Copies the field's properties into a data utility, and its style properties onto the output
   * element.
   * @return the data utility of the field
   */
  public static XDODataUtility copyProperties(XDOField field, XDOElement elem)
  {
    XDODataUtility du = new XDODataUtility();
    for (Node n = field.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!"Property".equals(n.getNodeName()))
        continue;
      String k = ((Element)n).getAttribute("key");
      String v = ((Element)n).getAttribute("value");
      du.addProperty(k, v);
      if ("formatType".equals(k) && v.length() > 0)
        du.setType(v);
      else if (k.startsWith("url") && v.length() > 0)
        du.prepareUrl(v);
    }
    du.applyProperties(elem);
    return du;
  }

  /**
   * Puts the field's value into the inline: an xsl:value-of of path, formatted by the field's
   * mask (xdoxslt:xdo_format_number for numbers, xdo_format_date or ms_format_date for dates),
   * inside a link when the field has one; the inline goes into parent, in an fo:block when
   * needBlock.
   */
  public static void makeFormattedField(FoNodeFactory fo, XslNodeFactory xsl,
                                        XDODataUtility du, XDOElement inline, String path,
                                        XDOElement parent, boolean needBlock)
  {
    String sel = path;
    String mask = du.getFormatMask();
    String type = du.getType();
    if (mask != null && "number".equals(type))
      sel = "xdoxslt:xdo_format_number($_XDOXSLTCTX, " + path + ", '" + mask + "')";
    else if (mask != null && "date".equals(type))
    {
      String func = "oracle".equals(du.getProperty("formatStyle")) ?
        "xdoxslt:xdo_format_date" : "xdoxslt:ms_format_date";
      sel = func + "($_XDOXSLTCTX, " + path + ", '" + mask + "')";
    }
    XDOElement valueOf = xsl.createValueOfElement(sel, false);
    valueOf.setAttribute("xdofo:field-name", path);
    XDOElement target = inline;
    String link = du.getMainLink();
    if (link != null && link.length() > 0)
    {
      XDOElement a = fo.createElement("basic-link");
      a.setAttribute("external-destination", "url('" + link + "')");
      inline.appendChild(a);
      target = a;
    }
    target.appendChild(valueOf);
    if (needBlock)
    {
      XDOElement block = fo.createElement("block");
      block.appendChild(inline);
      parent.appendChild(block);
    }
    else
      parent.appendChild(inline);
  }

  /**
   * @return the table's filter Property as a predicate on its rows ("[...]"), "" when none
   */
  public static String getNodeFilterString(XDOTable table, Map<String,String> types)
  {
    String f = getPropertyValue(table, "filter");
    if (f != null && f.length() > 0)
      return "[" + f + "]";
    return XDOFilterHelper.createFilterPredict((Element)table, null, types);
  }
}
