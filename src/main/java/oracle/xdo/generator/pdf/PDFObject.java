package oracle.xdo.generator.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSFloat;

/**
 * An object of the PDF being written. Its number is a handle given by the generator
 * (PDFGenerator.getNewObjNo); the file's own numbers are given when it is saved.
 */
public abstract class PDFObject
{
  protected int mObjNo;
  protected int mGenNo;

  protected PDFObject(int objNo, int genNo)
  {
    mObjNo = objNo;
    mGenNo = genNo;
  }

  public int getObjNo()
  {
    return mObjNo;
  }

  /**
   * @return the reference text, e.g. "5 0 R"
   */
  public String getIDString()
  {
    return mObjNo + " " + mGenNo + " R";
  }

  /**
   * @return the object as written into the file
   */
  public abstract COSBase getCOSObject();

  protected static COSArray toArray(float[] f)
  {
    COSArray a = new COSArray();
    for (float v : f)
      a.add(new COSFloat(v));
    return a;
  }

  protected static COSArray toArray(boolean[] b)
  {
    COSArray a = new COSArray();
    for (boolean v : b)
      a.add(COSBoolean.getBoolean(v));
    return a;
  }
}
