package oracle.xdo.template.fo.datatype;

import java.util.Hashtable;

/**
 * Property values by name: strings, or decoded content such as bytes.
 */
public class SimpleProperties extends Hashtable<Object, Object>
{
  private static final long serialVersionUID = 1L;

  public SimpleProperties()
  {
  }

  /**
   * @return the value when it is text, else null
   */
  public String getProperty(String key)
  {
    Object v = get(key);
    return (v instanceof String) ? (String) v : null;
  }
}
