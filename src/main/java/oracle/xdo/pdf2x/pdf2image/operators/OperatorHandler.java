package oracle.xdo.pdf2x.pdf2image.operators;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFKeyword;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf2image.colorspace.CMYKColorSpace;
import oracle.xdo.pdf2x.pdf2image.fonts.FontHandler;

/**
 * Content Stream Operators are one or more operands followed by an operator keyword.
 * When a operator keyword is found, operands are stored in a event Vector
 * and passed to OperatorHandler together with operator keyword
 * to draw according to the content stream operator on the page's Graphics2D,
 * whose transform is the current transformation matrix.
 */
public class OperatorHandler
{
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/** Glyph outlines are taken at this size and scaled down to the font size. */
	private static final float GLYPH_SIZE = 1000.0f;

	private static final int NO_CLIP = 0;

	Hashtable mMethods = new Hashtable(); //operator methods map

	private Graphics2D mG2D;
	private PDFDictionary mResources = null;
	private PDFDictionary mFonts = null;
	private FontHandler mFontHandler = null;
	private XObjectHandler mXObjectHandler = null;

	private GeneralPath mPath = new GeneralPath();
	private int mClipRule = NO_CLIP; // winding rule of a pending W or W*

	/** Fonts met by Tf, key = font obj no. */
	private Hashtable mFontInfos = new Hashtable();

	/** What drawing text needs of a PDF font. */
	private static class FontInfo
	{
		Font mFont;          // at GLYPH_SIZE
		boolean mTwoByte;    // Type0: 2-byte codes are CIDs
		byte[] mCIDToGID;    // null: Identity
		double[] mWidths;    // glyph widths per 1000 of the size from FirstChar on, or null
		int mFirstChar;
		int[] mCodeToGID;    // symbolic TrueType: the glyph of each code, from the font's cmap
	}

	/**
	 *  Constructor for a page: the graphics state starts anew.
	 */
	public OperatorHandler(Graphics2D g2d)
	{
		this(g2d, true);
	}

	private OperatorHandler(Graphics2D g2d, boolean newPage)
	{
		Class[] params={Vector.class};
		mG2D = g2d;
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
			Logger.log(e, 5);
		}
		mXObjectHandler = new XObjectHandler(mG2D);

		if (newPage)
		{
			ColorSpaceHandler.clearCache();
			// PDF defaults: 1 unit wide butt-capped lines, black, gray colour spaces, plain text.
			mG2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f));
			GfxState.setStrokeColorSpace(ColorSpace.getInstance(ColorSpace.CS_GRAY));
			GfxState.setNonStrokeColorSpace(ColorSpace.getInstance(ColorSpace.CS_GRAY));
			GfxState.setStrokeColor(Color.black);
			GfxState.setNonStrokeColor(Color.black);
			GfxState.setCharSpace(0);
			GfxState.setWordSpace(0);
			GfxState.setHorizontalScaling(100);
			GfxState.setTextLeading(0);
			GfxState.setTextRise(0);
			GfxState.setTextRenderingMode(0);
			GfxState.setTextFont(null);
		}
	}

	/**
	 * A handler for a form XObject: same Graphics2D, fonts and resources, while the form's own
	 * resources set on it leave this handler's alone.
	 */
	@Override
	public Object clone()
	{
		OperatorHandler oh = new OperatorHandler(mG2D, false);
		oh.setFontHandler(mFontHandler);
		oh.mResources = mResources;
		oh.mFonts = mFonts;
		oh.mFontInfos = mFontInfos;
		return oh;
	}

	public void setFontHandler(FontHandler fontHandler)
	{
		mFontHandler = fontHandler;
	}

	/**
	 * Resource dictionary of the content stream (page, form or appearance); may be null.
	 */
	public void setResources(PDFObject resources) throws IOException
	{
		mResources = (PDFDictionary)resources;
		mFonts = mResources == null ? null : (PDFDictionary)mResources.get("/Font", true);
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
				Logger.log("Unknown operator: " + operator, 5);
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
				Logger.log(String.valueOf(obj), 5);
			}
		}
	}

	private static float num(Vector inst, int i)
	{
		return (float)((PDFNumber)inst.elementAt(i)).getValue();
	}

