/*
 * Replacement for the date formatter of an outside i18n library that no package registry serves.
 * Built on java.time: localized styles come from DateTimeFormatter, SQL TO_CHAR-style masks are
 * formatted field by field here, Microsoft-style masks are translated to DateTimeFormatter patterns.
 */
package oracle.apps.fnd.i18n.common.text;

import java.time.ZonedDateTime;
import java.time.chrono.ChronoLocalDate;
import java.time.chrono.Chronology;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.time.temporal.JulianFields;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.apps.fnd.i18n.common.util.Calendar;

/**
 * Formats dates in a locale, zone and calendar.
 * Styles: 10, 11, 12 = short, medium, long date; 20, 21, 22 = the same with the time; 30, 31, 32 =
 * with the time and the zone. Mask styles: 10 = SQL TO_CHAR-style mask (YYYY-MM-DD, DD-MON-YYYY,
 * HH24:MI:SS, ...), any other = Microsoft/Java-style mask (yyyy-MM-dd, dddd, tt, ...).
 */
public class DateFormatter
{
  private static final int ORACLE_MASK = 10;

  /** Mask elements, longest first so that the longest match wins. */
  private static final String[] TOKENS = {
    "SSSSS", "SYYYY", "MONTH", "Y,YYY", "A.M.", "P.M.", "B.C.", "A.D.", "HH24", "HH12", "YYYY",
    "RRRR", "IYYY", "TZH", "TZM", "TZR", "TZD", "MON", "DAY", "DDD", "YYY", "SCC", "FF", "AM", "PM",
    "BC", "AD", "DD", "DY", "HH", "MI", "MM", "SS", "YY", "RR", "RM", "WW", "IW", "CC", "FM", "FX",
    "DL", "DS", "TS", "EE", "D", "J", "Q", "W", "Y", "E"
  };

  private static final String[] ROMAN = {
    "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII", "XIII"
  };

  private Locale mLocale;
  private TimeZone mTimeZone;
  private Chronology mChronology = IsoChronology.INSTANCE;
  private Locale mCalendarLocale;

  private DateFormatter(TimeZone tz, Locale locale)
  {
    mTimeZone = tz == null ? TimeZone.getDefault() : tz;
    mLocale = locale == null ? Locale.getDefault() : locale;
  }

  public static DateFormatter getInstance(Locale locale)
  {
    return new DateFormatter(null, locale);
  }

  public static DateFormatter getInstance(TimeZone tz, Locale locale)
  {
    return new DateFormatter(tz, locale);
  }

  /** Sets the calendar system; the zone stays as it is. */
  public void setCalendar(Calendar cal)
  {
    mChronology = cal.getChronology();
    mCalendarLocale = cal.getLocale();
  }

  public void setTimeZone(TimeZone tz)
  {
    mTimeZone = tz;
  }

  /**
   * Formats with a localized style (10-12 date, 20-22 date and time, 30-32 date, time and zone).
   */
  public String format(Date date, int style)
  {
    FormatStyle fs = toFormatStyle(style % 10);
    String pattern;
    if (style / 10 == 2)
    {
      FormatStyle ts = fs == FormatStyle.LONG ? FormatStyle.MEDIUM : fs;
      pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(fs, ts, mChronology, locale());
    }
    else if (style / 10 == 3)
    {
      pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(fs, fs, mChronology, locale());
      if (!hasZone(pattern))
        pattern = pattern + " z";
    }
    else
    {
      pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(fs, null, mChronology, locale());
    }
    return formatter(pattern).format(toZoned(date));
  }

  /**
   * Formats with a mask: maskStyle 10 takes a SQL TO_CHAR-style mask, any other a
   * Microsoft/Java-style one. The last argument is not used.
   */
  public String format(Date date, int maskStyle, String mask, int unused)
  {
    ZonedDateTime zdt = toZoned(date);
    if (maskStyle == ORACLE_MASK)
      return formatOracle(zdt, mask);
    return formatter(toJavaPattern(mask)).format(zdt);
  }

  private Locale locale()
  {
    return mCalendarLocale != null ? mCalendarLocale : mLocale;
  }

  private ZonedDateTime toZoned(Date date)
  {
    return date.toInstant().atZone(mTimeZone.toZoneId());
  }

  private DateTimeFormatter formatter(String pattern)
  {
    return DateTimeFormatter.ofPattern(pattern, locale()).withChronology(mChronology);
  }

  private static FormatStyle toFormatStyle(int size)
  {
    if (size == 0)
      return FormatStyle.SHORT;
    if (size == 2)
      return FormatStyle.LONG;
    return FormatStyle.MEDIUM;
  }

  private static boolean hasZone(String pattern)
  {
    String plain = pattern.replaceAll("'[^']*'", "");
    for (int i = 0; i < plain.length(); i++)
    {
      if ("zvVOXx".indexOf(plain.charAt(i)) >= 0)
        return true;
    }
    return false;
  }

