package oracle.xdo.pdf2x.pdf2pcl.operators.path;

/**
 * A cubic Bezier curve from (x0,y0) through the control points (x1,y1) and (x2,y2) to (x3,y3).
 */
public class CubicBezierCurve extends PathSegment
{
  private double[][] mCtlPos;

  public CubicBezierCurve(double x0, double y0, double x1, double y1,
                          double x2, double y2, double x3, double y3)
  {
    super(x0, y0, x3, y3);
    mCtlPos = new double[][] {{x0, y0}, {x1, y1}, {x2, y2}, {x3, y3}};
  }

  /** The start point, the two control points and the end point. */
  public double[][] getCtlPos()
  {
    return mCtlPos;
  }
}