//path construction

	private void m(Vector inst)	// begin new subpath
	{
		mPath.moveTo(num(inst,0), num(inst,1));
	}

	private void l(Vector inst)	// append straight line to path
	{
		if (mPath.getCurrentPoint() != null)
			mPath.lineTo(num(inst,0), num(inst,1));
	}

	private void c(Vector inst)	// append Bezier curve to path
	{
		if (mPath.getCurrentPoint() != null)
			mPath.curveTo(num(inst,0), num(inst,1), num(inst,2), num(inst,3), num(inst,4), num(inst,5));
	}

	private void v(Vector inst)	// append Bezier curve, the current point as first control point
	{
		Point2D p = mPath.getCurrentPoint();
		if (p != null)
			mPath.curveTo((float)p.getX(), (float)p.getY(), num(inst,0), num(inst,1), num(inst,2), num(inst,3));
	}

	private void y(Vector inst)	// append Bezier curve, the end point as second control point
	{
		if (mPath.getCurrentPoint() != null)
			mPath.curveTo(num(inst,0), num(inst,1), num(inst,2), num(inst,3), num(inst,2), num(inst,3));
	}

	private void h(Vector inst)	// close subpath
	{
		if (mPath.getCurrentPoint() != null)
			mPath.closePath();
	}

	private void re(Vector inst)	// append rectangle to path
	{
		float x = num(inst,0);
		float y = num(inst,1);
		float w = num(inst,2);
		float h = num(inst,3);
		mPath.moveTo(x, y);
		mPath.lineTo(x + w, y);
		mPath.lineTo(x + w, y + h);
		mPath.lineTo(x, y + h);
		mPath.closePath();
	}

//path painting

	private void S(Vector inst)	// stroke path
	{
		mG2D.setColor(GfxState.getStrokeColor());
		mG2D.draw(mPath);
		endPath();
	}

	private void s(Vector inst)	// close and stroke path
	{
		h(inst);
		S(inst);
	}

	private void fill(int rule)
	{
		mPath.setWindingRule(rule);
		mG2D.setColor(GfxState.getNonStrokeColor());
		mG2D.fill(mPath);
	}

	private void f(Vector inst)	// fill path (using nonzero winding rule)
	{
		fill(GeneralPath.WIND_NON_ZERO);
		endPath();
	}

	private void F(Vector inst)	// fill path (obsolete use f please)
	{
		f(inst);
	}

	private void fstar(Vector inst)	// fill path (using even-odd rule)
	{
		fill(GeneralPath.WIND_EVEN_ODD);
		endPath();
	}

	private void B(Vector inst)	// fill and stroke path (using non-zero winding rule)
	{
		fill(GeneralPath.WIND_NON_ZERO);
		S(inst);
	}

	private void Bstar(Vector inst)	// fill and stroke path (using even-odd rule)
	{
		fill(GeneralPath.WIND_EVEN_ODD);
		S(inst);
	}

	private void b(Vector inst)	// close, fill and stroke path (using non-zero winding rule)
	{
		h(inst);
		B(inst);
	}

	private void bstar(Vector inst)	// close, fill and stroke path (using even-odd rule)
	{
		h(inst);
		Bstar(inst);
	}

	private void n(Vector inst)	// end path without filling or stroking
	{
		endPath();
	}

	/** Applies a pending clip (W, W*) once the path is painted, and starts a new path. */
	private void endPath()
	{
		if (mClipRule != NO_CLIP)
		{
			GeneralPath clip = new GeneralPath(mPath);
			clip.setWindingRule(mClipRule == 1 ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD);
			mG2D.clip(clip);
			mClipRule = NO_CLIP;
		}
		mPath = new GeneralPath();
	}

	private void W(Vector inst)	// set clipping path
	{
		mClipRule = 1;
	}

	private void Wstar(Vector inst)	// set clipping path (even-odd rule)
	{
		mClipRule = 2;
	}

