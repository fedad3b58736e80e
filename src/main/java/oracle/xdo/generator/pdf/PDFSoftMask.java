/*
 * Builds an SMask dictionary for an ExtGState. Its form XObject fills a page-sized box with a gray
 * axial ramp, and the luminosity of that ramp becomes the alpha of what is painted under the
 * graphics state. Everything is built in the constructor and read back only through getCOSObject.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

/**
 * A luminosity soft mask: a transparency group covering the page that paints a gray axial ramp
 * from the start opacity to the end opacity along coords (x0 y0 x1 y1).
 */
public class PDFSoftMask extends PDFObject
{
  private final COSDictionary mDict = new COSDictionary();

  public PDFSoftMask(int objNo, int genNo, float pageWidth, float pageHeight, float[] coords,
                     float[] opacity)
  {
    super(objNo, genNo);
    // Linear map from t in [0,1] to a gray running from opacity[0] to opacity[1], so opacity needs
    // at least two entries. For example, {1, 0.2} gives gray 0.6 at t 0.5.
    COSDictionary func = new COSDictionary();
    func.setInt(COSName.FUNCTION_TYPE, 2);
    func.setItem(COSName.DOMAIN, toArray(new float[] {0f, 1f}));
    func.setItem(COSName.C0, toArray(new float[] {opacity[0]}));
    func.setItem(COSName.C1, toArray(new float[] {opacity[1]}));
    func.setItem(COSName.N, new COSFloat(1f));

    COSDictionary shading = new COSDictionary();
    shading.setInt(COSName.SHADING_TYPE, 2);
    shading.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
    shading.setItem(COSName.COORDS, toArray(coords));
    shading.setItem(COSName.FUNCTION, func);
    // Extending both ends holds the end opacities past the ramp's end points, so the ramp fills
    // the whole box.
    COSArray ext = new COSArray();
    ext.add(COSBoolean.TRUE);
    ext.add(COSBoolean.TRUE);
    shading.setItem(COSName.EXTEND, ext);

    COSDictionary shadings = new COSDictionary();
    // The form's own resources name the shading Sh0, which its content stream paints.
    shadings.setItem(COSName.getPDFName("Sh0"), shading);
    COSDictionary res = new COSDictionary();
    res.setItem(COSName.SHADING, shadings);

    COSDictionary group = new COSDictionary();
    group.setItem(COSName.TYPE, COSName.GROUP);
    group.setItem(COSName.S, COSName.TRANSPARENCY);
    // A luminosity mask's group needs a colour space; DeviceGray matches the gray shading.
    group.setItem(COSName.CS, COSName.DEVICEGRAY);

    COSStream form = new COSStream();
    form.setItem(COSName.TYPE, COSName.XOBJECT);
    form.setItem(COSName.SUBTYPE, COSName.FORM);
    form.setItem(COSName.BBOX, toArray(new float[] {0f, 0f, pageWidth, pageHeight}));
    form.setItem(COSName.GROUP, group);
    form.setItem(COSName.RESOURCES, res);
    try (OutputStream out = form.createOutputStream())
    {
      out.write("/Sh0 sh\n".getBytes(StandardCharsets.US_ASCII));
    }
    catch (IOException e)
    {
      // A failed write becomes an unchecked exception, so the constructor declares no IOException.
      throw new IllegalStateException(e);
    }

    mDict.setItem(COSName.TYPE, COSName.MASK);
    mDict.setItem(COSName.S, COSName.LUMINOSITY);
    mDict.setItem(COSName.G, form);
  }

  public COSBase getCOSObject()
  {
    return mDict;
  }
}
