/*
 * Replacement for the calendar class of an outside i18n library that no package registry serves.
 * Built on java.time.chrono: a calendar here is a Chronology (ISO, Japanese, Thai Buddhist,
 * Hijrah, Minguo) chosen by the ids the callers use.
 */
package oracle.apps.fnd.i18n.common.util;

import java.time.chrono.Chronology;
import java.time.chrono.HijrahChronology;
import java.time.chrono.IsoChronology;
import java.time.chrono.JapaneseChronology;
import java.time.chrono.MinguoChronology;
import java.time.chrono.ThaiBuddhistChronology;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar system used by the date formatter. The ids are read by name through reflection.
 */
public class Calendar
{
  public static final int GREGORIAN = 0;
  public static final int JAPANESE_IMPERIAL = 1;
  public static final int THAI_BUDDHA = 2;
  public static final int ENGLISH_HIJRAH = 3;
  public static final int ARABIC_HIJRAH = 4;
  public static final int ROC_OFFICIAL = 5;

  private final Chronology mChronology;
  /** Locale that names months and days in this calendar, or null for the formatter's own. */
  private final Locale mLocale;

  private Calendar(Chronology chronology, Locale locale)
  {
    mChronology = chronology;
    mLocale = locale;
  }

  /**
   * The calendar a locale uses by default (for example Thai Buddhist for th-TH with a "ca-buddhist"
   * extension); the zone is left to the formatter.
   */
  public static Calendar getInstance(TimeZone tz, Locale locale)
  {
    return new Calendar(Chronology.ofLocale(locale == null ? Locale.getDefault() : locale), null);
  }

  /**
   * The calendar of the given id; an unknown id gives the Gregorian calendar.
   */
  public static Calendar getInstance(int calendarId)
  {
    switch (calendarId)
    {
      case JAPANESE_IMPERIAL:
        return new Calendar(JapaneseChronology.INSTANCE, null);
      case THAI_BUDDHA:
        return new Calendar(ThaiBuddhistChronology.INSTANCE, null);
      case ENGLISH_HIJRAH:
        return new Calendar(HijrahChronology.INSTANCE, Locale.ENGLISH);
      case ARABIC_HIJRAH:
        return new Calendar(HijrahChronology.INSTANCE, new Locale("ar"));
      case ROC_OFFICIAL:
        return new Calendar(MinguoChronology.INSTANCE, null);
      default:
        return new Calendar(IsoChronology.INSTANCE, null);
    }
  }

  public Chronology getChronology()
  {
    return mChronology;
  }

  public Locale getLocale()
  {
    return mLocale;
  }
}
