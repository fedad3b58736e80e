package oracle.xdo.template.fo.area;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Position and size of an area, in points.
 */
public class AreaInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  public Rectangle mRectangle = new Rectangle();

  public AreaInfo()
  {
  }

  public AreaInfo(int x, int y, int width, int height)
  {
    mRectangle = new Rectangle(x, y, width, height);
  }
}
