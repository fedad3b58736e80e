/*
 * Draws a PDF annotation's normal appearance stream into a Graphics2D. convert saves the graphics
 * state, moves the origin to the lower-left corner of the annotation's /Rect and clips to it. It
 * then picks the appearance stream from /AP /N, either directly or through the state named by /AS.
 * It scales the stream's /BBox, mapped through its optional /Matrix, to fill the Rect, applies
 * /Matrix and clips to the BBox. Finally it hands /Resources and each parsed content-stream
 * instruction to the OperatorHandler, and every exit path restores the saved state.
 */
package oracle.xdo.pdf2x.pdf2image;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.ContentStreamParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf2image.operators.GfxState;
import oracle.xdo.pdf2x.pdf2image.operators.OperatorHandler;

public class FormConverter {
  public static final String RCS_ID = "$Header$";

  private Graphics2D mG2D;
  /**
   * Receives the stream's resources and then each of its instructions, so its resources are those
   * of the most recently converted form.
   */
  private OperatorHandler mOperatorHandler;

  public FormConverter(Graphics2D g2d, OperatorHandler operatorHandler) {
    mG2D = g2d;
    mOperatorHandler = operatorHandler;
  }

  /**
   * Requires /Rect to hold four numbers, and returns without drawing if /AP, /N, /AS (when /N is a
   * dictionary) or the selected state stream is missing.
   */
  public void convert(PDFDictionary annot) throws IOException {
    Logger.log("PDFForm:" + annot.getObjectNo() + " " + annot.getGenerationNo() + " obj", 1);
    GfxState.save(mG2D);

    // Strech the graphics based on Rect
    PDFArray rect = (PDFArray)annot.get("/Rect", true);
    double x1 = ((PDFNumber)rect.elemetAt(0, true)).getValue();
    double y1 = ((PDFNumber)rect.elemetAt(1, true)).getValue();
    double x2 = ((PDFNumber)rect.elemetAt(2, true)).getValue();
    double y2 = ((PDFNumber)rect.elemetAt(3, true)).getValue();
    // The Rect corners may come in either order, so the minimum gives the lower-left corner: Rect
    // [200 50 100 20] puts the origin at (100,20) with a 100 by 30 clip.
    double x = Math.min(x1, x2);
    double y = Math.min(y1, y2);
    // Move the origin to the minimum corner of Rect
    AffineTransform ctm = mG2D.getTransform();
    ctm.concatenate(new AffineTransform(1.0, 0.0, 0.0, 1.0, x, y));
    mG2D.setTransform(ctm);
    Rectangle2D rect2d = new Rectangle2D.Double(0, 0, Math.abs(x1-x2), Math.abs(y1-y2));
    mG2D.setClip(rect2d);

    // As I don't know whether this form's contents contains text materials,
    // Just in case reset text matrix.
    GfxState.setTextLineTransform(new AffineTransform());
    GfxState.setTextTransform(new AffineTransform());

    // /N is a stream or a dictionary
    // when it is a dictionary /AS entry specify the name of a field in the dictionary
    PDFDictionary apDict = (PDFDictionary)annot.get("/AP", true);
    if (apDict == null) {
      GfxState.restore(mG2D);
      return;
    }
    PDFObject n = apDict.get("/N", true);
    if (n == null) {
      Logger.log("Wrong AP dict. /N is not found.", 5);
      GfxState.restore(mG2D);
      return;
    }

    PDFStream stream = null;
    if (n.isStream()) {
      stream = (PDFStream)n;
    } else  {
      PDFName as = (PDFName)annot.get("/AS", true);
      if (as == null) {
        Logger.log("Wrong AP dict. /AS is not found.", 5);
        GfxState.restore(mG2D);
        return;
      }
      // When /N is a dictionary of appearance states, the /AS name is the key of the stream to
      // draw.
      stream = (PDFStream)(PDFDictionary)n.get(as.toString(), true);
      if (stream == null) {
        Logger.log("No /AP stream", 5);
        GfxState.restore(mG2D);
        return;
      }
    }

    // Shrink or zoom graphics based on Rect
    PDFArray bbox = (PDFArray)stream.get("/BBox", true);
    double bx1 = ((PDFNumber)bbox.elemetAt(0, true)).getValue();
    double by1 = ((PDFNumber)bbox.elemetAt(1, true)).getValue();
    double bx2 = ((PDFNumber)bbox.elemetAt(2, true)).getValue();
    double by2 = ((PDFNumber)bbox.elemetAt(3, true)).getValue();
    // apply matrix transform to the bbox corners
    double minx = bx1;
    double maxx = bx2;
    double miny = by1;
    double maxy = by2;
    // /Matrix is optional; without it the raw BBox corners are used.
    PDFArray matrix = (PDFArray)stream.get("/Matrix", true);
    if (matrix != null) {
      double mx1 = ((PDFNumber)matrix.elemetAt(0, true)).getValue();
      double mx2 = ((PDFNumber)matrix.elemetAt(1, true)).getValue();
      double mx3 = ((PDFNumber)matrix.elemetAt(2, true)).getValue();
      double mx4 = ((PDFNumber)matrix.elemetAt(3, true)).getValue();
      double mx5 = ((PDFNumber)matrix.elemetAt(4, true)).getValue();
      double mx6 = ((PDFNumber)matrix.elemetAt(5, true)).getValue();

      // [ x1 y1 ] [ mx1 mx2 0 ]
      // [ x2 y2 ] [ mx3 mx4 0 ]
      // [ x3 y3 ] [ mx5 mx6 1 ]
      minx = bx1 * mx1 + by1 * mx3 + mx5;
      miny = bx1 * mx2 + by1 * mx4 + mx6;
      maxx = bx2 * mx1 + by2 * mx3 + mx5;
      maxy = bx2 * mx2 + by2 * mx4 + mx6;
    }
    double tx = Math.min(minx, maxx);
    double ty = Math.min(miny, maxy);

    // The scale maps the transformed BBox size onto the Rect size: a Rect width of 100 with a BBox
    // width of 50 gives xscale 2.
    double xscale = Math.abs(x1 - x2) / Math.abs(minx - maxx);
    double yscale = Math.abs(y1 - y2) / Math.abs(miny - maxy);
    ctm = mG2D.getTransform();
    // This maps the transformed BBox's minimum corner (tx,ty) to the origin after scaling.
    ctm.concatenate(new AffineTransform(xscale, 0, 0, yscale, -tx * xscale, -ty * yscale));
    mG2D.setTransform(ctm);

    // Apply matrix as is.
    if (matrix != null) {
      ctm = mG2D.getTransform();
      ctm.concatenate(new AffineTransform(
                      ((PDFNumber)matrix.elemetAt(0, true)).getValue(),
                      ((PDFNumber)matrix.elemetAt(1, true)).getValue(),
                      ((PDFNumber)matrix.elemetAt(2, true)).getValue(),
                      ((PDFNumber)matrix.elemetAt(3, true)).getValue(),
                      ((PDFNumber)matrix.elemetAt(4, true)).getValue(),
                      ((PDFNumber)matrix.elemetAt(5, true)).getValue()));
      mG2D.setTransform(ctm);
    }


    // This clip is in form space after /Matrix, and it replaces the earlier Rect clip.
    rect2d = new Rectangle2D.Double(bx1, by1, Math.abs(bx1 - bx2), Math.abs(by1 - by2));
    mG2D.setClip(rect2d);

    PDFObject resource = stream.get("/Resources", true);
    mOperatorHandler.setResources(resource);

    // content stream
    ContentStreamParser csp = new ContentStreamParser(stream);
    Vector inst;
    // Instructions are processed in stream order until the parser returns null at the end.
    while ((inst = csp.getNextInstruction()) != null) {
      mOperatorHandler.process(inst);
    }
    // Undoes the transforms, clips and text matrices set above, so later page drawing is
    // unaffected.
    GfxState.restore(mG2D);
  }
}
