package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.model.api.Chart;
import oracle.xdo.template.online.model.dom.XDORepeatSection;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Filters of a report item become XPath predicates. A filter is
 * <pre>
 *   &lt;filter operator="greaterThan" field="/DATA/ROW/AMT"&gt;&lt;value&gt;3&lt;/value&gt;&lt;/filter&gt;
 * </pre>
 * (column= may stand for field=, Value for value), a child of the item or of its
 * &lt;filters&gt;. Operators: equal, notEqual, greaterThan, greaterThanEqual, lessThan,
 * lessThanEqual, between (two values), contains, startsWith; top_n and bottom_n are made by the
 * modelers themselves.
 */
public class XDOFilterHelper
{
  private XDOFilterHelper()
  {
  }

  /**
   * @return the filter elements of a report item
   */
  public static NodeList getFilterList(Element item)
  {
    final List<Node> l = new ArrayList<Node>();
    for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if ("filter".equals(n.getNodeName()))
        l.add(n);
      else if ("filters".equals(n.getNodeName()))
      {
        for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling())
        {
          if ("filter".equals(f.getNodeName()))
            l.add(f);
        }
      }
    }
    return new NodeList()
    {
      public Node item(int i)
      {
        return i >= 0 && i < l.size() ? l.get(i) : null;
      }

      public int getLength()
      {
        return l.size();
      }
    };
  }

  private static String field(Element filter)
  {
    String f = filter.getAttribute("column");
    return f.length() > 0 ? f : filter.getAttribute("field");
  }

  private static NodeList values(Element filter)
  {
    NodeList v = filter.getElementsByTagName("Value");
    return v.getLength() > 0 ? v : filter.getElementsByTagName("value");
  }

  private static String value(String type, String v)
  {
    if ("number".equals(type))
      return "number(" + v + ")";
    return "'" + v.replace("'", "''") + "'";
  }

  /**
   * @return the predicate (without brackets) of one filter on field, "" for top_n, bottom_n or
   *         a filter without value
   */
  public static String makeFilter(String type, NodeList vList, String op, String field)
  {
    if (vList == null || vList.getLength() == 0 || op == null)
      return "";
    String v1 = vList.item(0).getTextContent();
    String lhs = "number".equals(type) ? "number(" + field + ")" : field;
    String x = value(type, v1);
    if ("equal".equals(op))
      return lhs + " = " + x;
    if ("notEqual".equals(op))
      return lhs + " != " + x;
    if ("greaterThan".equals(op))
      return lhs + " > " + x;
    if ("greaterThanEqual".equals(op))
      return lhs + " >= " + x;
    if ("lessThan".equals(op))
      return lhs + " < " + x;
    if ("lessThanEqual".equals(op))
      return lhs + " <= " + x;
    if ("between".equals(op) && vList.getLength() > 1)
      return lhs + " >= " + x + " and " + lhs + " <= "
             + value(type, vList.item(1).getTextContent());
    if ("contains".equals(op))
      return "contains(" + field + ", " + value(null, v1) + ")";
    if ("startsWith".equals(op))
      return "starts-with(" + field + ", " + value(null, v1) + ")";
    return "";
  }

  /**
   * @return pred joined by "and" with the predicate of one more filter
   */
  public static String attachFilter(String pred, String type, NodeList vList, String op,
                                    String field)
  {
    String p = makeFilter(type, vList, op, field);
    if (p.length() == 0)
      return pred;
    return pred == null || pred.length() == 0 ? p : pred + " and " + p;
  }

  /**
   * @return the filters of the item as a predicate on the nodes at sel ("[AMT > 3]"), "" when
   *         none applies
   */
  public static String createFilterPredict(Element item, String sel, Map<String,String> types)
  {
    String p = getFilterPredicateString(item, sel, types);
    return p.length() == 0 ? "" : "[" + p + "]";
  }

  public static String createFilterPredict(XMLElement item, String sel, Map<String,String> types)
  {
    return createFilterPredict((Element)item, sel, types);
  }

  public static String createFilterPredict(XDORepeatSection item, String sel,
                                           Map<String,String> types)
  {
    return createFilterPredict((Element)item, sel, types);
  }

  /**
   * @return the filters of the item as a predicate (without brackets) on the nodes at path:
   *         fields below path are taken relative to it, other fields are skipped
   */
  public static String getFilterPredicateString(XDOElement item, String path,
                                                Map<String,String> types)
  {
    return getFilterPredicateString((Element)item, path, types);
  }

  private static String getFilterPredicateString(Element item, String path,
                                                 Map<String,String> types)
  {
    String pred = "";
    NodeList l = getFilterList(item);
    for (int i = 0; i < l.getLength(); i++)
    {
      Element f = (Element)l.item(i);
      String fld = field(f);
      String rel = relative(fld, path);
      if (rel != null)
        pred = attachFilter(pred, types == null ? null : types.get(fld), values(f),
                            f.getAttribute("operator"), rel);
    }
    return pred;
  }

  /**
   * @return fld relative to the node at path (/D/R/AMT at /D/R gives AMT); fld itself when path
   *         is not absolute; null when fld is not below path
   */
  private static String relative(String fld, String path)
  {
    if (fld == null || fld.length() == 0)
      return null;
    if (path == null || !path.startsWith("/"))
      return fld;
    int p = path.indexOf('[');
    String base = p > 0 ? path.substring(0, p) : path;
    String rest = XDOUtil.pathMinus(fld, base);
    return rest.length() > 1 ? rest.substring(1) : null;
  }

  /**
   * @return parent path of each filter's field to its predicate on that field's leaf
   */
  public static Map<String,String> derivePredictMap(XMLElement item, Map<String,String> types)
  {
    Map<String,String> m = new TreeMap<String,String>();
    NodeList l = getFilterList(item);
    for (int i = 0; i < l.getLength(); i++)
    {
      Element f = (Element)l.item(i);
      String fld = field(f);
      int ix = fld.lastIndexOf('/');
      if (ix <= 0)
        continue;
      String ctx = fld.substring(0, ix);
      m.put(ctx, attachFilter(m.get(ctx), types == null ? null : types.get(fld), values(f),
                              f.getAttribute("operator"), fld.substring(ix + 1)));
    }
    return m;
  }

  /**
   * @return parent path of each field to the predicate field = value (parallel arrays)
   */
  public static Map<String,String> makePredictMap(String[] paths, String[] values,
                                                  Map<String,String> types, String ctx)
  {
    Map<String,String> m = new TreeMap<String,String>();
    if (paths == null || values == null)
      return m;
    for (int i = 0; i < paths.length && i < values.length; i++)
    {
      if (paths[i] == null || values[i] == null || paths[i].lastIndexOf('/') <= 0)
        continue;
      int ix = paths[i].lastIndexOf('/');
      String c = paths[i].substring(0, ix);
      String leaf = paths[i].substring(ix + 1);
      String type = types == null ? null : types.get(paths[i]);
      String p = ("number".equals(type) ? "number(" + leaf + ")" : leaf) + " = "
                 + value(type, values[i]);
      String old = m.get(c);
      m.put(c, old == null || old.length() == 0 ? p : old + " and " + p);
    }
    return m;
  }

  /**
   * @return path with each predicate of the map after the step whose path it is keyed by
   */
  public static String getFilteredSelect(String path, Map<String,String> preds)
  {
    if (path == null || preds == null || preds.isEmpty() || !path.startsWith("/"))
      return path;
    StringBuilder sb = new StringBuilder();
    StringBuilder plain = new StringBuilder();
    for (String step : path.substring(1).split("/"))
    {
      plain.append('/').append(step);
      sb.append('/').append(step);
      String p = preds.get(plain.toString());
      if (p != null && p.length() > 0)
        sb.append('[').append(p).append(']');
    }
    return sb.toString();
  }

  /**
   * @return the select with the filters given by path and value arrays applied
   */
  public static String deriveFilteredBindingSelect(String select, String[] paths,
                                                   String[] values, Map<String,String> types)
  {
    return getFilteredSelect(select, makePredictMap(paths, values, types, select));
  }

  /**
   * @return sel with the positional filter as one more predicate
   */
  public static String appendPositionalFilter(String sel, String filter)
  {
    if (filter == null || filter.length() == 0)
      return sel;
    return sel + "[" + filter + "]";
  }

  /**
   * The top_n / bottom_n filter of a chart on its row dimension (on its column dimension when it
   * has no rows): a variable holding the tuples of the context that makeCompositeTuple builds, only
   * the n whose measure on the filter's field (else the first) is largest (top_n) or smallest.
   * @return the variable in a fragment, null when the chart has no such filter
   */
  public static DocumentFragment createTupleModelForChartFilter(ChartHelper helper,
                                                                XMLElement chart,
                                                                XslNodeFactory fac,
                                                                XDOElement ctxVar,
                                                                boolean isRow)
  {
    int dim = isRow ? helper.getRowDimension() : helper.getColumnDimension();
    if (dim == 0 || !isRow && helper.getRowDimension() > 0)
      return null;
    NodeList l = getFilterList(chart);
    for (int i = 0; i < l.getLength(); i++)
    {
      Element f = (Element)l.item(i);
      String op = f.getAttribute("operator");
      if (!("top_n".equals(op) || "bottom_n".equals(op)) || values(f).getLength() == 0)
        continue;
      String n = values(f).item(0).getTextContent().trim();
      int m = 0;
      for (int j = 0; j < helper.getNumMeasures(); j++)
      {
        if (field(f).equals(helper.getMeasureInfoList().get(j).getFieldPath()))
          m = j;
      }
      String name = isRow ? Chart.R_TUPLES : Chart.C_TUPLES;
      DocumentFragment frag = fac.getDocumentNode().createDocumentFragment();
      XDOElement var = fac.createElement("variable");
      var.setAttribute("name", name);
      frag.appendChild(var);
      var.appendChild(helper.makeCompositeTuple(fac, dim, ctxVar, name, isRow));
      XDOElement forEach = fac.createElementWithSelect("for-each", "$" + name + "/tuple");
      XDOElement sort = fac.createElementWithSelect("sort", Chart.MEASURE_MEMBER[m]);
      sort.setAttribute("data-type", "number");
      sort.setAttribute("order", "top_n".equals(op) ? "descending" : "ascending");
      forEach.appendChild(sort);
      XDOElement copy = fac.createElementWithSelect("copy-of", ".");
      forEach.appendChild(fac.createIfElementWithTestAndChild("position() <= " + n, copy));
      var.appendChild(forEach);
      return frag;
    }
    return null;
  }
}
