package oracle.xdo.generator.pdf;

import java.util.Properties;

/**
 * Puts option values into Properties.
 */
public class PropsUtil
{
  /** Puts the value unless it is null. */
  public static void putString(Properties props, String key, String val)
  {
    if (val != null)
      props.setProperty(key, val);
  }

  public static void putInt(Properties props, String key, int val)
  {
    props.setProperty(key, Integer.toString(val));
  }
}