//graphics state

	private void q(Vector inst)	// save graphics state
	{
		GfxState.save(mG2D);
	}

	private void Q(Vector inst)	// restore graphics state
	{
		GfxState.restore(mG2D);
	}

	private void cm(Vector inst)	// concat matrix to CTM
	{
		mG2D.transform(new AffineTransform(num(inst,0), num(inst,1), num(inst,2), num(inst,3), num(inst,4), num(inst,5)));
	}

	private BasicStroke getStroke()
	{
		return (BasicStroke)mG2D.getStroke();
	}

	private void setStroke(float width, int cap, int join, float miter, float[] dash, float phase)
	{
		mG2D.setStroke(new BasicStroke(width, cap, join, Math.max(miter, 1.0f), dash, phase));
	}

	private void w(Vector inst)	// set line width
	{
		BasicStroke s = getStroke();
		setStroke(num(inst,0), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase());
	}

	private void J(Vector inst)	// set line cap style: 0 butt, 1 round, 2 projecting square
	{
		int[] caps = {BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE};
		BasicStroke s = getStroke();
		setStroke(s.getLineWidth(), caps[(int)num(inst,0)], s.getLineJoin(), s.getMiterLimit(), s.getDashArray(), s.getDashPhase());
	}

	private void j(Vector inst)	// set line join style: 0 miter, 1 round, 2 bevel
	{
		int[] joins = {BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL};
		BasicStroke s = getStroke();
		setStroke(s.getLineWidth(), s.getEndCap(), joins[(int)num(inst,0)], s.getMiterLimit(), s.getDashArray(), s.getDashPhase());
	}

	private void M(Vector inst)	// set miter limit
	{
		BasicStroke s = getStroke();
		setStroke(s.getLineWidth(), s.getEndCap(), s.getLineJoin(), num(inst,0), s.getDashArray(), s.getDashPhase());
	}

	private void d(Vector inst) throws IOException	// set line dash pattern
	{
		PDFArray array = (PDFArray)inst.elementAt(0);
		float[] dash = new float[array.size()];
		float total = 0;
		for (int i = 0; i < dash.length; i++)
		{
			dash[i] = (float)((PDFNumber)array.elemetAt(i, true)).getValue();
			total += dash[i];
		}
		BasicStroke s = getStroke();
		// An empty array (or one of zeros) is a solid line.
		setStroke(s.getLineWidth(), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), total > 0 ? dash : null, total > 0 ? num(inst,1) : 0);
	}

	private void gs(Vector inst) throws IOException	// set parameters from a graphics state dictionary
	{
		PDFDictionary gstates = mResources == null ? null : (PDFDictionary)mResources.get("/ExtGState", true);
		PDFObject dict = gstates == null ? null : gstates.get(inst.elementAt(0).toString(), true);
		if (dict == null)
			return;
		BasicStroke s = getStroke();
		PDFNumber lw = (PDFNumber)dict.get("/LW", true);
		PDFNumber lc = (PDFNumber)dict.get("/LC", true);
		PDFNumber lj = (PDFNumber)dict.get("/LJ", true);
		PDFNumber ml = (PDFNumber)dict.get("/ML", true);
		int[] caps = {BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE};
		int[] joins = {BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL};
		setStroke(lw != null ? (float)lw.getValue() : s.getLineWidth(),
		          lc != null ? caps[(int)lc.getValue()] : s.getEndCap(),
		          lj != null ? joins[(int)lj.getValue()] : s.getLineJoin(),
		          ml != null ? (float)ml.getValue() : s.getMiterLimit(),
		          s.getDashArray(), s.getDashPhase());
		PDFObject tk = dict.get("/TK", true);
		if (tk != null)
			GfxState.setTextKnockout(tk.toString().equals("true"));
	}

	private void i(Vector inst)	// set flatness tolerance
	{
	}

	private void ri(Vector inst)	// set color rendering intent
	{
	}

