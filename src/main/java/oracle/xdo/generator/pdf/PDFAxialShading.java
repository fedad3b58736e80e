/*
 * Builds a DeviceRGB shading dictionary whose colours come from the given interpolation function.
 * The public constructor fixes ShadingType 2, and the protected one lets PDFRadialShading reuse
 * the same entries with type 3.
 */
package oracle.xdo.generator.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * Axial shading (ShadingType 2) in DeviceRGB; coords are x0 y0 x1 y1.
 */
public class PDFAxialShading extends PDFObject
{
  protected final COSDictionary mDict = new COSDictionary();

  public PDFAxialShading(int objNo, int genNo, PDFExpInterpolationFunction func, float[] domain,
                         float[] coords, boolean[] extend)
  {
    this(objNo, genNo, 2, func, domain, coords, extend);
  }

  protected PDFAxialShading(int objNo, int genNo, int type, PDFExpInterpolationFunction func,
                            float[] domain, float[] coords, boolean[] extend)
  {
    super(objNo, genNo);
    mDict.setInt(COSName.SHADING_TYPE, type);
    mDict.setItem(COSName.COLORSPACE, COSName.DEVICERGB);
    // Per the PDF shading rules, coords holds 4 numbers for type 2 and 6 for type 3.
    mDict.setItem(COSName.COORDS, toArray(coords));
    mDict.setItem(COSName.DOMAIN, toArray(domain));
    // The function's own dictionary becomes the Function entry.
    mDict.setItem(COSName.FUNCTION, func.getCOSObject());
    mDict.setItem(COSName.EXTEND, toArray(extend));
  }

  public COSBase getCOSObject()
  {
    return mDict;
  }
}
