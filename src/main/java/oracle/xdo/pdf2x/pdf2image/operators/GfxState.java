/*
 * Holds the current graphics state, text state, colours and colour spaces in one static GfxState,
 * with a static stack for save and restore, so every caller shares one state. Operators read and
 * write values through the static setters and getters. save captures the Graphics2D transform,
 * clip and stroke into the current state and pushes a copy; restore pops that copy, makes it
 * current and reapplies those three values to the Graphics2D. Calls must pair, and restore on an
 * empty stack does nothing.
 */
package oracle.xdo.pdf2x.pdf2image.operators;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Stack;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

public class GfxState
{
	/**
	 * Holds copies made by the copy constructor, with the top being the state in force at the
	 * latest unmatched save.
	 */
	private static Stack  mGfxStateStack = new Stack();
  
	/**
	 * The state the setters change; restore replaces it with the popped object.
	 */
	private static GfxState mGfxState      = new GfxState();
  
	/**
	 * Null until the first save fills it from the Graphics2D.
	 */
	private AffineTransform   mCTM                     = null;
	// Text state parameters
	private double 			  mTc                      = 0.0;
	private double 			  mTw                      = 0.0;
	/**
	 * Starts at 100.0, while Tc, Tw, Tl and Trise start at 0.
	 */
	private double 			  mTh                      = 100.0;
	private double 			  mTl                      = 0.0;
	private PDFObject         mTf                      = null;
	private float             mTfs                     = 1.0f;
	private int     		  mTmode                   = 0;
	private double 			  mTrise                   = 0.0;
	private boolean			  mTk                      = true;
  
	// Text matrix and text line matrix
	private AffineTransform  mTm = new AffineTransform();
	private AffineTransform  mTlm = new AffineTransform();
  
	private Shape  mClipPath       = null;
	private Stroke                  mStroke             = null;
  
	// Colorspace and color
	private ColorSpace mStrokeCS = ColorSpace.getInstance(ColorSpace.CS_GRAY);
	private ColorSpace mNonStrokeCS = ColorSpace.getInstance(ColorSpace.CS_GRAY);
	private Color mStrokeColor = Color.black;
	private Color mNonStrokeColor = Color.black;
  
	private String    mRIntent               = "RelativeColorimetric";
	private boolean    mStrokeOverPrint       = false;
	private boolean    mNonStrokeOverPrint    = false;
	private int     mOverPrintMode         = 0;
	private double 	   mFlatnessTolerance     = 1.0;
	private double 	   mSmoothnessTolerance;
	private boolean		mStrokeAdjustment     		= false;
	private float      mStrokeAlphaConstant         = 1.0f;
	private float      mNonStrokeAlphaConstant      = 1.0f;
	private boolean     mAlphaSource                 = false;
  
	/**
	 * Copies the CTM, text matrices and clip into new objects, so later changes to the live state
	 * leave the saved one intact. Stroke, font object, colours and colour spaces are shared by
	 * reference. source.mCTM must be non-null, which save ensures by filling it first. A clip of
	 * any Shape comes back as a GeneralPath.
	 */
	private GfxState( GfxState source )
	{
		mCTM = new AffineTransform(source.mCTM);       
		// Text state parameters
		mTc = source.mTc;
		mTw = source.mTw;
		mTh = source.mTh;
		mTl = source.mTl;
		mTf = source.mTf;
		mTfs = source.mTfs;
		mTmode = source.mTmode;
		mTrise = source.mTrise;
		mTk = source.mTk;
		// Text matrix and text line matrix
		mTm = new AffineTransform(source.mTm);
		mTlm = new AffineTransform(source.mTlm);
		if( source.mClipPath != null)
		{
			mClipPath       = new GeneralPath(source.mClipPath);
		}
		mStroke         = source.mStroke;
		mRIntent               = source.mRIntent;
		mStrokeOverPrint       = source.mStrokeOverPrint;
		mNonStrokeOverPrint    = source.mNonStrokeOverPrint;
		mOverPrintMode         = source.mOverPrintMode;
		mFlatnessTolerance     = source.mFlatnessTolerance;
		mSmoothnessTolerance   = source.mSmoothnessTolerance;
		mStrokeAdjustment      = source.mStrokeAdjustment;
		mStrokeAlphaConstant   = source.mStrokeAlphaConstant;
		mNonStrokeAlphaConstant= source.mNonStrokeAlphaConstant;
		mAlphaSource           = source.mAlphaSource;
    
		mStrokeCS = source.mStrokeCS;
		mNonStrokeCS = source.mNonStrokeCS;
		mStrokeColor = source.mStrokeColor;
		mNonStrokeColor = source.mNonStrokeColor;
	}
	
