/*
 * Checks DefaultContext.formatDate and formatNumber against fixed inputs. Dates take named styles
 * or Oracle-like masks and are shown in the optional zone and in the context's locale and
 * calendar; numbers take digit masks with an optional locale.
 */
package oracle.xdo.common.formula2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import oracle.xdo.common.formula2.impl.DefaultContext;

import org.junit.jupiter.api.Test;

class FormattingTest
{
  private static final String DT = "2008-04-16T03:36:34+00:00";

  @Test
  void formatDateByStyleMaskAndZone()
  {
    DefaultContext ctx = new DefaultContext("en-US", "UTC");
    // With no style the result is the ISO date; the style name is trimmed and its case does not
    // matter.
    assertEquals("2008-04-16", ctx.formatDate(DT, null, null));
    assertEquals("Apr 16, 2008", ctx.formatDate(DT, " medium ", null));
    assertEquals("April 16, 2008", ctx.formatDate(DT, "LONG", null));
    assertEquals("4/16/08, 3:36 AM", ctx.formatDate(DT, "SHORT_TIME", null));
    assertEquals("Apr 16, 2008, 3:36:34 AM UTC", ctx.formatDate(DT, "MEDIUM_TIME_TZ", null));
    // the zone argument moves the time, and the string's own offset is kept when reading it
    assertEquals("15-APR-2008 23:36:34", ctx.formatDate(DT, "DD-MON-YYYY HH24:MI:SS", "America/New_York"));
    // FM switches fill mode on and off: no blanks after the names, but DD keeps its zero
    assertEquals("Sunday, April 06, 2008 03:36 AM -04",
                 ctx.formatDate("2008-04-06T03:36:34", "FMDay, Month FMDD, YYYY HH:MI AM TZH",
                                "America/New_York"));
    // Without FM, Day and Month are padded with blanks to nine letters, and FMDD then turns fill
    // mode on so DD drops its zero: "April" plus four blanks, the mask's blank, then "6".
    assertEquals("Sunday   , April     6", ctx.formatDate("2008-04-06", "Day, Month FMDD", null));
    DefaultContext de = new DefaultContext("de-DE", "Europe/Berlin");
    // The context zone moves 03:36 UTC to 05:36 in Berlin, and day and month names follow the
    // German locale.
    assertEquals("16.04.08, 05:36", de.formatDate(DT, "SHORT_TIME", null));
    assertEquals("Mi. 16-Apr.-2008", de.formatDate(DT, "Dy DD-Mon-YYYY", null));
    DefaultContext th = new DefaultContext("th-TH-u-ca-buddhist", "UTC");
    // The Buddhist calendar named in the locale tag gives 2008 + 543 = 2551.
    assertEquals("2551-04-16", th.formatDate(DT, "YYYY-MM-DD", null));
  }

  @Test
  void formatNumberByMaskAndLocale()
  {
    DefaultContext ctx = new DefaultContext("en-US", "UTC");
    // Digits past the mask are rounded: .32345 gives .323 and .32365 gives .324.
    assertEquals("34,567.323", ctx.formatNumber(new BigDecimal("34567.32345"), "9G990D000", null));
    assertEquals("34,567.324", ctx.formatNumber(new BigDecimal("34567.32365"), "9G990D000", null));
    // The 0 keeps a leading zero and D000 fills three decimals.
    assertEquals("0.500", ctx.formatNumber(new BigDecimal("0.5"), "9G990D000", null));
    assertEquals("-1,234.5", ctx.formatNumber(new BigDecimal("-1234.5"), "FM999G990D99", null));
    // PR wraps a negative number in angle brackets; L puts the locale's currency sign in front.
    assertEquals("<12.00>", ctx.formatNumber(new BigDecimal("-12"), "999D00PR", null));
    assertEquals("$12.30", ctx.formatNumber(new BigDecimal("12.3"), "L999D00", null));
    assertEquals("1.234.567,89", ctx.formatNumber(new BigDecimal("1234567.891"), "9G999G990D00", "de-DE"));
    // Literal commas and points are printed as written whatever the locale, while G and D on the
    // line above follow de-DE.
    assertEquals("1,234,567.89", ctx.formatNumber(new BigDecimal("1234567.891"), "9,999,990.00", "de-DE"));
  }
}
