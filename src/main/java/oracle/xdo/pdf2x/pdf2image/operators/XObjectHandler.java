/*
 * Draws one PDF XObject onto the shared Graphics2D. Image XObjects go to a new ImageHandler. Form
 * XObjects are replayed by parsing their own content stream and passing each instruction to the
 * caller's OperatorHandler, inside a saved graphics state. Before the replay, that state gets the
 * form matrix, reset text matrices and a clip to the form's BBox. Any other subtype draws nothing,
 * and a missing /Subtype is logged.
 */
package oracle.xdo.pdf2x.pdf2image.operators;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.ContentStreamParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

public class XObjectHandler {
  private Graphics2D mG2D;
  public XObjectHandler(Graphics2D g2d) {
    mG2D = g2d;
  }

  public void printXObject(PDFObject obj, OperatorHandler oh) throws IOException {
    PDFName subType = (PDFName)obj.get("/Subtype",true);
    if (subType == null) {
      Logger.log("Unknown XObject type",5);
      return ;
    }
    if (subType.toString().equals("/Image")) {
      ImageHandler ih = new ImageHandler(mG2D);
      ih.drawImage((PDFStream)obj);
    } else if(subType.toString().equals("/Form")) {
      // The form's /Resources replace the handler's current ones so names inside the form resolve
      // against them; when absent, the handler keeps whatever it was given before.
      PDFObject resources = obj.get("/Resources",true);
      if (resources != null) {
	oh.setResources(resources);
      }
      GfxState.save(mG2D);
      PDFArray m = (PDFArray)obj.get("/Matrix",true);
      if (m != null) {
	AffineTransform ctm = mG2D.getTransform();
	// Concatenating puts the form matrix in front of the current transform, so form coordinates
	// pass through it first; for example [1 0 0 1 10 20] shifts all form content by (10,20) in the
	// caller's user space.
	ctm.concatenate(new AffineTransform(((PDFNumber)m.elemetAt(0,true)).getValue(),
					    ((PDFNumber)m.elemetAt(1,true)).getValue(),
					    ((PDFNumber)m.elemetAt(2,true)).getValue(),
					    ((PDFNumber)m.elemetAt(3,true)).getValue(),
					    ((PDFNumber)m.elemetAt(4,true)).getValue(),
					    ((PDFNumber)m.elemetAt(5,true)).getValue()));
	mG2D.setTransform(ctm);
      }
      // Text line and text matrices start as identity inside the form, so text positions from the
      // enclosing stream do not carry over.
      GfxState.setTextLineTransform(new AffineTransform());
      GfxState.setTextTransform(new AffineTransform());

      PDFArray bbox = (PDFArray)obj.get("/BBox",true);
      // The BBox corners [x1 y1 x2 y2] become origin plus size; for example [0 0 100 50] gives a
      // 100 by 50 rectangle at (0,0), set after the matrix so it applies in form space.
      Rectangle2D rect = new Rectangle2D.Double(((PDFNumber)bbox.elemetAt(0,true)).getValue(),
	((PDFNumber)bbox.elemetAt(1,true)).getValue(),
	((PDFNumber)bbox.elemetAt(2,true)).getValue() - ((PDFNumber)bbox.elemetAt(0,true)).getValue(),
	((PDFNumber)bbox.elemetAt(3,true)).getValue() - ((PDFNumber)bbox.elemetAt(1,true)).getValue());
      mG2D.setClip(rect);
      
      ContentStreamParser csp = new ContentStreamParser((PDFStream)obj);
      Vector inst;
      while ((inst = csp.getNextInstruction()) != null) {
	oh.process(inst);
      }
      // Restoring after the last instruction undoes the form's transform, clip and text state for
      // the enclosing stream.
      GfxState.restore(mG2D);
      
    }
  }
}
