/*
 * Holds an ExtGState dictionary and the name under which PDFResources.addExtGState lists it. That
 * call reads the name, so set it first.
 */
package oracle.xdo.generator.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * A graphics state parameter dictionary, listed in the resources under its name.
 */
public class PDFExtGState extends PDFObject
{
  private final COSDictionary mDict = new COSDictionary();
  private String mName;

  public PDFExtGState(int objNo, int genNo)
  {
    super(objNo, genNo);
    mDict.setItem(COSName.TYPE, COSName.EXT_G_STATE);
  }

  public void setSoftMask(PDFSoftMask mask)
  {
    // The mask's dictionary is stored directly as the SMask entry.
    mDict.setItem(COSName.SMASK, mask.getCOSObject());
  }

  public void setName(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  public COSBase getCOSObject()
  {
    return mDict;
  }
}
