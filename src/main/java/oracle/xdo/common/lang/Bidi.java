package oracle.xdo.common.lang;

/**
 * Bidirectional text settings of a rendering: the base direction of the text.
 */
public class Bidi
{
  public static final int DIRECTION_LTR = 0;
  public static final int DIRECTION_RTL = 1;

  private final int mBaseDirection;

  public Bidi(int baseDirection)
  {
    mBaseDirection = baseDirection;
  }

  public int getBaseDirection()
  {
    return mBaseDirection;
  }
}
