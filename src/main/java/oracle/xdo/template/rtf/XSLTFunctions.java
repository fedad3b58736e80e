package oracle.xdo.template.rtf;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;

import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.template.rtf.util.DateFormatUtil;
import oracle.xdo.template.rtf.util.XDOFormatterUtil;

/**
 * The functions that XSL templates call as xdoxslt:NAME(...), the prefix xdoxslt being bound to
 * http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions.  The formatting
 * functions take the formatter context that set_xslt_locale returns ($_XDOXSLTCTX):
 * <pre>
 *   &lt;xsl:variable name="_XDOXSLTCTX" select="xdoxslt:set_xslt_locale($_XDOCTX, $_XDOLOCALE,
 *       $_XDOTIMEZONE, $_XDOCALENDAR, $_XDODFOVERRIDE, $_XDOCURMASKS, $_XDONFSEPARATORS)"/&gt;
 *   &lt;xsl:value-of select="xdoxslt:xdo_format_number($_XDOXSLTCTX, AMT, '999G990D00')"/&gt;
 * </pre>
 * Dates are xsd:date or xsd:dateTime strings.
 */
public class XSLTFunctions
{
  /**
   * Sets up the formatter context of a transformation.
   *
   * @return the key of the context, for the other functions.
   */
  public static String set_xslt_locale(Object ctx, String locale, String timezone, String calendar,
                                       String dfOverride, String currencyMasks, String separators)
  {
    return XDOFormatterUtil.initFormatter(ctx, locale, timezone, calendar, dfOverride,
                                          currencyMasks, separators);
  }

  /**
   * @param mask a SQL TO_CHAR-style mask (999G990D00), a Java/Microsoft-style pattern (#,##0.00)
   *             or to_check_number:[currency or prefix];[case];[decimals];[integer] for the amount
   *             in words.
   */
  public static String xdo_format_number(String ctxKey, String number, String mask)
  {
    BigDecimal n = toNumber(number);
    if (n == null)
      return number;
    if (mask.toLowerCase().startsWith("to_check_number:"))
      return XDOFormatterUtil.formatNumberAndCmd(n, mask,
                                                 LocaleUtil.getLocaleString(XDOFormatterUtil.getCtxLocale(ctxKey)),
                                                 XDOFormatterUtil.NF_ORACLE, null);
    return XDOFormatterUtil.formatNumber(ctxKey, n, mask, numberMaskStyle(mask));
  }

  /**
   * @param mask a SQL TO_CHAR-style date mask (DD-MON-YYYY) or SHORT, MEDIUM, LONG, SHORT_TIME ...
   */
  public static String xdo_format_date(String ctxKey, String date, String mask)
  {
    if (date.trim().length() == 0)
      return "";
    return XDOFormatterUtil.formatDate(ctxKey, toCalendar(ctxKey, date, null), mask,
                                       XDOFormatterUtil.DF_ORACLE);
  }

  public static String xdo_format_date_tz(String ctxKey, String date, String mask, String tz)
  {
    if (date.trim().length() == 0)
      return "";
    return XDOFormatterUtil.formatDateTZ(ctxKey, toCalendar(ctxKey, date, tz), mask, tz,
                                         XDOFormatterUtil.DF_ORACLE);
  }

  /**
   * @param calendar GREGORIAN, JAPANESE_IMPERIAL, THAI_BUDDHA, ENGLISH_HIJRAH, ARABIC_HIJRAH or
   *                 ROC_OFFICIAL.
   */
  public static String xdo_format_date_c(String ctxKey, String date, String mask, String calendar)
  {
    if (date.trim().length() == 0)
      return "";
    return XDOFormatterUtil.formatDate(ctxKey, toCalendar(ctxKey, date, null), mask, calendar,
                                       XDOFormatterUtil.DF_ORACLE);
  }

  public static String xdo_format_date_c_tz(String ctxKey, String date, String mask,
                                            String calendar, String tz)
  {
    if (date.trim().length() == 0)
      return "";
    return XDOFormatterUtil.formatDateTZ(ctxKey, toCalendar(ctxKey, date, tz), mask, calendar, tz,
                                         XDOFormatterUtil.DF_ORACLE);
  }

  /**
   * @param mask a Microsoft-style date mask (dd/MM/yyyy, dddd, tt ...).
   */
  public static String ms_format_date(String ctxKey, String date, String mask)
  {
    if (date.trim().length() == 0)
      return "";
    return XDOFormatterUtil.formatDate(ctxKey, toCalendar(ctxKey, date, null), mask,
                                       XDOFormatterUtil.DF_MS);
  }

  /**
   * @param currency ISO currency code (USD).
   * @param displaySymbol "true" (or Y) to show the currency symbol.
   */
  public static String xdo_format_currency(String ctxKey, String number, String currency,
                                           String displaySymbol)
  {
    BigDecimal n = toNumber(number);
    if (n == null)
      return number;
    boolean symbol = "true".equalsIgnoreCase(displaySymbol) || "y".equalsIgnoreCase(displaySymbol);
    return XDOFormatterUtil.formatCurrency(ctxKey, n, currency, symbol, XDOFormatterUtil.NF_ORACLE);
  }

