package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;

import org.apache.pdfbox.cos.COSObject;

/**
 * An indirect reference "N G R". Its object number is that of the object it refers to.
 */
public class PDFRef extends PDFObject
{
  private COSObject mRef;

  public PDFRef(COSObject ref)
  {
    mRef = ref;
    mObjNo = (int)ref.getObjectNumber();
    mGenNo = ref.getGenerationNumber();
  }

  /** The object referred to, or null if it does not exist. */
  public PDFObject getObject() throws IOException
  {
    PDFObject obj = wrap(mRef.getObject());
    if (obj != null && obj.mObjNo == 0)
    {
      obj.mObjNo = mObjNo;
      obj.mGenNo = mGenNo;
    }
    return obj;
  }

  public boolean isObjRef()
  {
    return true;
  }

  public String toString()
  {
    return mObjNo + " " + mGenNo + " R";
  }
}