  /////////////////////// SQL TO_CHAR-style masks ///////////////////////

  private String formatOracle(ZonedDateTime zdt, String mask)
  {
    StringBuilder out = new StringBuilder();
    String upper = mask.toUpperCase(Locale.ROOT);
    ChronoLocalDate cd = mChronology.date(zdt);
    boolean fill = false;
    int i = 0;
    while (i < mask.length())
    {
      char c = mask.charAt(i);
      if (c == '"')
      {
        int end = mask.indexOf('"', i + 1);
        if (end < 0)
          end = mask.length();
        out.append(mask, i + 1, end);
        i = end + 1;
        continue;
      }
      String token = null;
      for (String t : TOKENS)
      {
        if (upper.startsWith(t, i))
        {
          token = t;
          break;
        }
      }
      if (token == null)
      {
        out.append(c);
        i++;
        continue;
      }
      int len = token.length();
      if ("FF".equals(token) && i + 2 < mask.length() && Character.isDigit(mask.charAt(i + 2)))
        len = 3;
      String original = mask.substring(i, i + len);
      i += len;
      if ("FM".equals(token))
      {
        fill = !fill;
        continue;
      }
      if ("FX".equals(token))
        continue;
      out.append(element(token, original, zdt, cd, fill));
    }
    return out.toString();
  }