  /**
   * @return the current date and time as xsd:dateTime.
   */
  public static String sysdate_as_xsdformat() throws Exception
  {
    return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat();
  }

  private static BigDecimal toNumber(String s)
  {
    try
    {
      return new BigDecimal(s.trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * SQL TO_CHAR-style masks use 9, G, D, L, S or FM; any other mask is a Java/Microsoft pattern.
   */
  private static int numberMaskStyle(String mask)
  {
    String m = mask.toUpperCase();
    if (m.indexOf('9') >= 0 || m.indexOf('G') >= 0 || m.indexOf('D') >= 0 || m.startsWith("FM")
        || m.indexOf('L') >= 0 || m.indexOf('#') < 0 && m.indexOf(',') < 0 && m.indexOf('.') < 0)
      return XDOFormatterUtil.NF_ORACLE;
    return XDOFormatterUtil.NF_MS;
  }

  /**
   * A date without a zone of its own is read in the default time zone for dates of the context.
   */
  private static Calendar toCalendar(String ctxKey, String date, String tz)
  {
    TimeZone def = XDOFormatterUtil.getCtxDateDefTimeZone(ctxKey, tz);
    return DateFormatUtil.xsdStringToCalendar(date, def != null ? def : TimeZone.getTimeZone("UTC"));
  }

  // ------------------------------------------------------------------ amounts in words

  private static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six",
    "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
    "sixteen", "seventeen", "eighteen", "nineteen" };
  private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty",
    "seventy", "eighty", "ninety" };
  private static final String[] SCALES = { "", " thousand", " million", " billion", " trillion" };

  /**
   * The amount of a check in English words, for example "one thousand two hundred thirty-four and
   * 50/100".
   *
   * @param locale locale of the request (the words are English).
   * @param amount the amount written with '.' as decimal point ("999990D0000" in en-US).
   * @param preOrCurCode an ISO currency code, whose name follows the integer part, or a text put
   *                     before the words.
   * @param caseStyle UPPER, LOWER or INIT_CAP (each word capitalized); words are lower case by
   *                  default.
   * @param decimalStyle WORD to write the cents in words; by default they are a fraction (50/100).
   * @param integerStyle NUMBER to write the integer part in figures; words by default.
   */
  public static String toCheckNumber(String locale, String amount, String preOrCurCode,
                                     String caseStyle, String decimalStyle, String integerStyle)
  {
    BigDecimal value = new BigDecimal(amount.trim()).abs();
    Currency currency = null;
    if (preOrCurCode.length() == 3)
    {
      try
      {
        currency = Currency.getInstance(preOrCurCode.toUpperCase());
      }
      catch (IllegalArgumentException e)
      {
        currency = null;
      }
    }
    int digits = currency != null && currency.getDefaultFractionDigits() >= 0
                 ? currency.getDefaultFractionDigits() : 2;
    value = value.setScale(digits, java.math.RoundingMode.HALF_UP);
    long whole = value.longValue();
    long fraction = value.subtract(BigDecimal.valueOf(whole)).movePointRight(digits).longValue();

    StringBuffer sb = new StringBuffer();
    if (currency == null && preOrCurCode.length() > 0)
      sb.append(preOrCurCode).append(' ');
    sb.append(integerStyle.toUpperCase().indexOf("NUMBER") >= 0 ? String.valueOf(whole) : words(whole));
    if (currency != null)
      sb.append(' ').append(currency.getDisplayName(Locale.ENGLISH));
    if (digits > 0)
    {
      sb.append(" and ");
      if (decimalStyle.toUpperCase().indexOf("WORD") >= 0)
        sb.append(words(fraction));
      else
        sb.append(fraction < 10 && digits > 1 ? "0" : "").append(fraction).append('/')
          .append(BigDecimal.ONE.movePointRight(digits).toPlainString());
    }
    String s = sb.toString();
    String style = caseStyle.toUpperCase();
    if (style.indexOf("UPPER") >= 0)
      return s.toUpperCase();
    if (style.indexOf("INIT") >= 0)
    {
      StringBuffer cap = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        boolean start = i == 0 || s.charAt(i - 1) == ' ' || s.charAt(i - 1) == '-';
        cap.append(start ? Character.toUpperCase(c) : c);
      }
      return cap.toString();
    }
    return style.indexOf("LOWER") >= 0 ? s.toLowerCase() : s;
  }

  private static String words(long n)
  {
    if (n == 0)
      return ONES[0];
    StringBuffer sb = new StringBuffer();
    for (int scale = SCALES.length - 1; scale >= 0; scale--)
    {
      long unit = (long) Math.pow(1000, scale);
      int part = (int) ((n / unit) % 1000);
      if (part == 0)
        continue;
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(hundreds(part)).append(SCALES[scale]);
    }
    return sb.toString();
  }