//colour

	/** A gray level as sRGB, so 0.5 gives a middle gray. */
	private static Color gray(float v)
	{
		return new Color(v, v, v);
	}

	private void G(Vector inst)	// set gray for stroking operations
	{
		GfxState.setStrokeColorSpace(ColorSpace.getInstance(ColorSpace.CS_GRAY));
		GfxState.setStrokeColor(gray(num(inst,0)));
	}

	private void g(Vector inst)	// set gray for nonstroking operations
	{
		GfxState.setNonStrokeColorSpace(ColorSpace.getInstance(ColorSpace.CS_GRAY));
		GfxState.setNonStrokeColor(gray(num(inst,0)));
	}

	private void RG(Vector inst)	// set RGB color for stroking operations
	{
		GfxState.setStrokeColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB));
		GfxState.setStrokeColor(new Color(num(inst,0), num(inst,1), num(inst,2)));
	}

	private void rg(Vector inst)	// set RGB color for nonstroking operations
	{
		GfxState.setNonStrokeColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB));
		GfxState.setNonStrokeColor(new Color(num(inst,0), num(inst,1), num(inst,2)));
	}

	private static Color cmyk(Vector inst)
	{
		float[] c = {num(inst,0), num(inst,1), num(inst,2), num(inst,3)};
		return new Color(new CMYKColorSpace(), c, 1.0f);
	}

	private void K(Vector inst)	// set CMYK color for stroking operations
	{
		GfxState.setStrokeColorSpace(new CMYKColorSpace());
		GfxState.setStrokeColor(cmyk(inst));
	}

	private void k(Vector inst)	// set CMYK color for nonstroking operations
	{
		GfxState.setNonStrokeColorSpace(new CMYKColorSpace());
		GfxState.setNonStrokeColor(cmyk(inst));
	}

	/** The colour space named by a cs/CS operand: a device space or one of /ColorSpace. */
	private ColorSpace lookupColorSpace(PDFObject name) throws IOException
	{
		PDFDictionary spaces = mResources == null ? null : (PDFDictionary)mResources.get("/ColorSpace", true);
		PDFObject cs = spaces == null ? null : spaces.get(name.toString(), false);
		if (cs == null)
			cs = name;
		return ColorSpaceHandler.convertColorSpace(cs);
	}

	/** The initial colour of a colour space: black, all components 0 (for CMYK, K 1). */
	private static Color initialColor(ColorSpace cs)
	{
		if (cs == null)
			return Color.black;
		float[] c = new float[cs.getNumComponents()];
		if (cs.getType() == ColorSpace.TYPE_CMYK)
			c[3] = 1.0f;
		return new Color(cs, c, 1.0f);
	}

	private void CS(Vector inst) throws IOException	// set color space for stroking operation
	{
		ColorSpace cs = lookupColorSpace((PDFObject)inst.elementAt(0));
		GfxState.setStrokeColorSpace(cs);
		GfxState.setStrokeColor(initialColor(cs));
	}

	private void cs(Vector inst) throws IOException	// set color space for nonstroking operations
	{
		ColorSpace cs = lookupColorSpace((PDFObject)inst.elementAt(0));
		GfxState.setNonStrokeColorSpace(cs);
		GfxState.setNonStrokeColor(initialColor(cs));
	}

	/**
	 * The colour of the numeric operands in the colour space, or null when it cannot be made
	 * (a pattern, or a space not converted).
	 */
	private static Color color(ColorSpace cs, Vector inst)
	{
		if (cs == null || !(inst.elementAt(0) instanceof PDFNumber))
			return null;
		int n = cs.getNumComponents();
		if (inst.size() - 1 < n)
			return null;
		float[] c = new float[n];
		for (int i = 0; i < n; i++)
			c[i] = num(inst, i);
		return cs.getType() == ColorSpace.TYPE_GRAY ? gray(c[0]) : new Color(cs, c, 1.0f);
	}

	private void SC(Vector inst)	// set color for stroking operations
	{
		Color c = color(GfxState.getStrokeColorSpace(), inst);
		if (c != null)
			GfxState.setStrokeColor(c);
	}

	private void sc(Vector inst)	// set color for nonstroking operations
	{
		Color c = color(GfxState.getNonStrokeColorSpace(), inst);
		if (c != null)
			GfxState.setNonStrokeColor(c);
	}

	private void SCN(Vector inst)	// set color for stroking operations (ICC, pattern, separation)
	{
		SC(inst);
	}

	private void scn(Vector inst)	// set color for nonstroking operations (ICC, pattern, separation)
	{
		sc(inst);
	}

	private void sh(Vector inst)	// paint area defined by shading pattern: not drawn
	{
	}

