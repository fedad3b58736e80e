package oracle.xdo.template.fo.area;

import java.io.Serializable;

/**
 * The space an area takes: its content size plus its borders and padding.
 */
public class CombinedRect implements Serializable
{
  private static final long serialVersionUID = 1L;

  private float mWidth;
  private float mHeight;

  public CombinedRect(float width, float height)
  {
    mWidth = width;
    mHeight = height;
  }

  public float getAreaWidth()
  {
    return mWidth;
  }

  public float getAreaHeight()
  {
    return mHeight;
  }

  public void setAreaSize(float width, float height)
  {
    mWidth = width;
    mHeight = height;
  }
}
