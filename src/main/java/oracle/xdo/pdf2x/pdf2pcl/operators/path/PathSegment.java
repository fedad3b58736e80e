package oracle.xdo.pdf2x.pdf2pcl.operators.path;

/**
 * A segment of a path in device space, from its start point to its end point ({x, y}).
 */
public abstract class PathSegment
{
  protected double[] mStart;
  protected double[] mEnd;

  protected PathSegment(double x1, double y1, double x2, double y2)
  {
    mStart = new double[] {x1, y1};
    mEnd = new double[] {x2, y2};
  }

  public double[] getStartPos()
  {
    return mStart;
  }

  public double[] getEndPos()
  {
    return mEnd;
  }
}
