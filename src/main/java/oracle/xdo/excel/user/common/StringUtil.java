package oracle.xdo.excel.user.common;

import java.util.Vector;

/**
 * String helpers of the workbook model.
 */
public class StringUtil
{
  /**
   * Splits at each occurrence of the delimiter, taken literally. "A1" split on ":" gives one
   * token; "a::b" gives "a", "", "b".
   */
  public static String[] split(String s, String delimiter)
  {
    Vector tokens = new Vector();
    int from = 0;
    int pos;
    while ((pos = s.indexOf(delimiter, from)) >= 0)
    {
      tokens.addElement(s.substring(from, pos));
      from = pos + delimiter.length();
    }
    tokens.addElement(s.substring(from));
    String[] result = new String[tokens.size()];
    tokens.copyInto(result);
    return result;
  }
}
