/*
 * Tests XDOFormatterUtil on Oracle-style and Java number masks, on spelled-out check amounts, and
 * on dates and currencies formatted through a context that initFormatter registers. The context
 * carries the locale, time zone, calendar and date format override that later formatDate,
 * formatDateTZ and formatCurrency calls use. The second test runs the same formatting inside an
 * XSLT 2.0 stylesheet through FOProcessor, with the context built by the expression that
 * getInitFormatterExpression returns.
 */
package oracle.xdo.template.rtf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.rtf.XSLTFunctions;
import org.junit.jupiter.api.Test;

class XDOFormatterUtilTest
{
  @Test
  void numbersDatesAndCurrenciesByLocaleZoneCalendarAndMask()
  {
    BigDecimal n = new BigDecimal("1234.5");
    // In FM9G990D00, G and D place the group and decimal separators; passing ",." as the
    // separators swaps them, which gives 1.234,50.
    assertEquals("1,234.50", XDOFormatterUtil.formatNumber(n, "FM9G990D00", "en-US", 10));
    assertEquals("1.234,50", XDOFormatterUtil.formatNumber(n, "FM9G990D00", "en-US", 10, ",."));
    assertEquals("1,234.50", XDOFormatterUtil.formatNumber(n, "#,##0.00", "en-US", 12));
    // The plain to_check_number command spells the whole part in words and writes the cents as
    // 50/100; USD, INIT_CAP and WORD name the currency, capitalize each word and spell the cents
    // too.
    assertEquals("one thousand two hundred thirty-four and 50/100",
                 XDOFormatterUtil.formatNumberAndCmd(n, "to_check_number:", "en-US", 10, null));
    assertEquals("One Thousand Two Hundred Thirty-Four US Dollar And Fifty",
                 XDOFormatterUtil.formatNumberAndCmd(n, "to_check_number:'USD';'INIT_CAP';'WORD'", "en-US", 10, null));

    // Registers a US English, UTC, Gregorian context whose SHORT date format is overridden to
    // yyyy/MM/dd and returns the key that later calls pass in.
    String k = XDOFormatterUtil.initFormatter("c1", "en-US", "UTC", "GREGORIAN", "SHORT:yyyy/MM/dd", "", "");
    GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    cal.clear();
    // Calendar months start at zero, so 2 is March; the time is 23:30 UTC.
    cal.set(2024, 2, 5, 23, 30);
    assertEquals("05-MAR-2024", XDOFormatterUtil.formatDate(k, cal, "DD-MON-YYYY", 10));
    assertEquals("Mar 5, 2024", XDOFormatterUtil.formatDate(k, cal, "MEDIUM", 10));
    // SHORT uses the override from initFormatter, while MEDIUM keeps the locale's own style.
    assertEquals("2024/03/05", XDOFormatterUtil.formatDate(k, cal, "SHORT", 12));
    // Tokyo is UTC+9, so 23:30 on the 5th becomes 08:30 on the 6th.
    assertEquals("06-03-2024 08:30", XDOFormatterUtil.formatDateTZ(k, cal, "DD-MM-YYYY HH24:MI", "Asia/Tokyo", 10));
    // The ROC calendar counts years from 1912, so 2024 is year 113.
    assertEquals("05-03-0113", XDOFormatterUtil.formatDate(k, cal, "DD-MM-YYYY", "ROC_OFFICIAL", 10));
    assertEquals("$1,234.50", XDOFormatterUtil.formatCurrency(k, n, "USD", true, 10));
    assertEquals(Locale.US, XDOFormatterUtil.getCtxLocale(k));
    // The expression passes the seven XSLT parameters that a stylesheet must declare so the
    // context can be built at run time.
    assertEquals("xdoxslt:set_xslt_locale($_XDOCTX, $_XDOLOCALE, $_XDOTIMEZONE, $_XDOCALENDAR, "
                 + "$_XDODFOVERRIDE, $_XDOCURMASKS, $_XDONFSEPARATORS)", XDOFormatterUtil.getInitFormatterExpression());
  }

  @Test
  void templatesFormatThroughTheXdoxsltFunctions() throws Exception
  {
    // The stylesheet declares those seven parameters and stores the context in _XDOXSLTCTX, which
    // every xdoxslt formatting call receives.
    String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:xdoxslt='http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions'>"
      + "<xsl:param name='_XDOCTX'/><xsl:param name='_XDOLOCALE'/><xsl:param name='_XDOTIMEZONE'/>"
      + "<xsl:param name='_XDOCALENDAR'/><xsl:param name='_XDODFOVERRIDE'/><xsl:param name='_XDOCURMASKS'/>"
      + "<xsl:param name='_XDONFSEPARATORS'/>"
      + "<xsl:variable name='_XDOXSLTCTX' select='" + XDOFormatterUtil.getInitFormatterExpression() + "'/>"
      + "<xsl:template match='/'><r>"
      + "<n><xsl:value-of select=\"xdoxslt:xdo_format_number($_XDOXSLTCTX, /d/amt, '999G990D00')\"/></n>"
      + "<d><xsl:value-of select=\"xdoxslt:xdo_format_date($_XDOXSLTCTX, /d/day, 'DD-MON-YYYY')\"/></d>"
      + "<c><xsl:value-of select=\"xdoxslt:xdo_format_currency($_XDOXSLTCTX, /d/amt, 'EUR', 'true')\"/></c>"
      + "</r></xsl:template></xsl:stylesheet>";
    FOProcessor p = new FOProcessor();
    Properties config = new Properties();
    // The xslt-timezone setting and the German locale reach the context, giving German separators,
    // the German month name and the euro sign after the amount.
    config.setProperty("xslt-timezone", "UTC");
    p.setConfig(config);
    p.setLocale(Locale.GERMANY);
    p.setData(new ByteArrayInputStream("<d><amt>1234.5</amt><day>2024-03-05</day></d>".getBytes()));
    p.setTemplate(new ByteArrayInputStream(xsl.getBytes()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat(FOProcessor.FORMAT_XSLT_RESULT);
    p.generate();
    // The XML declaration is removed and no-break spaces are turned into plain spaces, so the
    // comparison does not depend on them.
    assertEquals("<r xmlns:xdoxslt=\"http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions\"><n>1.234,50</n><d>05-MÄRZ-2024</d><c>1.234,50 €</c></r>",
                 out.toString("UTF-8").replaceAll("<\\?xml[^>]*>", "").replace('\u00a0', ' '));
  }
}
