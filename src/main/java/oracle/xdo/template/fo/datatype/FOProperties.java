package oracle.xdo.template.fo.datatype;

/**
 * The properties of one formatting object.
 */
public class FOProperties extends SimpleProperties
{
  private static final long serialVersionUID = 1L;

  public FOProperties()
  {
  }

  /**
   * @return a length in points: a number with pt, px (1/96 in), in, cm or mm, a bare number
   * being points; a percentage of the base; -1 when absent or unreadable
   */
  public float getLength(String key, float base)
  {
    String v = getProperty(key);
    if (v == null)
      return -1f;
    v = v.trim();
    try
    {
      if (v.endsWith("%"))
        return Float.parseFloat(v.substring(0, v.length() - 1)) * base / 100f;
      if (v.endsWith("pt"))
        return Float.parseFloat(v.substring(0, v.length() - 2));
      if (v.endsWith("px"))
        return Float.parseFloat(v.substring(0, v.length() - 2)) * 0.75f;
      if (v.endsWith("in"))
        return Float.parseFloat(v.substring(0, v.length() - 2)) * 72f;
      if (v.endsWith("cm"))
        return Float.parseFloat(v.substring(0, v.length() - 2)) * 72f / 2.54f;
      if (v.endsWith("mm"))
        return Float.parseFloat(v.substring(0, v.length() - 2)) * 72f / 25.4f;
      return Float.parseFloat(v);
    }
    catch (NumberFormatException e)
    {
      return -1f;
    }
  }
}
