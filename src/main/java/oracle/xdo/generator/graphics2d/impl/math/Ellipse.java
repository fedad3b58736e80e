package oracle.xdo.generator.graphics2d.impl.math;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * An ellipse given by its centre, its radii and a rotation; arcs of it are given as quadratic
 * Bezier pieces. A point at angle a is centre + (rx cos a, ry sin a), turned by the rotation, so a
 * negative ry runs the angles the other way round.
 */
public class Ellipse
{
  private final double mCx;
  private final double mCy;
  private final double mRx;
  private final double mRy;
  private final double mRotation;

  /**
   * @param centre the centre
   * @param radii (rx, ry)
   * @param rotation rotation in radians
   */
  public Ellipse(Point2D.Double centre, Dimension radii, double rotation)
  {
    mCx = centre.getX();
    mCy = centre.getY();
    mRx = radii.width;
    mRy = radii.height;
    mRotation = rotation;
  }

  private void point(double a, double scale, float[] out, int off)
  {
    double x = mRx * Math.cos(a) * scale;
    double y = mRy * Math.sin(a) * scale;
    double c = Math.cos(mRotation);
    double s = Math.sin(mRotation);
    out[off] = (float) (mCx + x * c - y * s);
    out[off + 1] = (float) (mCy + x * s + y * c);
  }

  /**
   * @param offset index of the first float to fill (floats before it stay 0)
   * @param startAngle start angle in degrees
   * @param arcAngle sweep in degrees, negative for the other direction
   * @return {x0,y0, cx1,cy1,x1,y1, cx2,cy2,x2,y2, ...}: the start point, then a control point and
   * an end point per piece of at most 45 degrees
   */
  public float[] getArcCoords(int offset, int startAngle, int arcAngle)
  {
    int n = Math.max(1, (int) Math.ceil(Math.abs(arcAngle) / 45.0));
    double step = Math.toRadians(arcAngle) / n;
    double a = Math.toRadians(startAngle);
    float[] c = new float[offset + 2 + 4 * n];
    point(a, 1.0, c, offset);
    double k = 1.0 / Math.cos(step / 2);
    for (int i = 0; i < n; i++)
    {
      point(a + step / 2, k, c, offset + 2 + 4 * i);
      point(a + step, 1.0, c, offset + 4 + 4 * i);
      a += step;
    }
    return c;
  }
}
