package oracle.xdo.flowgenerator;

/**
 * Vertical placement of a text run or an image on its line.
 */
public class VerticalAlign
{
  public static final int BASELINE = 0;
  public static final int SUPER    = 1;
  public static final int SUB      = 2;
  public static final int TOP      = 3;
  public static final int MIDDLE   = 4;
  public static final int BOTTOM   = 5;
  /** Raised (positive) or lowered by getOffset() points. */
  public static final int OFFSET   = 6;

  private final int mType;
  private final float mOffset;

  public VerticalAlign(int type)
  {
    this(type, 0f);
  }

  public VerticalAlign(int type, float offset)
  {
    mType = type;
    mOffset = offset;
  }

  public int getType()
  {
    return mType;
  }

  public float getOffset()
  {
    return mOffset;
  }
}