  private String element(String token, String original, ZonedDateTime zdt, ChronoLocalDate cd,
                         boolean fill)
  {
    int year = cd.get(ChronoField.YEAR_OF_ERA);
    switch (token)
    {
      case "YYYY":
      case "RRRR":
        return num(year, 4, fill);
      case "SYYYY":
        return (cd.get(ChronoField.YEAR) <= 0 ? "-" : "") + num(year, 4, fill);
      case "Y,YYY":
        return (year / 1000) + "," + num(year % 1000, 3, false);
      case "YYY":
        return num(year % 1000, 3, fill);
      case "YY":
      case "RR":
        return num(year % 100, 2, fill);
      case "Y":
        return String.valueOf(year % 10);
      case "IYYY":
        return num(zdt.get(IsoFields.WEEK_BASED_YEAR), 4, fill);
      case "CC":
      case "SCC":
        return num((year + 99) / 100, 2, fill);
      case "Q":
        return String.valueOf(zdt.get(IsoFields.QUARTER_OF_YEAR));
      case "MM":
        return num(cd.get(ChronoField.MONTH_OF_YEAR), 2, fill);
      case "RM":
        return applyCase(ROMAN[cd.get(ChronoField.MONTH_OF_YEAR) - 1], original);
      case "MON":
        return applyCase(text(zdt, "MMM"), original);
      case "MONTH":
        return applyCase(pad(text(zdt, "MMMM"), fill ? 0 : longest("MMMM", zdt)), original);
      case "WW":
        return num((cd.get(ChronoField.DAY_OF_YEAR) - 1) / 7 + 1, 2, fill);
      case "IW":
        return num(zdt.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), 2, fill);
      case "W":
        return String.valueOf((cd.get(ChronoField.DAY_OF_MONTH) - 1) / 7 + 1);
      case "DDD":
        return num(cd.get(ChronoField.DAY_OF_YEAR), 3, fill);
      case "DD":
        return num(cd.get(ChronoField.DAY_OF_MONTH), 2, fill);
      case "D":
        return String.valueOf(zdt.get(WeekFields.of(locale()).dayOfWeek()));
      case "DAY":
        return applyCase(pad(text(zdt, "EEEE"), fill ? 0 : longest("EEEE", zdt)), original);
      case "DY":
        return applyCase(text(zdt, "EEE"), original);
      case "J":
        return String.valueOf(zdt.getLong(JulianFields.JULIAN_DAY));
      case "HH":
      case "HH12":
        return num(zdt.get(ChronoField.CLOCK_HOUR_OF_AMPM), 2, fill);
      case "HH24":
        return num(zdt.getHour(), 2, fill);
      case "MI":
        return num(zdt.getMinute(), 2, fill);
      case "SS":
        return num(zdt.getSecond(), 2, fill);
      case "SSSSS":
        return num(zdt.get(ChronoField.SECOND_OF_DAY), 5, fill);
      case "FF":
        int digits = original.length() > 2 ? original.charAt(2) - '0' : 3;
        String nanos = num(zdt.getNano(), 9, false);
        return nanos.substring(0, Math.max(1, digits));
      case "AM":
      case "PM":
        return applyCase(text(zdt, "a"), original);
      case "A.M.":
      case "P.M.":
        return applyCase(dotted(text(zdt, "a")), original);
      case "AD":
      case "BC":
        return applyCase(text(zdt, "G"), original);
      case "A.D.":
      case "B.C.":
        return applyCase(dotted(text(zdt, "G")), original);
      case "E":
        return text(zdt, "G");
      case "EE":
        return text(zdt, "GGGG");
      case "TZH":
        int offset = zdt.getOffset().getTotalSeconds();
        return (offset < 0 ? "-" : "+") + num(Math.abs(offset) / 3600, 2, false);
      case "TZM":
        return num(Math.abs(zdt.getOffset().getTotalSeconds()) / 60 % 60, 2, false);
      case "TZR":
        return zdt.getZone().getId();
      case "TZD":
        return text(zdt, "z");
      case "DL":
        return formatter(DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.FULL,
            null, mChronology, locale())).format(zdt);
      case "DS":
        return formatter(DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT,
            null, mChronology, locale())).format(zdt);
      default: // "TS"
        return formatter(DateTimeFormatterBuilder.getLocalizedDateTimePattern(null,
            FormatStyle.MEDIUM, mChronology, locale())).format(zdt);
    }
  }

  private String text(ZonedDateTime zdt, String pattern)
  {
    return formatter(pattern).format(zdt);
  }

  /** The length of the longest month or day name, for the blank padding of MONTH and DAY. */
  private int longest(String pattern, ZonedDateTime zdt)
  {
    int max = 0;
    boolean month = pattern.startsWith("M");
    for (int i = 0; i < (month ? 12 : 7); i++)
    {
      ZonedDateTime d = month ? zdt.withDayOfMonth(1).plusMonths(i) : zdt.plusDays(i);
      max = Math.max(max, text(d, pattern).length());
    }
    return max;
  }

  private static String num(int value, int width, boolean fill)
  {
    String s = String.valueOf(value);
    if (fill)
      return s;
    StringBuilder sb = new StringBuilder();
    for (int i = s.length(); i < width; i++)
      sb.append('0');
    return sb.append(s).toString();
  }

  private static String pad(String s, int width)
  {
    StringBuilder sb = new StringBuilder(s);
    while (sb.length() < width)
      sb.append(' ');
    return sb.toString();
  }

  private static String dotted(String s)
  {
    if (s.length() != 2)
      return s;
    return s.charAt(0) + "." + s.charAt(1) + ".";
  }

  /**
   * Upper case for "MON", capitalized for "Mon", lower case for "mon".
   */
  private String applyCase(String s, String original)
  {
    Locale loc = locale();
    if (Character.isLowerCase(original.charAt(0)))
      return s.toLowerCase(loc);
    if (original.length() > 1 && Character.isLowerCase(original.charAt(1)))
    {
      String lower = s.toLowerCase(loc);
      return lower.isEmpty() ? lower : lower.substring(0, 1).toUpperCase(loc) + lower.substring(1);
    }
    return s.toUpperCase(loc);
  }

  /////////////////////// Microsoft/Java-style masks ///////////////////////

  /**
   * Translates a Microsoft-style mask (d, dd, ddd, dddd, M..MMMM, y, yy, yyyy, h, H, m, s, f, t,
   * tt, z, g) to a DateTimeFormatter pattern; other letters are taken as pattern letters, and
   * quoted or escaped text stays as it is.
   */
  private static String toJavaPattern(String mask)
  {
    StringBuilder out = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    int i = 0;
    while (i < mask.length())
    {
      char c = mask.charAt(i);
      if (c == '\'' || c == '"')
      {
        int end = mask.indexOf(c, i + 1);
        if (end < 0)
          end = mask.length();
        literal.append(mask, i + 1, end);
        i = end + 1;
        continue;
      }
      if (c == '\\' && i + 1 < mask.length())
      {
        literal.append(mask.charAt(i + 1));
        i += 2;
        continue;
      }
      if (!Character.isLetter(c))
      {
        literal.append(c);
        i++;
        continue;
      }
      if (literal.length() > 0)
      {
        out.append('\'').append(literal.toString().replace("'", "''")).append('\'');
        literal.setLength(0);
      }
      int n = 1;
      while (i + n < mask.length() && mask.charAt(i + n) == c)
        n++;
      i += n;
      switch (c)
      {
        case 'd':
          out.append(n == 1 ? "d" : n == 2 ? "dd" : n == 3 ? "EEE" : "EEEE");
          break;
        case 'y':
          out.append(n <= 2 ? "yy" : "yyyy");
          break;
        case 'f':
        case 'F':
          out.append(repeat('S', n));
          break;
        case 't':
          out.append('a');
          break;
        case 'z':
          out.append(n < 3 ? "x" : "xxx");
          break;
        case 'g':
          out.append('G');
          break;
        default:
          out.append(repeat(c, n));
      }
    }
    if (literal.length() > 0)
      out.append('\'').append(literal.toString().replace("'", "''")).append('\'');
    return out.toString();
  }

  private static String repeat(char c, int n)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++)
      sb.append(c);
    return sb.toString();
  }
}
