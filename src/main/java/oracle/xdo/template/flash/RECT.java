package oracle.xdo.template.flash;

/**
 * A SWF rectangle, in twips (1/20 point).
 */
public class RECT
{
  public int mXmin;
  public int mXmax;
  public int mYmin;
  public int mYmax;
}
