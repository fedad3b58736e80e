package oracle.xdo.flowgenerator;

/**
 * Row formatting: height and whether the row is a header row.
 */
public class RowAttribute
{
  private float mHeight = -1f;
  private boolean mHeader = false;

  public RowAttribute()
  {
  }

  /**
   * @param height row height in points, negative for automatic
   */
  public void setHeight(float height)
  {
    mHeight = height;
  }

  public float getHeight()
  {
    return mHeight;
  }

  public void setHeader(boolean header)
  {
    mHeader = header;
  }

  public boolean isHeader()
  {
    return mHeader;
  }
}
