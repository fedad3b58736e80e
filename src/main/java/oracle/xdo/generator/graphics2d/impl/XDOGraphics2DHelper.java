package oracle.xdo.generator.graphics2d.impl;

import java.awt.geom.PathIterator;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontFile;
import oracle.xdo.common.font.StandardFont;
import oracle.xdo.generator.graphics2d.gen.pdf.G2DPDFGenerator;

/**
 * Geometry and font helpers of XDOGraphics2D.
 */
public class XDOGraphics2DHelper
{
  /**
   * Receives the segments of a shape.
   */
  public interface ShapeProcessor
  {
    public void moveTo(float[] coords);
    public void lineTo(float[] coords);
    public void quadTo(float[] coords);
    public void cubicTo(float[] coords);
    public void close();
    /**
     * @param windingRule 1 non-zero, 0 even-odd
     */
    public void end(int windingRule);
  }

  /**
   * Hands every segment of the path to the processor, then ends it with its winding rule.
   */
  public static void processShape(PathIterator p, ShapeProcessor sp)
  {
    float[] c = new float[6];
    int rule = (p.getWindingRule() == PathIterator.WIND_NON_ZERO) ? 1 : 0;
    while (!p.isDone())
    {
      switch (p.currentSegment(c))
      {
        case PathIterator.SEG_MOVETO:
          sp.moveTo(c);
          break;
        case PathIterator.SEG_LINETO:
          sp.lineTo(c);
          break;
        case PathIterator.SEG_QUADTO:
          sp.quadTo(c);
          break;
        case PathIterator.SEG_CUBICTO:
          sp.cubicTo(c);
          break;
        case PathIterator.SEG_CLOSE:
          sp.close();
          break;
        default:
      }
      p.next();
    }
    sp.end(rule);
  }

  /**
   * @return {x1,y1,x2,y2}, in the given array when it has room
   */
  public static float[] createLine(float[] d, int x1, int y1, int x2, int y2)
  {
    if (d == null || d.length < 4)
      d = new float[4];
    d[0] = x1;
    d[1] = y1;
    d[2] = x2;
    d[3] = y2;
    return d;
  }

  /**
   * @return the corners top left, top right, bottom right, bottom left as 8 floats
   */
  public static float[] createRect(float[] d, int x, int y, int w, int h)
  {
    if (d == null || d.length < 8)
      d = new float[8];
    d[0] = x;     d[1] = y;
    d[2] = x + w; d[3] = y;
    d[4] = x + w; d[5] = y + h;
    d[6] = x;     d[7] = y + h;
    return d;
  }

  /**
   * Finds the face for an AWT font: a TrueType font registered under its name, else the
   * standard face of its family.
   */
  public static Font convertToXdoFont(G2DPDFGenerator gen, java.awt.Font awtFont)
  {
    int style = awtFont.getStyle();
    FontFile ff = gen.getRegisteredFont(awtFont.getName(), style);
    if (ff == null)
      ff = gen.getRegisteredFont(awtFont.getFamily(), style);
    if (ff == null)
      ff = StandardFont.getFont(awtFont.getName(), awtFont.isBold(), awtFont.isItalic());
    return new Font(ff, awtFont.getSize2D());
  }
}
