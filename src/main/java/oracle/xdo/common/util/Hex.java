package oracle.xdo.common.util;

/**
 * Hexadecimal strings of numbers.
 */
public class Hex
{
  public static String hex(int value)
  {
    return hex(value, 8);
  }

  public static String hex(long value)
  {
    return pad(Long.toHexString(value), 16);
  }

  /**
   * Returns the value in upper-case hex, zero-padded to the number of digits.
   */
  public static String hex(int value, int digits)
  {
    return pad(Integer.toHexString(value), digits);
  }

  private static String pad(String hex, int digits)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = hex.length(); i < digits; i++)
      sb.append('0');
    return sb.append(hex.toUpperCase()).toString();
  }
}
