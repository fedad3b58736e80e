/*
 * Builds a PDF type 2 function dictionary that maps an input t in Domain to C0 + t^N × (C1 − C0),
 * component by component.
 */
package oracle.xdo.generator.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;

/**
 * Exponential interpolation function (FunctionType 2) from C0 to C1.
 */
public class PDFExpInterpolationFunction extends PDFObject
{
  private final COSDictionary mDict = new COSDictionary();

  public PDFExpInterpolationFunction(int objNo, int genNo, float[] domain, float[] range,
                                     float[] c0, float[] c1, float n)
  {
    super(objNo, genNo);
    mDict.setInt(COSName.FUNCTION_TYPE, 2);
    mDict.setItem(COSName.DOMAIN, toArray(domain));
    // Range is optional for type 2 functions, so a null range leaves the entry out.
    if (range != null)
      mDict.setItem(COSName.RANGE, toArray(range));
    mDict.setItem(COSName.C0, toArray(c0));
    mDict.setItem(COSName.C1, toArray(c1));
    // With N 1 the blend is linear: C0 {1,0,0} and C1 {0,0,1} give {0.5,0,0.5} at t 0.5.
    mDict.setItem(COSName.N, new COSFloat(n));
  }

  public COSBase getCOSObject()
  {
    return mDict;
  }
}
