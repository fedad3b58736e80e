package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.model.chart.XDOLocalGridData;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Path algebra on the absolute data paths of a template (/DATA/G1/ROW/AMT).
 */
public class XDOUtil
{
  private XDOUtil()
  {
  }

  private static String[] steps(String path)
  {
    List<String> l = new ArrayList<String>();
    for (String s : path.split("/"))
    {
      if (s.length() > 0)
        l.add(s);
    }
    return l.toArray(new String[0]);
  }

  /**
   * @return the leading steps a and b share, as a path ("/A/B"), "" when none
   */
  public static String pathIntersect(String a, String b)
  {
    if (a == null || b == null)
      return "";
    String[] sa = steps(a);
    String[] sb = steps(b);
    StringBuilder sb2 = new StringBuilder();
    for (int i = 0; i < sa.length && i < sb.length && sa[i].equals(sb[i]); i++)
      sb2.append('/').append(sa[i]);
    return sb2.toString();
  }

  /**
   * @return {common path, "../" for each step of a below the common path, the steps of b below
   *         the common path starting with '/'}; for /A/B/C and /A/D: {"/A", "../../", "/D"}
   */
  public static String[] pathDifferenceOffsets(String a, String b)
  {
    if (b == null)
      b = "";
    if (a == null || !a.startsWith("/"))
      return new String[] { "", "", b };
    String common = pathIntersect(a, b);
    int up = steps(a).length - steps(common).length;
    StringBuilder ups = new StringBuilder();
    for (int i = 0; i < up; i++)
      ups.append("../");
    String rest = b.startsWith(common) ? b.substring(common.length()) : b;
    return new String[] { common, ups.toString(), rest };
  }

  /**
   * @return the steps of a below b, starting with '/' ("" when b is not a leading part of a)
   */
  public static String pathMinus(String a, String b)
  {
    if (a == null || b == null)
      return "";
    if (a.equals(b))
      return "";
    if (a.startsWith(b) && (b.endsWith("/") || a.charAt(b.length()) == '/'))
      return a.substring(b.endsWith("/") ? b.length() - 1 : b.length());
    return "";
  }

  /**
   * @return up (a "../" prefix) followed by path, or path when up is empty
   */
  public static String convertPath(String path, String up)
  {
    if (up == null || up.length() == 0)
      return path;
    return up.endsWith("/") ? up + path : up + "/" + path;
  }

  /**
   * @return the leading steps all paths share
   */
  public static String extractMaxCommonPath(List paths)
  {
    String common = null;
    for (Object o : paths)
    {
      if (o == null)
        continue;
      common = common == null ? (String)o : pathIntersect(common, (String)o);
    }
    return common == null ? "" : common;
  }

  /**
   * @return the longest path of the list, "" when none
   */
  public static String deriveLongestPath(List<String> paths)
  {
    String longest = "";
    if (paths != null)
    {
      for (String p : paths)
      {
        if (p != null && p.length() > longest.length())
          longest = p;
      }
    }
    return longest;
  }

  /**
   * @return the longest of the field paths' parent paths
   */
  public static String deriveLongestContextPath(List<String> fieldPaths)
  {
    List<String> ctx = new ArrayList<String>();
    for (String p : fieldPaths)
    {
      if (p != null && p.lastIndexOf('/') > 0)
        ctx.add(p.substring(0, p.lastIndexOf('/')));
    }
    return deriveLongestPath(ctx);
  }

  /**
   * @return path with its leading context ctx replaced by repl (/A/B/C, /A/B, . gives ./C); path
   *         itself when it is not below ctx
   */
  public static String deriveContextBoundPath(String path, String ctx, String repl)
  {
    if (path == null || ctx == null || ctx.length() == 0)
      return path;
    if (path.equals(ctx))
      return repl;
    String rest = pathMinus(path, ctx);
    return rest.length() > 0 ? repl + rest : path;
  }

  /**
   * @return the common path of the parents of the binding selects below the design node
   */
  public static String deriveBindingContextPath(XMLElement node)
  {
    return bindingContext(node);
  }

  public static String deriveBindingContextPath(XDOLocalGridData node)
  {
    return bindingContext(node);
  }

  private static String bindingContext(Element node)
  {
    NodeList l = node.getElementsByTagName("binding");
    List<String> parents = new ArrayList<String>();
    for (int i = 0; i < l.getLength(); i++)
    {
      String sel = ((Element)l.item(i)).getAttribute("select");
      if (sel.startsWith("/") && sel.lastIndexOf('/') > 0)
        parents.add(sel.substring(0, sel.lastIndexOf('/')));
    }
    return extractMaxCommonPath(parents);
  }

  /**
   * Sorts a row repeater on its group key when it has no sort yet.
   * @param nested the repeater is inside another repeater (the key is then relative too)
   */
  public static void addDefaultSortElement(TableHelper th, XDOElement repeater, boolean nested)
  {
    for (Node c = repeater.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element && "xsl:sort".equals(c.getNodeName()))
        return;
    }
    String key = repeater.getAttribute("group-by");
    if (key.length() == 0)
      return;
    XDOElement sort = ((oracle.xdo.template.online.model.xsl.XslNodeFactory)th.mXslNodeFactory)
      .createElementWithSelect("sort", key);
    repeater.insertBefore(sort, repeater.getFirstChild());
  }
}
