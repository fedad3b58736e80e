package oracle.xdo.generator.pdf;

/**
 * Radial shading (ShadingType 3) in DeviceRGB; coords are x0 y0 r0 x1 y1 r1.
 */
public class PDFRadialShading extends PDFAxialShading
{
  public PDFRadialShading(int objNo, int genNo, PDFExpInterpolationFunction func, float[] domain,
                          float[] coords, boolean[] extend)
  {
    super(objNo, genNo, 3, func, domain, coords, extend);
  }
}
