package oracle.xdo.flowgenerator;

/**
 * Size and margins of a page, in points.
 */
public class PageInfo
{
  private final float mWidth;
  private final float mHeight;
  private final float[] mMargins;

  /**
   * @param width page width
   * @param height page height
   * @param top top margin
   * @param bottom bottom margin
   * @param start start margin
   * @param end end margin
   */
  public PageInfo(float width, float height, float top, float bottom, float start, float end)
  {
    mWidth = width;
    mHeight = height;
    mMargins = new float[] {top, bottom, start, end};
  }

  public float getWidth()
  {
    return mWidth;
  }

  public float getHeight()
  {
    return mHeight;
  }

  /**
   * @return {top, bottom, start, end}
   */
  public float[] getMargins()
  {
    return mMargins.clone();
  }
}
