/*
 * Renders an annotation's normal appearance into the PCL stream by replaying its appearance stream
 * through the shared OperatorHandler. It takes /N from /AP either as a stream or as a dictionary
 * of states indexed by /AS. It maps the stream's BBox corners through its /Matrix, then scales and
 * translates so that box fills the annotation's /Rect. Annotations without /AP are skipped
 * silently; a missing /N, /AS or state entry is logged and skipped. GfxState is saved before the
 * CTM changes and restored after the replay.
 */
package oracle.xdo.pdf2x.pdf2pcl;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.ContentStreamParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf2pcl.operators.GfxState;
import oracle.xdo.pdf2x.pdf2pcl.operators.OperatorHandler;

public class FormConverter {
	public final static String RCS_ID = "$Header$";

	private TmpOutputStream mTmpOut = null;

	private OperatorHandler mOperatorHandler;

	public FormConverter(TmpOutputStream out, OperatorHandler operatorHandler) {
		mTmpOut = out;
		mOperatorHandler = operatorHandler;
	}

	public void convert(PDFDictionary annot) throws IOException {
		Logger.log("PDFForm:"+annot.getObjectNo()+" "+annot.getGenerationNo()+" obj", 1);

		PDFArray rect = (PDFArray)annot.get("/Rect", true);
		double x1 = ((PDFNumber)rect.elemetAt(0,true)).getValue();
		double y1 = ((PDFNumber)rect.elemetAt(1,true)).getValue();
		double x2 = ((PDFNumber)rect.elemetAt(2,true)).getValue();
		double y2 = ((PDFNumber)rect.elemetAt(3,true)).getValue();
		// Rect corners may come in either order, so the minimum of each pair is the lower-left
		// corner the appearance is placed on.
		double x = Math.min(x1,x2);
		double y = Math.min(y1,y2);

		PDFDictionary AP = (PDFDictionary)annot.get("/AP", true);
		if(AP == null) return ;

		PDFObject N = AP.get("/N", true);
		if(N == null) {
			Logger.log("Wrong AP dict. /N is not found.",5);
			return ;
		}

		PDFStream stream;
		if (N.isStream()) {
			stream = (PDFStream)N;
		} else {
			PDFName AS = (PDFName)annot.get("/AS",true);
			if(AS == null) {
			  Logger.log("Wrong AP dict. /AS is not found.",5);
			  return ;
			}
			// With several appearance states, the /AS name picks one entry of the /N dictionary,
			// for example the on or off look of a check box.
			stream = (PDFStream)(PDFDictionary)N.get(AS.toString(),true);
			if (stream == null) {
				Logger.log("No /AP stream", 5);
				return ;
			}
		}
		GfxState.save();

		PDFArray bbox = (PDFArray)stream.get("/BBox", true);
		double dx1 = ((PDFNumber)bbox.elemetAt(0,true)).getValue();
		double dy1 = ((PDFNumber)bbox.elemetAt(1,true)).getValue();
		double dx2 = ((PDFNumber)bbox.elemetAt(2,true)).getValue();
		double dy2 = ((PDFNumber)bbox.elemetAt(3,true)).getValue();
		double tx1 = dx1;
		double tx2 = dx2;
		double ty1 = dy1;
		double ty2 = dy2;

		PDFArray matrix = (PDFArray)stream.get("/Matrix", true);
		// The zero defaults are never applied, because the second concatCTM below is guarded by
		// the same null test.
		double matA = 0, matB = 0, matC = 0, matD = 0, matE = 0, matF = 0;
		if (matrix != null) {
			matA = ((PDFNumber)matrix.elemetAt(0,true)).getValue();
			matB = ((PDFNumber)matrix.elemetAt(1,true)).getValue();
			matC = ((PDFNumber)matrix.elemetAt(2,true)).getValue();
			matD = ((PDFNumber)matrix.elemetAt(3,true)).getValue();
			matE = ((PDFNumber)matrix.elemetAt(4,true)).getValue();
			matF = ((PDFNumber)matrix.elemetAt(5,true)).getValue();
			// Each BBox corner is mapped as x' = a·x + c·y + e and y' = b·x + d·y + f; only these
			// two corners are transformed.
			tx1 = dx1*matA + dy1*matC + matE;
			ty1 = dx1*matB + dy1*matD + matF;
			tx2 = dx2*matA + dy2*matC + matE;
			ty2 = dx2*matB + dy2*matD + matF;
		}

		double tx = Math.min(tx1,tx2);
		double ty = Math.min(ty1,ty2);

		GfxState.initTextState();
		// The scale is the Rect size over the mapped BBox size, and the offset moves the mapped
		// lower-left (tx,ty) onto (x,y). For example, Rect [100 200 300 250] with BBox [0 0 100
		// 25] and no matrix gives scale 2,2 and offset 100,200. A mapped box of zero width or
		// height divides by zero.
		GfxState.concatCTM(Math.abs(x1-x2)/Math.abs(tx1-tx2),0,0,Math.abs(y1-y2)/Math.abs(ty1-ty2),x-tx*Math.abs(x1-x2)/Math.abs(tx1-tx2),y-ty*Math.abs(y1-y2)/Math.abs(ty1-ty2));
		if (matrix != null) {
			// /Matrix is concatenated after the fit transform, which was computed from the
			// matrix-mapped corners.
			GfxState.concatCTM(matA,matB,matC,matD,matE,matF);
		}

		PDFObject resources = stream.get("/Resources", true);
		// The appearance stream's own resources are installed for the replay and are not put back
		// afterwards.
		mOperatorHandler.setResources(resources);

		ContentStreamParser csp = new ContentStreamParser(stream);
		Vector inst;
		while((inst = csp.getNextInstruction()) != null) {
		  mOperatorHandler.process(inst);
		}

		// Pairs with the save above so the next annotation or page starts from the earlier state.
		GfxState.restore();
	}

}
