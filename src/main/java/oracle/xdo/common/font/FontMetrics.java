package oracle.xdo.common.font;

/**
 * Metrics of a text in a sized font, in points. Ascent and descent are both positive; the
 * underline offset is the distance below the baseline (positive downwards).
 */
public class FontMetrics
{
  public float mAscent;
  public float mDescent;
  public float mUnderlineOffset;
  public float mWidth;
}
