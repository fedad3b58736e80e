package oracle.xdo.pdf2x.pdf2pcl.operators.path;

/**
 * A straight line segment.
 */
public class Line extends PathSegment
{
  public Line(double x1, double y1, double x2, double y2)
  {
    super(x1, y1, x2, y2);
  }
}
