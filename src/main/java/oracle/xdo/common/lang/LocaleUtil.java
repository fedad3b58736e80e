package oracle.xdo.common.lang;

import java.util.Locale;

/**
 * Conversions between locale strings ("en-US", "en_US") and locales.
 */
public class LocaleUtil
{
  /**
   * Returns the locale of a string such as "en-US" or "en_US", or the default locale for null.
   */
  public static Locale getLocale(String locale)
  {
    if (locale == null || locale.trim().length() == 0)
      return Locale.getDefault();
    return Locale.forLanguageTag(locale.trim().replace('_', '-'));
  }

  public static String getDefaultLocaleString()
  {
    return getLocaleString(Locale.getDefault());
  }

  public static String getLocaleString(Locale locale)
  {
    return locale == null ? getDefaultLocaleString() : locale.toLanguageTag();
  }

  /**
   * Returns the locale string in its normal form ("en-US"), or the default locale's string when it
   * names no language.
   */
  public static String validate(String locale)
  {
    Locale loc = getLocale(locale);
    return loc.getLanguage().length() == 0 ? getDefaultLocaleString() : loc.toLanguageTag();
  }
}