	private GfxState()
	{
	}

	public static void save( Graphics2D g2d )
	{
		// Transform, clip and stroke are read from g2d at save time, since no setter here keeps
		// them.
		mGfxState.mCTM          = g2d.getTransform();
		mGfxState.mClipPath     = g2d.getClip(); 
		mGfxState.mStroke       = g2d.getStroke();
		// The live state keeps being edited after the push, and only the pushed copy preserves
		// these values.
		mGfxStateStack.push(new GfxState(mGfxState));
	}
  
	public static void restore( Graphics2D g2d )
	{
		if( mGfxStateStack.isEmpty() ) return;
		// The popped copy becomes the live state, so text and colour settings made since the
		// matching save are discarded too.
		mGfxState = (GfxState)mGfxStateStack.pop();
		g2d.setTransform(mGfxState.mCTM);
		g2d.setClip(mGfxState.mClipPath);
		g2d.setStroke(mGfxState.mStroke);
	}
	
	public static void setCharSpace( double value )
	{
		mGfxState.mTc = value;
	}
	
	public static double getCharSpace()
	{
		return mGfxState.mTc;
	}
  
	public static void setWordSpace( double value )
	{
		mGfxState.mTw = value;
	}
	
	public static double getWordSpace()
	{
		return mGfxState.mTw;
	}
  
	public static void setHorizontalScaling( double value )
	{
		mGfxState.mTh = value;
	}
	
	public static double getHorizontalScaling()
	{
		return mGfxState.mTh;
	}

	public static void setTextLeading( double value )
	{
		mGfxState.mTl = value;
	}
	
	public static double getTextLeading()
	{
		return mGfxState.mTl;
	}
  
	public static void setTextFont( PDFObject fontObj )
	{
		mGfxState.mTf = fontObj;
	}
	
	public static PDFObject getTextFont()
	{
		return mGfxState.mTf;
	}
	
	public static void setTextFontSize( float value )
	{
		mGfxState.mTfs = value;
	}
	
	public static float getTextFontSize()
	{
		return mGfxState.mTfs;
	}

	public static void setTextRenderingMode( int value )
	{
		mGfxState.mTmode = value;
	}
	
	public static int getTextRenderingMode()
	{
		return mGfxState.mTmode;
	}

	public static void setTextRise( double value )
	{
		mGfxState.mTrise = value;
	}
	
	public static double getTextRise()
	{
		return mGfxState.mTrise;
	}

	public static void setTextKnockout( boolean value )
	{
		mGfxState.mTk = value;
	}
	
	public static boolean getTextKnockout()
	{
		return mGfxState.mTk;
	}

	/**
	 * The setters and getters for both matrices copy in each direction, so callers can change what
	 * they pass or receive without touching the stored matrix.
	 */
	public static void setTextTransform(AffineTransform tm)
	{
		mGfxState.mTm = new AffineTransform(tm);
	}
	
	public static AffineTransform getTextTransform()
	{
		return new AffineTransform(mGfxState.mTm);
	}
	
	public static void setTextLineTransform(AffineTransform tlm)
	{
		mGfxState.mTlm = new AffineTransform(tlm);
	}
	
	public static AffineTransform getTextLineTransform()
	{
		return new AffineTransform(mGfxState.mTlm);
	}
	
	public static void setStrokeColorSpace( ColorSpace cs )
	{
		mGfxState.mStrokeCS = cs;
	}

	public static ColorSpace getStrokeColorSpace(  )
	{
		return mGfxState.mStrokeCS;
	}
	
	public static void setNonStrokeColorSpace( ColorSpace cs )
	{
		mGfxState.mNonStrokeCS = cs;
	}

	public static ColorSpace getNonStrokeColorSpace(  )
	{
		return mGfxState.mNonStrokeCS;
	}

	public static void setStrokeColor( Color c )
	{
		mGfxState.mStrokeColor = c;
	}

	public static Color getStrokeColor(  )
	{
		return mGfxState.mStrokeColor;
	}
	
	public static void setNonStrokeColor( Color c )
	{
		mGfxState.mNonStrokeColor = c;
	}

	public static Color getNonStrokeColor(  )
	{
		return mGfxState.mNonStrokeColor;
	}    
	
}
