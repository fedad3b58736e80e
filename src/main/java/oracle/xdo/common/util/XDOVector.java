package oracle.xdo.common.util;

import java.util.Vector;

/**
 * The library's growable array: a java.util.Vector of raw elements.
 */
public class XDOVector extends Vector
{
  private static final long serialVersionUID = 1L;

  public XDOVector()
  {
    super();
  }

  public XDOVector(int initialCapacity)
  {
    super(initialCapacity);
  }
}
