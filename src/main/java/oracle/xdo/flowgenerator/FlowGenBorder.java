package oracle.xdo.flowgenerator;

/**
 * Four-sided border plus a flag recording whether any setter has run since construction or the
 * last clear().
 */
public class FlowGenBorder implements BorderType
{
  /*
   * Attributes
   */

  private int   mTopBorderType   = 0;
  private int   mBottomBorderType = 0;
  private int   mStartBorderType = 0;
  private int   mEndBorderType   = 0;
  private float mTopBorderWidth  ;
  private float mBottomBorderWidth;
  private float mStartBorderWidth;
  private float mEndBorderWidth;
  private int   mTopBorderColor;
  private int   mBottomBorderColor;
  private int   mStartBorderColor;
  private int   mEndBorderColor;
  
  /**
   * Any per-side setter sets this flag, even when it writes the default value. For example,
   * setTopBorderType(0) still makes hasValue() true. Only clear() resets it.
   */
  private boolean mHasValue = false;
 
  /**
   * Clearer.
   */
  public void clear() {
    // Set default values.
    mHasValue           = false;
    mTopBorderType     = 0;
    mBottomBorderType   = 0;
    mStartBorderType   = 0;
    mEndBorderType     = 0;
    mTopBorderWidth     = 0.0f;
    mBottomBorderWidth  = 0.0f;
    mStartBorderWidth  = 0.0f;
    mEndBorderWidth     = 0.0f;
    mTopBorderColor     = 0;
    mBottomBorderColor  = 0;
    mStartBorderColor  = 0;
    mEndBorderColor    = 0;
  }

  /**
   * Constructor
   */
  public FlowGenBorder()
  {
    // Defaults live in clear(), so a new border and a cleared one are identical.
    clear();
  }

  /**
   * Border Type accessor
   */
  public void setBorderType(int type)
  {
    // Goes through the per-side setters, so mHasValue is set too.
    setTopBorderType(type);
    setBottomBorderType(type);
    setStartBorderType(type);
    setEndBorderType(type);
  }

  /**
   * Border Width accessor
   */
  public void setBorderWidth(float width)
  {
    setTopBorderWidth(width);
    setBottomBorderWidth(width);
    setStartBorderWidth(width);
    setEndBorderWidth(width);
  }

  /**
   * Border Color accessor
   */
  public void setBorderColor(int color)
  {
    setTopBorderColor(color);
    setBottomBorderColor(color);
    setStartBorderColor(color);
    setEndBorderColor(color);
  }

  /**
   * Top Border Type accessor
   */
  public void setTopBorderType(int type)
  {
    mHasValue = true;
    mTopBorderType = type;
  }

  /**
   * Top Border Type accessor
   */
  public int getTopBorderType()
  {
    return mTopBorderType;
  }

  /**
   * Top Border Width accessor
   */
  public void setTopBorderWidth(float width)
  {
    mHasValue = true;
    mTopBorderWidth = width;
  }

  /**
   * Top Border Width accessor
   */
  public float getTopBorderWidth()
  {
    return mTopBorderWidth;
  }

  /**
   * Top Border Color accessor
   */
  public void setTopBorderColor(int color)
  {
    mHasValue = true;
    mTopBorderColor = color;
  }

  /**
   * Top Border Color accessor
   */
  public int getTopBorderColor()
  {
    return mTopBorderColor;
  }

  /**
   * Bottom Border Type accessor
   */
  public void setBottomBorderType(int type)
  {
    mHasValue = true;
    mBottomBorderType = type;
  }

  /**
   * Bottom Border Type accessor
   */
  public int getBottomBorderType()
  {
    return mBottomBorderType;
  }

  /**
   * Bottom Border Width accessor
   */
  public void setBottomBorderWidth(float width)
  {
    mHasValue = true;
    mBottomBorderWidth = width;
  }

  /**
   * Bottom Border Width accessor
   */
  public float getBottomBorderWidth()
  {
    return mBottomBorderWidth;
  }

  /**
   * Bottom Border Color accessor
   */
  public void setBottomBorderColor(int color)
  {
    mHasValue = true;
    mBottomBorderColor = color;
  }

  /**
   * Bottom Border Color accessor
   */
  public int getBottomBorderColor()
  {
    return mBottomBorderColor;
  }

  /**
   * Start Border Type accessor
   */
  public void setStartBorderType(int type)
  {
    mHasValue = true;
    mStartBorderType = type;
  }

  /**
   * Start Border Type accessor
   */
  public int getStartBorderType()
  {
    return mStartBorderType;
  }

  /**
   * Start Border Width accessor
   */
  public void setStartBorderWidth(float width)
  {
    mHasValue = true;
    mStartBorderWidth = width;
  }

  /**
   * Start Border Width accessor
   */
  public float getStartBorderWidth()
  {
    return mStartBorderWidth;
  }

  /**
   * Start Border Color accessor
   */
  public void setStartBorderColor(int color)
  {
    mHasValue = true;
    mStartBorderColor = color;
  }

  /**
   * Start Border Color accessor
   */
  public int getStartBorderColor()
  {
    return mStartBorderColor;
  }

  /**
   * End Border Type accessor
   */
  public void setEndBorderType(int type)
  {
    mHasValue = true;
    mEndBorderType = type;
  }

  /**
   * End Border Type accessor
   */
  public int getEndBorderType()
  {
    return mEndBorderType;
  }

  /**
   * End Border Width accessor
   */
  public void setEndBorderWidth(float width)
  {
    mHasValue = true;
    mEndBorderWidth = width;
  }

  /**
   * End Border Width accessor
   */
  public float getEndBorderWidth()
  {
    return mEndBorderWidth;
  }

  /**
   * End Border Color accessor
   */
  public void setEndBorderColor(int color)
  {
    mHasValue = true;
    mEndBorderColor = color;
  }

  /**
   * End Border Color accessor
   */
  public int getEndBorderColor()
  {
    return mEndBorderColor;
  }

  public boolean hasValue()
  {
    return mHasValue;
  }

  /**
   * True when all four sides share type, width and color; hasValue() has no effect on the result.
   * A cleared border counts as uniform. Widths are compared exactly, so 1.0f and 1.0000001f
   * differ, and a NaN width never counts as uniform.
   */
  public boolean isUniform() 
  {
    if (mTopBorderType     != mBottomBorderType ||
        mTopBorderType     != mStartBorderType  ||
        mTopBorderType     != mEndBorderType ) {
      return false;
    } else if (mTopBorderWidth != mBottomBorderWidth ||
               mTopBorderWidth != mStartBorderWidth  ||
               mTopBorderWidth != mEndBorderWidth ) {
      return false;
    } else if (mTopBorderColor != mBottomBorderColor ||
               mTopBorderColor != mStartBorderColor  ||
               mTopBorderColor != mEndBorderColor ) {
      return false;
    }
    return true;
  }
}
