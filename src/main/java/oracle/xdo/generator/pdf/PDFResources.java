package oracle.xdo.generator.pdf;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;

/**
 * The resources shared by every page of a generated PDF.
 */
public class PDFResources
{
  private final PDFGenerator mGen;
  private final PDResources mResources = new PDResources();

  PDFResources(PDFGenerator gen)
  {
    mGen = gen;
  }

  PDResources getPDResources()
  {
    return mResources;
  }

  private COSDictionary sub(COSName kind)
  {
    COSDictionary d = mResources.getCOSObject().getCOSDictionary(kind);
    if (d == null)
    {
      d = new COSDictionary();
      mResources.getCOSObject().setItem(kind, d);
    }
    return d;
  }

  /**
   * Lists a registered shading under a name.
   * @param idString the shading's getIDString()
   * @param name the name the content stream uses with "sh"
   */
  public void addShading(String idString, String name)
  {
    COSBase o = mGen.getRegisteredObj(idString);
    if (o != null)
      sub(COSName.SHADING).setItem(COSName.getPDFName(name), o);
  }

  /**
   * Lists a graphics state under its name.
   */
  public void addExtGState(PDFExtGState state)
  {
    sub(COSName.EXT_G_STATE).setItem(COSName.getPDFName(state.getName()), state.getCOSObject());
  }

  void addExtGState(String name, COSBase dict)
  {
    sub(COSName.EXT_G_STATE).setItem(COSName.getPDFName(name), dict);
  }

  void addFont(String name, COSBase font)
  {
    sub(COSName.FONT).setItem(COSName.getPDFName(name), font);
  }

  /**
   * Lists an image or form under a name.
   */
  public void addXObject(String name, COSBase xobj)
  {
    sub(COSName.XOBJECT).setItem(COSName.getPDFName(name), xobj);
  }
}
