package oracle.xdo.pdf2x.pdf2pcl.operators;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFKeyword;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf2pcl.fonts.FontHandler;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.CubicBezierCurve;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.Line;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.PathSegment;

/**
 * Content Stream Operators are one or more operands followed by an operator keyword. 
 * When a operator keyword is found, operands are stored in a event Vector 
 * and passed to OperatorHandler together with operator keyword 
 * to do an action according to the content stream operator.
 */
public class OperatorHandler 
{
	/** 
	 *  Id for version control system.
	 */
	public static final String RCS_ID = "$Header$"; 

	//encoding of raw PCL code
	private static final String ENCODING="us-ascii"; 

	Hashtable mMethods = new Hashtable(); //operator methods map

	private TmpOutputStream mTmpOut = null;
	private PDFDictionary mResources = null;
	private PDFDictionary mFonts = null;
	private FontHandler mFontHandler = null;

	private XObjectHandler mXObjectHandler = null;

	private boolean mPCLMode = false; //raw PCL is to be inserted until turned off by </pcl>

	private static final String PCLMODE_START = "<pcl>";
	private static final String PCLMODE_END = "</pcl>";
	private static final String CONTROL_START = "<control>";
	private static final String CONTROL_END = "</control>";
	private static final String ESC_TAG="<esc/>";
	private static final String ESC_STR=Character.toString((char)27);
	private static final String SPACE_TAG="<sp/>";
	private static final String SPACE_STR=" ";

	private String mPCLCode; //private PCL code to be inserted to the printer


