package oracle.xdo.common.formula2;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What a formula sees of its surroundings while it is computed: locale, time zone, the date and
 * number formatting, and the run log.
 */
public interface FPContext
{
  Locale getLocale();

  TimeZone getTimeZone();

  /** Formats an XML Schema date/time string with a style name or a mask, in the zone tz. */
  String formatDate(String dt, String mask, String tz);

  String formatDate(Date dt, String mask, String tz);

  String formatNumber(BigDecimal number, String mask, String locale);

  boolean getEanbleRunLog();

  void printLog(String log);

  void printlnLog(String log);
}
