package oracle.xdo.template.online.model.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.model.dom.XDOField;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What a field shows and how: its paths, type, style properties, format, link, text decoration,
 * formula and running total; and the length conversions of template measures (pixels at 96 per
 * inch) to XSL-FO and HTML lengths.
 */
public class XDODataUtility
{
  /**
   * Style properties a field's value carries into its cell.
   */
  public static Set<String> FIELD_STYLE_KEYS = new HashSet<String>(Arrays.asList(
    "font-family", "font-size", "font-weight", "font-style", "color", "background-color",
    "text-decoration", "text-align", "vertical-align"));

  /**
   * Running-total variables of the run: variable name to the field it sums.
   */
  private static ThreadLocal<Map<String,String>> sCumVars =
    ThreadLocal.withInitial(LinkedHashMap::new);

  private Map<String,String> mProperties = new LinkedHashMap<String,String>();
  private String mType;
  private String mFieldPath;
  private String mContextPath;
  private String mRelativePath;
  private String mFormula;
  private XMLElement mFormulaNode;
  private String mMainLink;
  private String mReqKey;
  private String mBindPath;
  private String mTextDecoration;
  private String mCumVar;

  public XDODataUtility()
  {
  }

  // ---------------------------------------------------------------- lengths

  /**
   * @return the length in millipoints (1in = 72000); a number without unit is in pixels
   */
  public static double convertLength(String len)
  {
    if (len == null)
      return 0;
    String s = len.trim();
    int i = 0;
    while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'
                              || s.charAt(i) == '-'))
      i++;
    if (i == 0)
      return 0;
    double v = Double.parseDouble(s.substring(0, i));
    String unit = s.substring(i).trim().toLowerCase();
    double pt;
    if ("pt".equals(unit))
      pt = v;
    else if ("in".equals(unit))
      pt = v * 72;
    else if ("cm".equals(unit))
      pt = v * 72 / 2.54;
    else if ("mm".equals(unit))
      pt = v * 72 / 25.4;
    else if ("pc".equals(unit))
      pt = v * 12;
    else if ("em".equals(unit))
      pt = v * 10;
    else
      pt = v * 72 / 96;
    return pt * 1000;
  }

  private static boolean isLength(String s)
  {
    return s != null && s.matches("-?[0-9.]+\\s*(px|pt|in|cm|mm|pc|em)?");
  }

  private static String points(double millipoints)
  {
    double pt = Math.round(millipoints / 10.0) / 100.0;
    return (pt == Math.floor(pt) ? String.valueOf((long)pt) : String.valueOf(pt)) + "pt";
  }

  /**
   * @return a length in points for XSL-FO ("96px" gives "72pt"); other values (auto, 50%) as
   *         they are
   */
  public static String convertFoLength(String len)
  {
    if (len == null || !isLength(len.trim()))
      return len;
    return points(convertLength(len));
  }

  /**
   * Same as convertFoLength: the measures of a template element.
   */
  public static String convertMeasure(String len)
  {
    return convertFoLength(len);
  }

  /**
   * @return each length of a compound value converted ("1px solid #000000" gives
   *         "0.75pt solid #000000")
   */
  public static String convertCompoundMeasure(String value)
  {
    if (value == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (String tok : value.trim().split("\\s+"))
    {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(convertFoLength(tok));
    }
    return sb.toString();
  }

  /**
   * @return the length in whole pixels, 0 when not a length
   */
  public static int convertLengthForHtml(String len)
  {
    if (len == null || !isLength(len.trim()))
      return 0;
    return (int)Math.round(convertLength(len) / 1000.0 * 96 / 72);
  }

  // ---------------------------------------------------------------- statics of the run

  /**
   * @return true when a running total was registered in this run
   */
  public static boolean hasCumsum()
  {
    return !sCumVars.get().isEmpty();
  }

  /**
   * @return the running-total variables of the run (name to field)
   */
  public static Map<String,String> getGlobalVarMap()
  {
    return sCumVars.get();
  }

  /**
   * Forgets the running totals of an earlier run.
   */
  public static void resetGlobalVars()
  {
    sCumVars.get().clear();
  }

  /**
   * @return the conditionalFormatting child of the field when it holds a condition, else null
   */
  public static XMLElement checkConditionalFormatting(XDOField field)
  {
    NodeList l = field.getChildrenByTagName("conditionalFormatting");
    if (l.getLength() == 0)
      return null;
    XMLElement cf = (XMLElement)l.item(0);
    return cf.getChildrenByTagName("condition").getLength() > 0 ? cf : null;
  }

  // ---------------------------------------------------------------- field

  public void addProperty(String key, String value)
  {
    mProperties.put(key, value);
  }

  public String getProperty(String key)
  {
    return mProperties.get(key);
  }

  /**
   * Sets the style properties on an output element (lengths converted); format settings and
   * the aggregate function stay here.
   */
  public void applyProperties(XDOElement elem)
  {
    for (Map.Entry<String,String> e : mProperties.entrySet())
    {
      String k = e.getKey();
      String v = e.getValue();
      if (v == null || v.length() == 0 || k.startsWith("format") || "function".equals(k)
          || "display".equals(k) || k.startsWith("url"))
        continue;
      if ("width".equals(k) || "height".equals(k) || k.startsWith("padding")
          || k.startsWith("margin") || k.startsWith("border") || "font-size".equals(k))
        v = convertCompoundMeasure(v);
      elem.setAttribute(k, v);
    }
  }

  public String getWidth()
  {
    return mProperties.get("width");
  }

  public String getTextAlighment()
  {
    return mProperties.get("text-align");
  }

  public String getType()
  {
    return mType;
  }

  public void setType(String type)
  {
    mType = type;
  }

  public void setFieldPath(String path)
  {
    mFieldPath = path;
  }

  public String getFieldPath()
  {
    return mFieldPath;
  }

  public void setContextPath(String path)
  {
    mContextPath = path;
  }

  public void setRelativePath(String path)
  {
    mRelativePath = path;
  }

  public void setFormula(String formula)
  {
    mFormula = formula;
  }

  public void setFormulaNode(XMLElement formula)
  {
    mFormulaNode = formula;
  }

  /**
   * @return the format mask set on the field, null when none
   */
  public String getFormatMask()
  {
    String m = mProperties.get("formatMask");
    return m == null || m.length() == 0 ? null : m;
  }

  /**
   * @return the select of the field's value: its formula over path when it has one (an
   *         aggregate function, or a formula element), else path
   */
  public String getDerivedField(XDOElement inline, String path)
  {
    if (mFormulaNode != null && !XDOFormulaHelper.isEmptyFormula(mFormulaNode))
      return XDOFormulaHelper.fieldXPath(mFormulaNode, mFieldPath, path);
    String f = mFormula != null ? mFormula : mProperties.get("function");
    if (f == null || f.length() == 0 || "text".equals(f) || "runningTotal".equals(f))
      return path;
    if ("average".equals(f))
      return "avg(" + path + ")";
    return f + "(" + path + ")";
  }

  // ---------------------------------------------------------------- link, decoration

  /**
   * Keeps a link of a field: the URL, and after '|' the request key and the bound path when
   * given (url|reqKey|/bind/path).
   */
  public void prepareUrl(String url)
  {
    if (url == null)
      return;
    String[] parts = url.split("\\|");
    mMainLink = parts[0];
    if (parts.length > 1 && parts[1].length() > 0)
      mReqKey = parts[1];
    if (parts.length > 2 && parts[2].length() > 0)
      mBindPath = parts[2];
  }

  public String getMainLink()
  {
    return mMainLink;
  }

  public String getReqKey()
  {
    return mReqKey;
  }

  public String getBindPath()
  {
    return mBindPath;
  }

  public void setTextDecoration(String decoration)
  {
    mTextDecoration = decoration;
  }

  public String getTextDecoration()
  {
    return mTextDecoration != null ? mTextDecoration : mProperties.get("text-decoration");
  }

  // ---------------------------------------------------------------- running totals

  public boolean isCumSum()
  {
    return "runningTotal".equals(mFormula);
  }

  /**
   * Registers the running-total variable of the field named fieldName.
   */
  public void saveCumVar(String fieldName)
  {
    mCumVar = "_XDOCUM_" + fieldName;
    sCumVars.get().put(mCumVar, fieldName);
  }

  public String getCumsumVarName()
  {
    return mCumVar;
  }

  /**
   * @return the level whose rows restart the running total (0: the whole table)
   */
  public int getCumSumScopeLevel()
  {
    return 0;
  }

  /**
   * @return the select that adds sel to the running total and gives the new total
   */
  public String getCumsumSelect(String sel)
  {
    String var = mCumVar != null ? mCumVar : "_XDOCUM_" + sel;
    return "xdoxslt:offset_variable($_XDOCTX, '" + var + "', " + sel + ")";
  }
}