	/**
	 *  Constructor
	 */        
	public OperatorHandler(TmpOutputStream out)
	{   	    	
		Class[] params={Vector.class};
		mTmpOut = out;
		try
		{	     	
			mMethods.put("b*", this.getClass().getDeclaredMethod("bstar",params));
			mMethods.put("B*", this.getClass().getDeclaredMethod("Bstar",params));
			mMethods.put("f*", this.getClass().getDeclaredMethod("fstar",params));
			mMethods.put("T*", this.getClass().getDeclaredMethod("Tstar",params));
			mMethods.put("W*", this.getClass().getDeclaredMethod("Wstar",params));
			mMethods.put("'", this.getClass().getDeclaredMethod("apostrophe",params));
			mMethods.put("\"", this.getClass().getDeclaredMethod("doublequote",params));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		mXObjectHandler = new XObjectHandler(mTmpOut);
	}

	@Override
	public Object clone()
	{
		OperatorHandler oh = new OperatorHandler(mTmpOut);
		oh.setFontHandler(mFontHandler);
		try
		{
			oh.setResources(mResources);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return oh;
	}

	/**
	 * Required when new instance is cloned. 
	 * Current font information will be inherited.
	 * 
	 * @param fontHandler another FontHandler to keep font information.
	 */
	public void setFontHandler(FontHandler fontHandler)
	{
		mFontHandler = fontHandler;
	}

	/**
	 * Resource dictionary in content stream (default or XObject) 
	 * 
	 * @param resources Resource dictionary.
	 */
	public void setResources(PDFObject resources) throws IOException
	{
		mResources = (PDFDictionary)resources;
		mFonts = mResources == null ? null : (PDFDictionary)mResources.get("/Font",true); //default font resources
	}


	//grand operator processor
	public void process(Vector instruction)
	{
		String operator = ((PDFKeyword)instruction.elementAt(instruction.size()-1)).toString(); 

		Object[] args = { instruction };
		Method method = (Method) mMethods.get(operator);
		if(method == null)
		{
			try
			{
				Class[] params={Vector.class};
				method= this.getClass().getDeclaredMethod(operator,params);
			}
			catch(Exception e)
			{
				Logger.log(e, 5);
				return;
			}
			mMethods.put(operator,method);
		}
		try
		{
			method.invoke(this,args);   
		}
		catch(Exception e)
		{
			Logger.log(e, 5);
			Logger.log("operator:"+operator+" invokation failed." , 5);

			for(int i=0;i<instruction.size();i++)
			{
				PDFObject obj=(PDFObject)instruction.elementAt(i);
				Logger.log(obj.toString(), 5);
			}
		}
	}

//group a

	private String d2s(double d)
	{
		return Double.toString((int)(d * 1000) / 1000.0f);
	}


	private void b(Vector inst) throws IOException	// fill and stroke path, close (using non-zero winding rule)
	{
		GfxState.h();
		S(inst);
	}

	private void B(Vector inst) throws IOException	// fill and stroke path (using non-zero winding rule)
	{
		S(inst);
	}

	private void bstar(Vector inst) throws IOException	// fill and stroke path, closing path (using even-odd rule)
	{
		GfxState.h();
		S(inst);
	}

	private void Bstar(Vector inst) throws IOException	// fill and stroke path (using even-odd rule)
	{
		S(inst);
	}

	private void BDC(Vector inst)	// begin marked content sequence with property list
	{
		//not implemented
	}

	private void BI(Vector inst)	// begin inline image object
	{
		//not implemented
	}

	private void BMC(Vector inst)	// begin marked content sequence
	{
		//not implemented
	}

	private void BT(Vector inst)	// start new text object
	{
		GfxState.initTextState();
	}

	private void BX(Vector inst)	// Begin compatibility section
	{
		//not implemented
	}

//group c

	private void c(Vector inst)	// append Bezier curve to path
	{
		PDFNumber x1 = (PDFNumber)inst.elementAt(0);
		PDFNumber y1 = (PDFNumber)inst.elementAt(1);
		PDFNumber x2 = (PDFNumber)inst.elementAt(2);
		PDFNumber y2 = (PDFNumber)inst.elementAt(3);
		PDFNumber x3 = (PDFNumber)inst.elementAt(4);
		PDFNumber y3 = (PDFNumber)inst.elementAt(5);
		GfxState.c(x1.getValue(),y1.getValue(),x2.getValue(),y2.getValue(),x3.getValue(),y3.getValue());
	}

	private void cm(Vector inst) //	concat matrix to CTM
	{
		double a = ((PDFNumber)inst.elementAt(0)).getValue();
		double b = ((PDFNumber)inst.elementAt(1)).getValue();
		double c = ((PDFNumber)inst.elementAt(2)).getValue();
		double d = ((PDFNumber)inst.elementAt(3)).getValue();
		double x = ((PDFNumber)inst.elementAt(4)).getValue();
		double y = ((PDFNumber)inst.elementAt(5)).getValue();
		GfxState.concatCTM(a, b, c, d, x, y);
	}

	private void CS(Vector inst) throws IOException	// set color space for stroking operation
	{
		//not implemented
	}

	private void cs(Vector inst) throws IOException	// set color space for nonstroking operations
	{
		//not implemented
	}

//d group

	private void d(Vector inst)	// set line dash pattern
	{
		//not implemented
	}

	private void d0(Vector inst)	// set glyph width in Type 3 font
	{
		//not implemented
	}

	private void d1(Vector inst)	// set glyph width and bounding box in Type 3 font
	{
		//not implemented
	}

	private void Do(Vector inst) throws IOException	// invoke named XObject
	{
		PDFName objName = (PDFName)inst.elementAt(0);

		//apply graphic state, draw object

		PDFDictionary xObject = (PDFDictionary)mResources.get("/XObject",true);
		PDFObject obj = xObject.get(objName.toString(),true);
		mXObjectHandler.printXObject(obj, (OperatorHandler)clone());//can be nested
	}

	private void DP(Vector inst)	// define marked content pointer with property list
	{        
		//not implemented
	}


//group e

	private void EI(Vector inst)	// End inline image object
	{
		//not implemented
	}

	private void EMC(Vector inst)	// End marked -content sequence
	{
		//not implemented
	}

	private void ET(Vector inst)	// End text object
	{
		//nothing to do here
	}

	private void EX(Vector inst)	// End compatibility section
	{
		//not implemented
	}

//group f

	private void f(Vector inst) throws IOException	// fill path (using nonzero winding rule)
	{
		S(inst);
	}

	private void F(Vector inst) throws IOException	// fill path (obsolete use f please)
	{
		S(inst);
	}

	private void fstar(Vector inst) throws IOException	// fill path (using even-odd rule)
	{
		S(inst);
	}

//group g

	private void G(Vector inst)	// set gray for stroking operations
	{
		//not implemented
	}

	private void g(Vector inst)	// set gray for nonstroking operations
	{
		//not implemented
	}

    private void gs(Vector inst) throws IOException
    {
		PDFDictionary dict = null;
		PDFDictionary gstates = (PDFDictionary)mResources.get("/ExtGState", true);
		if (gstates != null)
		{
			dict = (PDFDictionary)gstates.get(inst.elementAt(0).toString(), true);
		}

		if (dict != null)
		{
			GfxState.setDict(dict);
		}
    }

//group h

	private void h(Vector inst)	// close subpath
	{
		GfxState.h();
	}

//group i

	private void i(Vector inst)	// set flatness tolerance
	{
		//not implemented
	}

	private void ID(Vector inst)	// begin inline image data
	{
		//not implemented
	}

//group j

	private void j(Vector inst)	// set line join style
	{
		int style = new Double(((PDFNumber)inst.elementAt(0)).getValue()).intValue();
		GfxState.setLineJoin(style);
	}

	private void J(Vector inst)	// set line cap style
	{
		int style = new Double(((PDFNumber)inst.elementAt(0)).getValue()).intValue();
		GfxState.setLineCap(style);
	}

//group k

	private void K(Vector inst)	// set CMYK color for stroking operations
	{
		//not implemented
	}

	private void k(Vector inst)	// set CMYK color for nonstroking operations
	{
		//not implemented
	}

//group l

	private void l(Vector inst) throws IOException	// append straight line to path
	{
		PDFNumber x = (PDFNumber)inst.elementAt(0);
		PDFNumber y = (PDFNumber)inst.elementAt(1);
		GfxState.l(x.getValue(),y.getValue());
	}

//group m

	private void m(Vector inst)	// begin new subpath
	{
		PDFNumber x = (PDFNumber)inst.elementAt(0);
		PDFNumber y = (PDFNumber)inst.elementAt(1);
		GfxState.m(x.getValue(),y.getValue());
	}

	private void M(Vector inst)	// set miter limit
	{
		double ml = ((PDFNumber)inst.elementAt(0)).getValue();
		GfxState.setMiterLimit(ml);
	}

	private void MP(Vector inst)	// define marked - content point
	{
		//not implemented
	}

//group n

	private void n(Vector inst)	// end path without filling or stroking
	{
		GfxState.clearPath();
	}

//group q

	private void q(Vector inst)	// save graphics state
	{
		GfxState.save();
	}

	private void Q(Vector inst)	// restore graphics state
	{
		GfxState.restore();
	}

//group r

	private void re(Vector inst)	// append rectangle to path
	{
		PDFNumber x1 = (PDFNumber)inst.elementAt(0); 	// x-coordinate
		PDFNumber y1 = (PDFNumber)inst.elementAt(1); 	// y-coordinate
		PDFNumber w = (PDFNumber)inst.elementAt(2); 	// width
		PDFNumber h = (PDFNumber)inst.elementAt(3); 	// height
		GfxState.re(x1.getValue(),y1.getValue(),w.getValue(),h.getValue());
	}

	private void RG(Vector inst)	// set RGB color for stroking operations
	{
		//not implemented
	}

	private void rg(Vector inst)	// set RGB color for nonstroking operations
	{
		//not implemented
	}

	private void ri(Vector inst)	// set color rendering intent
	{
		//not implemented
	}

//group s

	private void s(Vector inst) throws IOException	// close and stroke path
	{
		GfxState.h();
		S(inst);
	}

	private void S(Vector inst) throws IOException	// stroke path
	{
		//enter HP-GL/2 mode per path draw.
		// <ESC>%0B
		// ;
		// IN;
		mTmpOut.write(0x1b); 
		mTmpOut.print("%0B");        
		mTmpOut.print(";IN;");

		//palette settings.
		mTmpOut.print("SP1;");

		//PW=mm
		//1pt=0.3528mm
		mTmpOut.print("PW"+(GfxState.getLineWidth()*0.3528)+";");

		//line cap & line join
		mTmpOut.print("LA");
		switch(GfxState.getLineCap())
		{
			case 0:
			mTmpOut.print("1,1,");
			break; //butt cap, no projection 
			case 1:
			mTmpOut.print("1,4,");
			break; //round cap
			case 2:
			mTmpOut.print("1,2,");
			break; //projecting square
			default:
		}
		switch(GfxState.getLineJoin())
		{
			case 0:
			mTmpOut.print("2,1,");
			break; //miter join
			case 1:
			mTmpOut.print("2,4,");
			break; //round join
			case 2:
			mTmpOut.print("2,5,");
			break; //bevel join
			default:
		}
        mTmpOut.print("3," + GfxState.getMiterLimit());

		mTmpOut.print(";");

		//PDF Path Segment -> Plotter Path Segment conversion.

		Vector path = GfxState.getCurrentPath();

		if (path != null)
		{
			for (int i = 0; i < path.size(); i++) //sub path per loop
			{
				Vector subpath = (Vector)path.elementAt(i);

				if (subpath != null)
				{
					double[] end = null;

					for (int j = 0; j < subpath.size(); j++) //path segment
					{
						PathSegment seg = (PathSegment)subpath.elementAt(j);
						double[] start = seg.getStartPos();
						if ((end == null) || (start[0] != end[0]) || (start[1] != end[1]))//if there's a break, start new path
						{
                            mTmpOut.print("PU;PA" + (start[0]/72.0) * 1016.0 + "," + (start[1]/72.0) * 1016.0 + ";");
						}
						end = seg.getEndPos();
						if (seg instanceof Line)
						{
                            mTmpOut.print("PD" + (end[0]/72.0) * 1016.0+ "," + (end[1]/72.0) * 1016.0 + ";");
						}
						else if (seg instanceof CubicBezierCurve)
						{
							double[][] pos = ((CubicBezierCurve)seg).getCtlPos();

                            mTmpOut.print("PD;");
		                    mTmpOut.print("BZ" + 
                                (pos[1][0]/72.0) * 1016.0 + "," + (pos[1][1]/72.0) * 1016.0 + "," +
                                (pos[2][0]/72.0) * 1016.0 + "," + (pos[2][1]/72.0) * 1016.0 + "," +
                                (pos[3][0]/72.0) * 1016.0 + "," + (pos[3][1]/72.0) * 1016.0 + 
                                ";");
						}
					}
				}
			}
		}

		GfxState.clearPath();

		//back to PCL mode
		// <ESC>%0A
		mTmpOut.write(0x1b);
		mTmpOut.print("%0A"); 
	}

//group s

	private void printColorDefn(Vector inst) throws IOException //	set color for stroking operations
	{
		//not implemented
	}

	private void SC(Vector inst) throws IOException	// set color for stroking operations
	{
		//not implemented
	}

	private void sc(Vector inst) throws IOException	// set color for nonstroking operations
	{
		//not implemented
	}

	private void SCN(Vector inst) throws IOException	// set color for stroking operations (ICC colorD, pattern, separation)
	{
		//not implemented
	}

	private void scn(Vector inst) throws IOException	// set color for nonstroking operations (ICC colorD, pattern, separation)
	{
		//not implemented
	}

	private void sh(Vector inst) throws IOException	// paint area defined by shading pattern
	{
		//not implemented
	}

//group t

	private void Tstar(Vector inst)	// move to start of next line
	{
		GfxState.setTextPos(0,-GfxState.getLeading());
	}

	private void Tc(Vector inst)	// set character spacing
	{
		PDFNumber charSpace = (PDFNumber)inst.elementAt(0); //unscaled text space units
		GfxState.setCharSpace(charSpace.getValue());
	}

	private void Td(Vector inst)	// move text position
	{
		double tx = ((PDFNumber)inst.elementAt(0)).getValue();
		double ty = ((PDFNumber)inst.elementAt(1)).getValue();
		GfxState.setTextPos(tx,ty);
	}

	private void TD(Vector inst)	// move text position and set leading
	{
		double tx = ((PDFNumber)inst.elementAt(0)).getValue();
		double ty = ((PDFNumber)inst.elementAt(1)).getValue();
		GfxState.setLeading(-ty);
		GfxState.setTextPos(tx,ty);
	}

	private void Tf(Vector inst) throws IOException	// set text font
	{
		String fontName=inst.elementAt(0).toString();
		PDFNumber fontSize=(PDFNumber)inst.elementAt(1);

		PDFRef fontRef = (PDFRef) mFonts.get(fontName, false);		
		
		if (fontRef != null)
		{
			// Printer font definitions.
			mFontHandler.printFontDef(fontRef.getObject());

			// Printer font selection.
			mTmpOut.write(0x1b);
			mTmpOut.print("(" + (FontHandler.MAX_FONTID -  fontRef.getObjectNo()) + "X");
			GfxState.setFont(fontRef.getObject(), fontSize.getValue());
		}
		else
		{
			Logger.log("Undefined font used: "+fontName, 5);
		}
	}

	private void Tj(Vector inst) throws IOException	// show text
	{
		// Text between PCLMODE_START and PCLMODE_END is passed to the printer.
		// Raw PCL code is given between CONTROL_START and CONTROL_END,
		// with ESC_TAG standing for the escape character.
		// SPACE_TAG stands for a space character.
		// After PCLMODE_END the current font is selected again.
		String pre = null;
		String aft = null;
		String str = inst.elementAt(0).toString();

		// set the font size
		printFontSize(GfxState.getTransformedFontSize());

		double curX = GfxState.getTextX();
		double curY = GfxState.getTextY();

		mTmpOut.write(0x1b);
		mTmpOut.print("&a" + (Math.ceil(curY * 1000))/100.0 + "v" + (Math.ceil(curX * 1000))/100.0 + "H");

		if (str.charAt(0) == '(')
		{
			str = PDFString.unescape(str);
			str = str.substring(1,str.length()-1);
		}
		else
		{
			str = hexText(str);
		}

		//turn on PCL Mode if <pcl> tag is found
		int pclstart = str.indexOf(PCLMODE_START);
		if(pclstart >= 0)
		{
			pre = str.substring(0, pclstart);// output before <pcl> as standard text
			if ((pre != null) && (pre.trim().length() >= 0)) //if text is left, print
			{
				mTmpOut.print(pre);
			}

			mPCLMode = true;
			str = str.substring(pclstart +PCLMODE_START.length());//just remove PCL START tag
		}

		if(mPCLMode)
		{
			int cmdstart=str.indexOf(CONTROL_START);

			if(cmdstart>=0)
			{
				int cmdend = str.indexOf(CONTROL_END,CONTROL_START.length());
				if(cmdend >= 0)
				{
					mTmpOut.print(str.substring(0, cmdstart).replace(SPACE_TAG,SPACE_STR)); //text before the control block
					mPCLCode=str.substring(cmdstart+CONTROL_START.length(),cmdend);
					str=str.substring(cmdend +CONTROL_END.length());
					mPCLCode=mPCLCode.replace(ESC_TAG, ESC_STR);
					mPCLCode.trim();
				}
			}

			str=str.replace(SPACE_TAG,SPACE_STR); 

			if(mPCLCode!=null && mPCLCode.length()>0)
			{
				mTmpOut.write(mPCLCode.getBytes(ENCODING));
				mPCLCode = null; //sent once
			}

			//turn off PCL Mode if </pcl> tag is found and flush the remaining output
			int pclend = str.indexOf(PCLMODE_END);
			if(pclend >= 0)
			{
				aft = str.substring(pclend +PCLMODE_END.length());
				str = str.substring(0, pclend); // print standard text.
				mPCLMode=false;
			}
			
			mTmpOut.print(str);
			
			if ((aft != null) && (aft.trim().length() >= 0))
			{
				
				//select the current font again after raw PCL
				mTmpOut.write(0x1b);
				mTmpOut.print("(" + (FontHandler.MAX_FONTID - GfxState.getFont().getObjectNo()) + "X");
				printFontSize(GfxState.getTransformedFontSize());
				mTmpOut.print(aft); //the text after </pcl>
			}
		}
		else
		{
			mTmpOut.print(str);
		}
	} 
    
    /**
     * Set font size.
     * 
	 *  1. "Courier" fonts are set by pitch (characters per inch, "s00.00H").
	 *  		 
	 *  2. Other fonts are set by point size ("s000V").
     */
    private void printFontSize(double fontSize) throws IOException
    {
        String fontName=String.valueOf(GfxState.getFont().get("/BaseFont", true));

        if(fontName.startsWith("/Courier"))
        {
            //fixed-width font: each glyph is 0.6 em wide
            double pitch = 72.0 / 0.6 / fontSize;

            double tmppitch=Math.ceil(pitch * 100)/100.0;
            mTmpOut.write(0x1b);
            mTmpOut.print("(s" + Double.toString(tmppitch) + "H"); //pitch
        }
        else
        {
            //FONT POINT SETTING
            mTmpOut.write(0x1b);
            mTmpOut.print("(s" + fontSize + "V"); //point size
        }          
    }    

	private void TJ(Vector inst) throws IOException	// show text; the strings are shown as one, their position adjustments dropped
	{
		PDFArray array = (PDFArray)inst.elementAt(0);
		StringBuffer text = new StringBuffer("(");
		for (int i = 0; i < array.size(); i++)
		{
			String s = array.elemetAt(i, true).toString();
			if (s.charAt(0) == '(')
				text.append(s, 1, s.length()-1);
			else if (s.charAt(0) == '<')
				text.append(hexText(s).replace("\\", "\\\\"));
		}
		Vector tj = new Vector();
		tj.add(new oracle.xdo.pdf2x.pdf.parser.objects.PDFString(text.append(")").toString()));
		Tj(tj);
	}

	/**
	 * The bytes of a hexadecimal string "<...>" as characters; none for a two-byte (Type0) font.
	 */
	private String hexText(String hex) throws IOException
	{
		if (GfxState.getFont().get("/Subtype", true).toString().equals("/Type0"))
			return ""; //two-byte text is not supported
		return new String(HexFormat.of().parseHex(hex, 1, hex.length()-1), "ISO-8859-1");
	}

	private void TL(Vector inst)	// set leading
	{
		double tl = ((PDFNumber)inst.elementAt(0)).getValue();
		GfxState.setLeading(tl);
	}

	private void Tm(Vector inst)	// set text matrix
	{
		double a = ((PDFNumber)inst.elementAt(0)).getValue();
		double b = ((PDFNumber)inst.elementAt(1)).getValue();
		double c = ((PDFNumber)inst.elementAt(2)).getValue();
		double d = ((PDFNumber)inst.elementAt(3)).getValue();
		double e = ((PDFNumber)inst.elementAt(4)).getValue();
		double f = ((PDFNumber)inst.elementAt(5)).getValue();
		GfxState.setTextMatrix(a,b,c,d,e,f);
	}

	private void Tr(Vector inst)	// set text rendering mode
	{
		int mode = new Double(((PDFNumber)inst.elementAt(0)).getValue()).intValue();
		GfxState.setRender(mode);
	}

	private void Ts(Vector inst)	// set text rise
	{
		double rise = ((PDFNumber)inst.elementAt(0)).getValue();
		GfxState.setRise(rise);
	}

	private void Tw(Vector inst)	// set wordspacing
	{
		double wordSpace = ((PDFNumber)inst.elementAt(0)).getValue();
		GfxState.setWordSpace(wordSpace);
	}

	private void Tz(Vector inst)	// set horizontal scaling
	{
		double hScale = ((PDFNumber)inst.elementAt(0)).getValue();
		GfxState.setHorizontalScaling(hScale);
	}

//group v

	private void v(Vector inst)	// append Bezier curve without first control point
	{
		PDFNumber x2 = (PDFNumber)inst.elementAt(0);
		PDFNumber y2 = (PDFNumber)inst.elementAt(1);
		PDFNumber x3 = (PDFNumber)inst.elementAt(2);
		PDFNumber y3 = (PDFNumber)inst.elementAt(3);
		GfxState.v(x2.getValue(),y2.getValue(),x3.getValue(),y3.getValue());
	}

//group w

	private void w(Vector inst)	// set line width
	{
		double width = ((PDFNumber)inst.elementAt(0)).getValue();
		GfxState.setLineWidth(width);
	}

	private void W(Vector inst)	// set clipping path
	{
		//not implemented
	}

	private void Wstar(Vector inst)	// set clipping path (even-odd rule)
	{
		//not implemented
	}

//group y

	private void y(Vector inst)	// append Bezier curve without second control point
	{
		PDFNumber x1 = (PDFNumber)inst.elementAt(0);
		PDFNumber y1 = (PDFNumber)inst.elementAt(1);
		PDFNumber x3 = (PDFNumber)inst.elementAt(2);
		PDFNumber y3 = (PDFNumber)inst.elementAt(3);
		GfxState.y(x1.getValue(),y1.getValue(),x3.getValue(),y3.getValue());
	}

//group apo

	private void apostrophe(Vector inst) throws IOException	// move to next line and show text
	{
		Tstar(inst);
		Tj(inst);
	}

	private void doublequote(Vector inst)	// set word and character spacing, move to next line and show text
	{
		//not implemented
	}


}