//XObjects and inline images

	private void Do(Vector inst) throws IOException	// invoke named XObject
	{
		PDFName objName = (PDFName)inst.elementAt(0);
		PDFDictionary xObject = mResources == null ? null : (PDFDictionary)mResources.get("/XObject", true);
		PDFObject obj = xObject == null ? null : xObject.get(objName.toString(), true);
		if (obj == null)
		{
			Logger.log("Undefined XObject used: " + objName, 5);
			return;
		}
		mXObjectHandler.printXObject(obj, (OperatorHandler)clone()); //can be nested
	}

	private void BI(Vector inst)	// inline image: not drawn
	{
	}

	private void ID(Vector inst)	// begin inline image data
	{
	}

	private void EI(Vector inst)	// end inline image object
	{
	}

//marked content, compatibility and Type 3 glyphs

	private void BDC(Vector inst)	// begin marked content sequence with property list
	{
	}

	private void BMC(Vector inst)	// begin marked content sequence
	{
	}

	private void EMC(Vector inst)	// end marked-content sequence
	{
	}

	private void MP(Vector inst)	// define marked-content point
	{
	}

	private void DP(Vector inst)	// define marked content point with property list
	{
	}

	private void BX(Vector inst)	// begin compatibility section
	{
	}

	private void EX(Vector inst)	// end compatibility section
	{
	}

	private void d0(Vector inst)	// set glyph width in Type 3 font
	{
	}

	private void d1(Vector inst)	// set glyph width and bounding box in Type 3 font
	{
	}

//text state

	private void BT(Vector inst)	// start new text object
	{
		GfxState.setTextTransform(new AffineTransform());
		GfxState.setTextLineTransform(new AffineTransform());
	}

	private void ET(Vector inst)	// end text object
	{
	}

	private void Tc(Vector inst)	// set character spacing
	{
		GfxState.setCharSpace(num(inst,0));
	}

	private void Tw(Vector inst)	// set word spacing
	{
		GfxState.setWordSpace(num(inst,0));
	}

	private void Tz(Vector inst)	// set horizontal scaling
	{
		GfxState.setHorizontalScaling(num(inst,0));
	}

	private void TL(Vector inst)	// set leading
	{
		GfxState.setTextLeading(num(inst,0));
	}

	private void Tr(Vector inst)	// set text rendering mode
	{
		GfxState.setTextRenderingMode((int)num(inst,0));
	}

	private void Ts(Vector inst)	// set text rise
	{
		GfxState.setTextRise(num(inst,0));
	}

	private void Tf(Vector inst) throws IOException	// set text font
	{
		String fontName = inst.elementAt(0).toString();
		PDFObject font = mFonts == null ? null : mFonts.get(fontName, false);
		if (font != null && font.isObjRef())
			font = ((PDFRef)font).getObject();
		if (font == null)
		{
			Logger.log("Undefined font used: " + fontName, 5);
			return;
		}
		GfxState.setTextFont(font);
		GfxState.setTextFontSize(num(inst,1));
	}

//text positioning

	private void Td(Vector inst)	// move text position
	{
		moveText(num(inst,0), num(inst,1));
	}

	private void moveText(double tx, double ty)
	{
		AffineTransform tlm = GfxState.getTextLineTransform();
		tlm.translate(tx, ty);
		GfxState.setTextLineTransform(tlm);
		GfxState.setTextTransform(tlm);
	}

	private void TD(Vector inst)	// move text position and set leading
	{
		GfxState.setTextLeading(-num(inst,1));
		Td(inst);
	}

	private void Tm(Vector inst)	// set text matrix
	{
		AffineTransform tm = new AffineTransform(num(inst,0), num(inst,1), num(inst,2), num(inst,3), num(inst,4), num(inst,5));
		GfxState.setTextTransform(tm);
		GfxState.setTextLineTransform(tm);
	}

	private void Tstar(Vector inst)	// move to start of next line
	{
		moveText(0, -GfxState.getTextLeading());
	}

