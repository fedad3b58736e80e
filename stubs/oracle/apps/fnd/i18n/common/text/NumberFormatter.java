/*
 * Replacement for the number formatter of an outside i18n library that no package registry serves.
 * Built on java.text.DecimalFormat: SQL TO_CHAR-style masks (9G990D000, FM999G990D00, ...) are
 * translated into a DecimalFormat set up here; other masks are DecimalFormat patterns.
 */
package oracle.apps.fnd.i18n.common.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers in a locale. Style 10 takes a SQL TO_CHAR-style mask, styles 11 and 12 a
 * Microsoft/DecimalFormat-style pattern. The optional char[] gives the decimal and the grouping
 * separator in place of the locale's.
 */
public class NumberFormatter
{
  private static final int ORACLE_MASK = 10;

  private Locale mLocale;

  private NumberFormatter(Locale locale)
  {
    mLocale = locale == null ? Locale.getDefault() : locale;
  }

  public static NumberFormatter getInstance(Locale locale)
  {
    return new NumberFormatter(locale);
  }

  public String format(BigDecimal number, int style, String mask)
  {
    return format(number, style, mask, null);
  }

  /**
   * @param separators {decimal separator, grouping separator}, or null for the locale's
   */
  public String format(BigDecimal number, int style, String mask, char[] separators)
  {
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(mLocale);
    if (separators != null && separators.length == 2)
    {
      symbols.setDecimalSeparator(separators[0]);
      symbols.setMonetaryDecimalSeparator(separators[0]);
      symbols.setGroupingSeparator(separators[1]);
    }
    if (style == ORACLE_MASK)
      return formatOracle(number, mask, symbols);
    DecimalFormat df = new DecimalFormat(mask, symbols);
    df.setRoundingMode(RoundingMode.HALF_UP);
    return df.format(number);
  }

  /**
   * 9 = digit, 0 = digit kept when zero, G or ',' = grouping, D or '.' = decimal point, FM = no
   * trailing zeros at 9 places and no blank for the sign, L/C/U/$ = currency symbol/ISO code/symbol/
   * dollar, S = sign at the start or end, MI = trailing minus, PR = angle brackets for negatives,
   * B = blank for zero. The integer part grows past the mask, and the result is not padded with
   * blanks to the mask's width. A null mask counts as an empty one: the digits alone.
   */
  private String formatOracle(BigDecimal number, String mask, DecimalFormatSymbols symbols)
  {
    if (mask == null)
      mask = "";
    String m = mask.toUpperCase(Locale.ROOT);
    boolean fm = false;
    boolean blankZero = false;
    String sign = null;   // "S<", "S>", "MI", "PR"
    StringBuilder prefix = new StringBuilder();
    StringBuilder suffix = new StringBuilder();
    int intZeros = 0;     // digits from the first 0 up to the decimal point
    boolean zeroSeen = false;
    int fracDigits = 0;
    int fracZeros = 0;    // fraction digits up to the last 0
    int groupSize = 0;
    int sinceGroup = -1;
    boolean inFraction = false;
    boolean digitSeen = false;
    Character groupChar = null;
    Character decimalChar = null;
    int i = 0;
    while (i < m.length())
    {
      char c = m.charAt(i);
      if (m.startsWith("FM", i))
      {
        fm = true;
        i += 2;
        continue;
      }
      if (m.startsWith("MI", i))
      {
        sign = "MI";
        i += 2;
        continue;
      }
      if (m.startsWith("PR", i))
      {
        sign = "PR";
        i += 2;
        continue;
      }
      i++;
      if (c == '9' || c == '0')
      {
        digitSeen = true;
        if (inFraction)
        {
          fracDigits++;
          if (c == '0')
            fracZeros = fracDigits;
        }
        else
        {
          if (c == '0')
            zeroSeen = true;
          if (zeroSeen)
            intZeros++;
          if (sinceGroup >= 0)
            sinceGroup++;
        }
      }
      else if (c == 'G' || c == ',')
      {
        groupChar = c == 'G' ? symbols.getGroupingSeparator() : ',';
        sinceGroup = 0;
      }
      else if (c == 'D' || c == '.')
      {
        decimalChar = c == 'D' ? symbols.getDecimalSeparator() : '.';
        inFraction = true;
      }
      else if (c == 'S')
      {
        sign = digitSeen ? "S>" : "S<";
      }
      else if (c == 'B')
      {
        blankZero = true;
      }
      else if (c == 'L' || c == 'C' || c == 'U' || c == '$')
      {
        String cur = c == '$' ? "$"
            : c == 'C' ? symbols.getInternationalCurrencySymbol() : symbols.getCurrencySymbol();
        (digitSeen ? suffix : prefix).append(cur);
      }
      else
      {
        (digitSeen ? suffix : prefix).append(mask.charAt(i - 1));
      }
    }
    if (sinceGroup > 0)
      groupSize = sinceGroup;

    if (blankZero && number.signum() == 0)
      return "";
    BigDecimal abs = number.abs().setScale(fracDigits, RoundingMode.HALF_UP);
    DecimalFormatSymbols dfs = (DecimalFormatSymbols) symbols.clone();
    if (groupChar != null)
      dfs.setGroupingSeparator(groupChar);
    if (decimalChar != null)
      dfs.setDecimalSeparator(decimalChar);
    DecimalFormat df = new DecimalFormat("0", dfs);
    df.setRoundingMode(RoundingMode.HALF_UP);
    df.setGroupingUsed(groupSize > 0);
    if (groupSize > 0)
      df.setGroupingSize(groupSize);
    df.setMinimumIntegerDigits(intZeros);
    df.setMaximumFractionDigits(fracDigits);
    df.setMinimumFractionDigits(fm ? fracZeros : fracDigits);
    String digits = df.format(abs);
    if (digits.isEmpty())
      digits = "0";

    boolean negative = number.signum() < 0 && abs.signum() != 0;
    String body = prefix + digits + suffix;
    if ("PR".equals(sign))
      return negative ? "<" + body + ">" : (fm ? body : " " + body + " ");
    if ("MI".equals(sign))
      return body + (negative ? "-" : (fm ? "" : " "));
    if ("S<".equals(sign))
      return (negative ? "-" : "+") + body;
    if ("S>".equals(sign))
      return body + (negative ? "-" : "+");
    return negative ? "-" + body : body;
  }
}
