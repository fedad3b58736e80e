/*
 * Draws a PDF XObject by running its content through the given OperatorHandler, which `Do` passes
 * in as a clone. Only the `/Form` subtype is drawn; any other subtype is skipped without output.
 * For a form, the handler gets the form's resources, the graphics state is saved, the form matrix
 * joins the CTM, and text state is reset. Each instruction of the form's stream is then
 * dispatched, and the state is restored.
 */
package oracle.xdo.pdf2x.pdf2pcl.operators;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.ContentStreamParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * XObject Handler.
 */
public class XObjectHandler
{
	/** 
	 *  Id for version control system.
	 */

	public static final String RCS_ID = "$Header$";  
	private TmpOutputStream mTmpOut;


	/**
	 * Constructor
	 */
	public XObjectHandler(TmpOutputStream out) 
	{  
			mTmpOut=out;
	}

	public void printXObject(PDFObject obj, OperatorHandler oh) throws IOException
	{
		PDFName subType = (PDFName)obj.get("/Subtype",true);

		// A missing /Subtype is logged, and nothing is drawn.
		if(subType == null)
		{
			Logger.log("Unknown XObject type", 5);
			return;
		}

		if(subType.toString().equals("/Form"))
		{
			//resources
			PDFObject resources = obj.get("/Resources", true);
			// Without /Resources, the clone keeps the resources copied from its parent.
			if(resources != null)
			{
				oh.setResources(resources);
			}

			// Pairs with the restore below, so the form's matrix and state changes end with the
			// form.
			GfxState.save();

			//Matrix
			PDFArray m = (PDFArray) obj.get("/Matrix", true);
			if(m != null)
			{
				GfxState.concatCTM
				(
					((PDFNumber)m.elemetAt(0, true)).getValue(), ((PDFNumber)m.elemetAt(1, true)).getValue(), 
					((PDFNumber)m.elemetAt(2, true)).getValue(), ((PDFNumber)m.elemetAt(3, true)).getValue(),  
					((PDFNumber)m.elemetAt(4, true)).getValue(), ((PDFNumber)m.elemetAt(5, true)).getValue()
				);
			}

			GfxState.initTextState();

			//parse the form's own content stream
			ContentStreamParser csp = new ContentStreamParser((PDFStream) obj);
			Vector inst;        
			while ((inst = csp.getNextInstruction()) != null) //read X element's content stream
			{        	
				// A `Do` inside the form calls back here with another clone, so nested forms
				// recurse.
				oh.process(inst); //recursion
			}
			GfxState.restore();
		}
	}    
}