  private static String hundreds(int n)
  {
    StringBuffer sb = new StringBuffer();
    if (n >= 100)
      sb.append(ONES[n / 100]).append(" hundred");
    int rest = n % 100;
    if (rest > 0)
    {
      if (sb.length() > 0)
        sb.append(' ');
      if (rest < 20)
        sb.append(ONES[rest]);
      else
        sb.append(TENS[rest / 10]).append(rest % 10 > 0 ? "-" + ONES[rest % 10] : "");
    }
    return sb.toString();
  }

  // ------------------------------------------------------------------ layout-template functions

  /** variables of transformations without a context of their own (the thread's) */
  private static final ThreadLocal<java.util.Map<String,Object>> sVariables =
    ThreadLocal.withInitial(java.util.HashMap::new);

  /**
   * @return the variables of the transformation ctx: kept in its context (FOProcessor's), else
   *         in the thread's
   */
  private static java.util.Map<String,Object> variables(Object ctx)
  {
    Object c = oracle.xdo.common.util.ContextCache.getContext(ctx, 10001);
    if (c instanceof java.util.Hashtable)
    {
      java.util.Hashtable h = (java.util.Hashtable)c;
      Object v = h.get("xdo.variables");
      if (v == null)
        h.put("xdo.variables", v = new java.util.HashMap<String,Object>());
      return (java.util.Map<String,Object>)v;
    }
    return sVariables.get();
  }

  /**
   * Sets a variable of the transformation.
   * @return "" (nothing to write)
   */
  public static String set_variable(Object ctx, String name, String value)
  {
    variables(ctx).put(name, value);
    return "";
  }

  /**
   * Adds offset to a number variable (0 when not set yet): a running total.
   * @return the new value
   */
  public static double offset_variable(Object ctx, String name, double offset)
  {
    Object v = variables(ctx).get(name);
    double d = 0;
    if (v != null)
    {
      BigDecimal b = toNumber(v.toString());
      d = b == null ? 0 : b.doubleValue();
    }
    d += offset;
    variables(ctx).put(name, String.valueOf(d));
    return d;
  }

  private static double extreme(org.w3c.dom.NodeList nodes, boolean max)
  {
    double r = Double.NaN;
    for (int i = 0; i < nodes.getLength(); i++)
    {
      BigDecimal b = toNumber(nodes.item(i).getTextContent());
      if (b != null && (Double.isNaN(r) || (max ? b.doubleValue() > r : b.doubleValue() < r)))
        r = b.doubleValue();
    }
    return r;
  }

  /**
   * @return the largest number among the nodes' values (NaN when none is a number)
   */
  public static double maximum(org.w3c.dom.NodeList nodes)
  {
    return extreme(nodes, true);
  }

  public static double minimum(org.w3c.dom.NodeList nodes)
  {
    return extreme(nodes, false);
  }

  /**
   * @param chart the chart XML (Graph) or a node holding it
   * @param contentType image/svg+xml (SVG markup) or another image type (base64 PNG)
   * @return the chart drawn by the chart renderer
   */
  public static String chart_svg(Object ctx, org.w3c.dom.Node chart, int width, int height,
                                 int unused, String contentType, String outputFormat)
    throws Exception
  {
    return draw("graph", ctx, chart, width, height, contentType, outputFormat);
  }

  /**
   * @param gauges the gauge XML (Gaugeset) or a node holding it
   */
  public static String gauge_svg(Object ctx, org.w3c.dom.Node gauges, int width, int height,
                                 int unused, String contentType, String outputFormat)
    throws Exception
  {
    return draw("gauge", ctx, gauges, width, height, contentType, outputFormat);
  }

  private static String draw(String kind, Object ctx, org.w3c.dom.Node xml, int width,
                             int height, String contentType, String outputFormat)
    throws Exception
  {
    org.w3c.dom.Node n = xml;
    if (n.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE)
      n = ((org.w3c.dom.Document)n).getDocumentElement();
    else if (n.getNodeType() == org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE)
    {
      n = n.getFirstChild();
      while (n != null && n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
        n = n.getNextSibling();
    }
    java.io.StringWriter w = new java.io.StringWriter();
    javax.xml.transform.Transformer t =
      javax.xml.transform.TransformerFactory.newDefaultInstance().newTransformer();
    t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new javax.xml.transform.dom.DOMSource(n), new javax.xml.transform.stream.StreamResult(w));
    Object config = oracle.xdo.common.util.ContextCache.getContext(ctx, 10002);
    java.util.Properties props = config instanceof java.util.Properties ?
      (java.util.Properties)config : new java.util.Properties();
    return oracle.xdo.template.rtf.img.dvt.DVTAbstract.create(kind).draw(w.toString(), width,
      height, false, contentType, outputFormat, props, Locale.getDefault());
  }
}
