package oracle.xdo.common.lang;

import java.util.Date;
import java.util.IllegalFormatException;

/**
 * String helpers.
 */
public class StringUtil
{
  /**
   * Replaces every occurrence of from in src with to.
   */
  public static String replaceString(String src, String from, String to)
  {
    if (src == null || from == null || from.length() == 0)
      return src;
    return src.replace(from, to == null ? "" : to);
  }

  /**
   * Formats a pattern with a date, as java.util.Formatter does (%1$tY%1$tm%1$td ...).  A pattern
   * that holds no valid format specifier is returned as it is.
   */
  public static String format(String pattern, Date date)
  {
    if (pattern == null)
      return null;
    try
    {
      return String.format(pattern, date);
    } catch (IllegalFormatException e)
    {
      return pattern;
    }
  }
}
