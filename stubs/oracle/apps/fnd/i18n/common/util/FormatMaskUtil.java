/*
 * Replacement for the currency mask helper of an outside i18n library that no package registry
 * serves. Built on java.util.Currency and java.text.DecimalFormat: the masks follow each
 * currency's number of fraction digits and the locale's place for the symbol.
 */
package oracle.apps.fnd.i18n.common.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Currency masks: style 10 gives SQL TO_CHAR-style masks (FM999G999G999G999G990D00), any other
 * style Microsoft/DecimalFormat-style patterns (#,##0.00).
 */
public class FormatMaskUtil
{
  private static final int ORACLE_MASK = 10;

  /**
   * A new table of every known currency code with its default mask in the given style.
   */
  public static Hashtable getCurrencyFormats(int style)
  {
    Hashtable table = new Hashtable();
    for (Currency cur : Currency.getAvailableCurrencies())
    {
      table.put(cur.getCurrencyCode(), mask(style, cur.getDefaultFractionDigits()));
    }
    return table;
  }

  /**
   * The DecimalFormat pattern for the currency with its symbol in the locale, placed where the
   * locale puts it (for example '$'#,##0.00 in en-US, #,##0.00 '€' in de-DE). The style is that of
   * the result and only the DecimalFormat style is made.
   */
  public static String getCurrencyFormatWithSymbol(int style, String currencyCode, Locale locale)
  {
    int fraction = 2;
    String symbol = currencyCode;
    try
    {
      Currency cur = Currency.getInstance(currencyCode);
      symbol = cur.getSymbol(locale);
      fraction = Math.max(cur.getDefaultFractionDigits(), 0);
    }
    catch (IllegalArgumentException e)
    {
      // not an ISO code: the code itself is shown as the symbol
    }
    return withSymbol(mask(11, fraction), symbol, locale);
  }

  /**
   * As above, with the user's pattern (in formatStyle: 10 = SQL TO_CHAR style, else DecimalFormat
   * style) in place of the default one.
   */
  public static String getCurrencyFormatWithSymbol(int style, String currencyCode, Locale locale,
                                                   int formatStyle, String userPattern)
  {
    String pattern = formatStyle == ORACLE_MASK ? oracleToPattern(userPattern) : userPattern;
    String symbol = currencyCode;
    try
    {
      symbol = Currency.getInstance(currencyCode).getSymbol(locale);
    }
    catch (IllegalArgumentException e)
    {
      // not an ISO code: the code itself is shown as the symbol
    }
    return withSymbol(pattern, symbol, locale);
  }

  private static String mask(int style, int fraction)
  {
    StringBuilder sb = new StringBuilder(style == ORACLE_MASK ? "FM999G999G999G999G990" : "#,##0");
    if (fraction > 0)
    {
      sb.append(style == ORACLE_MASK ? 'D' : '.');
      for (int i = 0; i < fraction; i++)
        sb.append('0');
    }
    return sb.toString();
  }

  /** Puts the quoted symbol before or after the pattern, as the locale's currency format does. */
  private static String withSymbol(String pattern, String symbol, Locale locale)
  {
    String quoted = "'" + symbol.replace("'", "''") + "'";
    String localePattern = ((DecimalFormat) NumberFormat.getCurrencyInstance(locale)).toPattern();
    int pos = localePattern.indexOf('\u00A4');
    int digit = localePattern.indexOf('0');
    if (pos > digit && digit >= 0)
    {
      String gap = localePattern.substring(digit, pos).endsWith("\u00A0")
          || localePattern.substring(digit, pos).endsWith(" ") ? " " : "";
      return pattern + gap + quoted;
    }
    String gap = pos + 1 < localePattern.length()
        && Character.isSpaceChar(localePattern.charAt(pos + 1)) ? " " : "";
    return quoted + gap + pattern;
  }

  /** 9 -> #, 0 -> 0, G/, -> grouping, D/. -> decimal point; FM, signs and symbols are dropped. */
  private static String oracleToPattern(String mask)
  {
    StringBuilder sb = new StringBuilder();
    String m = mask.toUpperCase(Locale.ROOT).replace("FM", "");
    for (int i = 0; i < m.length(); i++)
    {
      char c = m.charAt(i);
      if (c == '9')
        sb.append('#');
      else if (c == '0')
        sb.append('0');
      else if (c == 'G' || c == ',')
        sb.append(',');
      else if (c == 'D' || c == '.')
        sb.append('.');
    }
    return sb.toString();
  }
}