//text showing

	private void Tj(Vector inst) throws IOException	// show text
	{
		showString(inst.elementAt(0).toString());
	}

	private void TJ(Vector inst) throws IOException	// show text, with position adjustments
	{
		PDFArray array = (PDFArray)inst.elementAt(0);
		for (int i = 0; i < array.size(); i++)
		{
			PDFObject o = array.elemetAt(i, true);
			if (o instanceof PDFNumber)
			{
				double tx = -((PDFNumber)o).getValue() / 1000.0 * GfxState.getTextFontSize()
				  * GfxState.getHorizontalScaling() / 100.0;
				AffineTransform tm = GfxState.getTextTransform();
				tm.translate(tx, 0);
				GfxState.setTextTransform(tm);
			}
			else
			{
				showString(o.toString());
			}
		}
	}

	private void apostrophe(Vector inst) throws IOException	// move to next line and show text
	{
		Tstar(inst);
		Tj(inst);
	}

	private void doublequote(Vector inst) throws IOException	// set word and character spacing, move to next line and show text
	{
		GfxState.setWordSpace(num(inst,0));
		GfxState.setCharSpace(num(inst,1));
		Tstar(inst);
		showString(inst.elementAt(2).toString());
	}

	/** The bytes of a string operand as written, "(...)" or "<...>". */
	private static byte[] stringBytes(String str)
	{
		if (str.startsWith("<"))
		{
			String hex = str.substring(1, str.length()-1).replaceAll("\\s", "");
			if (hex.length() % 2 == 1)
				hex += "0";
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
			return b;
		}
		String text = oracle.xdo.common.pdf.PDFString.unescape(str);
		text = text.substring(1, text.length()-1);
		byte[] b = new byte[text.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)text.charAt(i);
		return b;
	}

	private FontInfo getFontInfo(PDFObject font) throws IOException
	{
		Integer key = Integer.valueOf(font.getObjectNo());
		FontInfo info = font.getObjectNo() > 0 ? (FontInfo)mFontInfos.get(key) : null;
		if (info != null)
			return info;
		info = new FontInfo();
		info.mFont = mFontHandler.getFont(font).deriveFont(GLYPH_SIZE);
		PDFObject subtype = font.get("/Subtype", true);
		info.mTwoByte = subtype != null && subtype.toString().equals("/Type0");
		if (info.mTwoByte)
		{
			PDFObject cidFont = ((PDFArray)font.get("/DescendantFonts", true)).elemetAt(0, true);
			PDFObject map = cidFont.get("/CIDToGIDMap", true);
			if (map instanceof PDFStream)
				info.mCIDToGID = ((PDFStream)map).getDecodedData();
		}
		else
		{
			PDFObject desc = font.get("/FontDescriptor", true);
			PDFObject flags = desc == null ? null : desc.get("/Flags", true);
			PDFObject file = desc == null ? null : desc.get("/FontFile2", true);
			if (file instanceof PDFStream && flags instanceof PDFNumber && ((int)((PDFNumber)flags).getValue() & 4) != 0)
				info.mCodeToGID = symbolicGlyphs(((PDFStream)file).getDecodedData());
			PDFArray widths = (PDFArray)font.get("/Widths", true);
			PDFNumber first = (PDFNumber)font.get("/FirstChar", true);
			if (widths != null && first != null)
			{
				info.mFirstChar = (int)first.getValue();
				info.mWidths = new double[widths.size()];
				for (int i = 0; i < info.mWidths.length; i++)
					info.mWidths[i] = ((PDFNumber)widths.elemetAt(i, true)).getValue();
			}
		}
		if (font.getObjectNo() > 0)
			mFontInfos.put(key, info);
		return info;
	}

	/**
	 * The glyphs of the codes 0-255 of a symbolic TrueType font: by its (3,0) cmap, where the
	 * code may stand at 0xF000, 0xF100 or 0xF200, else by its (1,0) cmap; null without either.
	 */
	private static int[] symbolicGlyphs(byte[] fontData) throws IOException
	{
		CmapTable cmap = new TrueTypeFont(fontData, 0).getTTF().getCmap();
		CmapSubtable win = cmap == null ? null : cmap.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_SYMBOL);
		CmapSubtable mac = cmap == null ? null : cmap.getSubtable(CmapTable.PLATFORM_MACINTOSH, CmapTable.ENCODING_MAC_ROMAN);
		if (win == null && mac == null)
			return null;
		int[] gids = new int[256];
		int[] bases = {0, 0xF000, 0xF100, 0xF200};
		for (int code = 0; code < 256; code++)
		{
			if (win != null)
			{
				for (int i = 0; i < bases.length && gids[code] == 0; i++)
					gids[code] = win.getGlyphId(bases[i] + code);
			}
			else
			{
				gids[code] = mac.getGlyphId(code);
			}
		}
		return gids;
	}

	/**
	 * Draws each glyph of the string at the text position with the text rendering matrix, and
	 * moves the text position by its width and the spacings.
	 */
	private void showString(String str) throws IOException
	{
		PDFObject font = GfxState.getTextFont();
		if (font == null)
		{
			Logger.log("Text shown without a font", 5);
			return;
		}
		FontInfo info = getFontInfo(font);
		byte[] bytes = stringBytes(str);
		double size = GfxState.getTextFontSize();
		double hscale = GfxState.getHorizontalScaling() / 100.0;
		int mode = GfxState.getTextRenderingMode();
		int step = info.mTwoByte ? 2 : 1;

		for (int i = 0; i + step <= bytes.length; i += step)
		{
			int code = info.mTwoByte ? ((bytes[i] & 0xFF) << 8) | (bytes[i+1] & 0xFF) : bytes[i] & 0xFF;
			GlyphVector gv;
			if (info.mTwoByte)
			{
				int gid = code;
				if (info.mCIDToGID != null)
					gid = 2*code+1 < info.mCIDToGID.length
					  ? ((info.mCIDToGID[2*code] & 0xFF) << 8) | (info.mCIDToGID[2*code+1] & 0xFF) : 0;
				gv = info.mFont.createGlyphVector(FRC, new int[] {gid});
			}
			else if (info.mCodeToGID != null)
			{
				gv = info.mFont.createGlyphVector(FRC, new int[] {info.mCodeToGID[code]});
			}
			else
			{
				gv = info.mFont.createGlyphVector(FRC, new char[] {(char)code});
			}

			AffineTransform tm = GfxState.getTextTransform();
			if (mode != 3 && mode != 7)
			{
				AffineTransform trm = new AffineTransform(tm);
				trm.translate(0, GfxState.getTextRise());
				trm.scale(size * hscale / GLYPH_SIZE, -size / GLYPH_SIZE);
				Shape glyph = trm.createTransformedShape(gv.getGlyphOutline(0));
				if (mode == 0 || mode == 2 || mode == 4 || mode == 6)
				{
					mG2D.setColor(GfxState.getNonStrokeColor());
					mG2D.fill(glyph);
				}
				if (mode == 1 || mode == 2 || mode == 5 || mode == 6)
				{
					mG2D.setColor(GfxState.getStrokeColor());
					mG2D.draw(glyph);
				}
			}

			double w0;
			if (info.mWidths != null && code >= info.mFirstChar && code - info.mFirstChar < info.mWidths.length)
				w0 = info.mWidths[code - info.mFirstChar] / 1000.0;
			else
				w0 = gv.getGlyphMetrics(0).getAdvance() / GLYPH_SIZE;
			double tx = (w0 * size + GfxState.getCharSpace()
			             + (step == 1 && code == 32 ? GfxState.getWordSpace() : 0)) * hscale;
			tm.translate(tx, 0);
			GfxState.setTextTransform(tm);
		}
	}
}
