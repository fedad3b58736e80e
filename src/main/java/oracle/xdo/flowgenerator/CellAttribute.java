package oracle.xdo.flowgenerator;

/**
 * Plain holder of cell formatting values. No setter checks its input, so spans, colors and codes
 * are stored exactly as given. Every field is a primitive, so a clone shares no state with its
 * source.
 */
public class CellAttribute implements Cloneable {
  // RCS ID
  public static final String RCS_ID = "$Header$";
  /*
   * Constants
   */
  static public final int TYPE_COLUMN_HEADER = 0;
  static public final int TYPE_ROW_HEADER = 1;
  static public final int TYPE_DATA_CELL = 2;


  /*
   * Attributes
   */

  private int mType = TYPE_DATA_CELL;
  /**
   * A new cell covers one row and one column. Values below 1 are not rejected here.
   */
  private int mRowSpan = 1;
  private int mColSpan = 1;
  /**
   * The background defaults to 0xFFFFFF, while border colors default to 0.
   */
  private int mBGColor = 0xFFFFFF;
  /*
   * Constants for border types
   */
  static public final int BORDER_NONE = 0;
  static public final int BORDER_HIDDEN = 1;
  static public final int BORDER_DOTTED = 2;
  static public final int BORDER_DASHED = 3;
  static public final int BORDER_SMALLDASH = 4;
  static public final int BORDER_DASHDOT = 5;
  static public final int BORDER_DASHDOT2 = 6;
  static public final int BORDER_SOLID = 7;
  static public final int BORDER_DOUBLE = 8;
  static public final int BORDER_GROOVE = 9;
  static public final int BORDER_RIDGE = 10;
  static public final int BORDER_INSET = 11;
  static public final int BORDER_OUTSET = 12;
  static public final int BORDER_TRIPPLE = 13;

  /**
   * Border sides start as BORDER_NONE with width 0, so a new cell draws no border until a setter
   * changes them.
   */
  private int mTopBorderType = BORDER_NONE;
  private int mBottomBorderType = BORDER_NONE;
  private int mStartBorderType = BORDER_NONE;
  private int mEndBorderType = BORDER_NONE;
  private float mTopBorderWidth = 0.0f;
  private float mBottomBorderWidth = 0.0f;
  private float mStartBorderWidth = 0.0f;
  private float mEndBorderWidth = 0.0f;
  private int mTopBorderColor = 0;
  private int mBottomBorderColor = 0;
  private int mStartBorderColor = 0;
  private int mEndBorderColor = 0;
  private float mTopPadding = 0.0f;
  private float mBottomPadding = 0.0f;
  private float mStartPadding = 0.0f;
  private float mEndPadding = 0.0f;

  // Constants for vertical alignment
  static public final int VALIGN_TOP = 0;
  static public final int VALIGN_CENTER = 1;
  static public final int VALIGN_BOTTOM = 2;

  /**
   * New cells align to the top and use TXT_ORIENTATION_NONE.
   */
  private int mVAlign = VALIGN_TOP;

  // Constants for Text Orientation
  static public final int TXT_ORIENTATION_NONE = 0;
  static public final int TXT_ORIENTATION_TBRL = 1; //top down right left
  static public final int TXT_ORIENTATION_BTLR = 2; //bottom up left right

  private int mTextOrientation = TXT_ORIENTATION_NONE; 

  public CellAttribute() {
  }

  /**
   * Type acccessor
   */
  public void setType(int type) {
    mType = type;
  }

  /**
   * Type accessor
   */
  public int getType() {
    return mType;
  }

  /**
   * RowSpan accessor
   */
  public void setRowSpan(int num) {
    mRowSpan = num;
  }

  /**
   * RowSpan accessor
   */
  public int getRowSpan() {
    return mRowSpan;
  }

  /**
   * ColSpan accessor
   */
  public void setColSpan(int num) {
    mColSpan = num;
  }

  /**
   * ColSpan accessor
   */
  public int getColSpan() {
    return mColSpan;
  }

  /**
   * Background Color accessor
   */
  public void setBackGroundColor(int color) {
    mBGColor = color;
  }

  /**
   * Background Color accessor
   */
  public int getBackGroundColor() {
    return mBGColor;
  }

  /**
   * Border Type accessor
   */
  public void setBorderType(int type) {
    // Writes all four sides. A later per-side setter changes only that side, so call this bulk
    // setter first when mixing the two.
    setTopBorderType(type);
    setBottomBorderType(type);
    setStartBorderType(type);
    setEndBorderType(type);
  }

  /**
   * Border Width accessor
   */
  public void setBorderWidth(float width) {
    // Same all-sides rule as setBorderType: call this before any per-side width setters.
    setTopBorderWidth(width);
    setBottomBorderWidth(width);
    setStartBorderWidth(width);
    setEndBorderWidth(width);
  }

  /**
   * Border Color accessor
   */
  public void setBorderColor(int color) {
    setTopBorderColor(color);
    setBottomBorderColor(color);
    setStartBorderColor(color);
    setEndBorderColor(color);
  }

  /**
   * Top Border Type accessor
   */
  public void setTopBorderType(int type) {
    mTopBorderType = type;
  }

  /**
   * Top Border Type accessor
   */
  public int getTopBorderType() {
    return mTopBorderType;
  }

  /**
   * Top Border Width accessor
   */
  public void setTopBorderWidth(float width) {
    mTopBorderWidth = width;
  }

  /**
   * Top Border Width accessor
   */
  public float getTopBorderWidth() {
    return mTopBorderWidth;
  }

  /**
   * Top Border Color accessor
   */
  public void setTopBorderColor(int color) {
    mTopBorderColor = color;
  }

  /**
   * Top Border Color accessor
   */
  public int getTopBorderColor() {
    return mTopBorderColor;
  }

  /**
   * Bottom Border Type accessor
   */
  public void setBottomBorderType(int type) {
    mBottomBorderType = type;
  }

  /**
   * Bottom Border Type accessor
   */
  public int getBottomBorderType() {
    return mBottomBorderType;
  }

  /**
   * Bottom Border Width accessor
   */
  public void setBottomBorderWidth(float width) {
    mBottomBorderWidth = width;
  }

  /**
   * Bottom Border Width accessor
   */
  public float getBottomBorderWidth() {
    return mBottomBorderWidth;
  }

  /**
   * Bottom Border Color accessor
   */
  public void setBottomBorderColor(int color) {
    mBottomBorderColor = color;
  }

  /**
   * Bottom Border Color accessor
   */
  public int getBottomBorderColor() {
    return mBottomBorderColor;
  }

  /**
   * Start Border Type accessor
   */
  public void setStartBorderType(int type) {
    mStartBorderType = type;
  }

  /**
   * Start Border Type accessor
   */
  public int getStartBorderType() {
    return mStartBorderType;
  }

  /**
   * Start Border Width accessor
   */
  public void setStartBorderWidth(float width) {
    mStartBorderWidth = width;
  }

  /**
   * Start Border Width accessor
   */
  public float getStartBorderWidth() {
    return mStartBorderWidth;
  }

  /**
   * Start Border Color accessor
   */
  public void setStartBorderColor(int color) {
    mStartBorderColor = color;
  }

  /**
   * Start Border Color accessor
   */
  public int getStartBorderColor() {
    return mStartBorderColor;
  }

  /**
   * End Border Type accessor
   */
  public void setEndBorderType(int type) {
    mEndBorderType = type;
  }

  /**
   * End Border Type accessor
   */
  public int getEndBorderType() {
    return mEndBorderType;
  }

  /**
   * End Border Width accessor
   */
  public void setEndBorderWidth(float width) {
    mEndBorderWidth = width;
  }

  /**
   * End Border Width accessor
   */
  public float getEndBorderWidth() {
    return mEndBorderWidth;
  }

  /**
   * End Border Color accessor
   */
  public void setEndBorderColor(int color) {
    mEndBorderColor = color;
  }

  /**
   * End Border Color accessor
   */
  public int getEndBorderColor() {
    return mEndBorderColor;
  }

  /**
   * Padding accessor
   */
  public void setPadding(float val) {
    // Sets all four paddings. Call it before any per-side padding setter, or it overwrites that
    // setter's value.
    setTopPadding(val);
    setBottomPadding(val);
    setStartPadding(val);
    setEndPadding(val);
  }

  /**
   * Top Padding accessor
   */
  public void setTopPadding(float val) {
    mTopPadding = val;
  }

  /**
   * Top Padding accessor
   */
  public float getTopPadding() {
    return mTopPadding;
  }

  /**
   * Bottom Padding accessor
   */
  public void setBottomPadding(float val) {
    mBottomPadding = val;
  }

  /**
   * Bottom Padding accessor
   */
  public float getBottomPadding() {
    return mBottomPadding;
  }

  /**
   * Start Padding accessor
   */
  public void setStartPadding(float val) {
    mStartPadding = val;
  }

  /**
   * Start Padding accessor
   */
  public float getStartPadding() {
    return mStartPadding;
  }

  /**
   * End Padding accessor
   */
  public void setEndPadding(float val) {
    mEndPadding = val;
  }

  /**
   * End Padding accessor
   */
  public float getEndPadding() {
    return mEndPadding;
  }

  /**
   * Vertical Alignment accessor
   */
  public void setVerticalAlignment(int valign) {
    mVAlign = valign;
  }

  /**
   * Vertical Alignment accessor
   */
  public int getVerticalAlignment() {
    return mVAlign;
  }

  /**
   * Text orientation accessor
   */
  public int getTextOrientation() {
    return mTextOrientation;
  }

  /**
   * Text orientation accessor
   */
  public void setTextOrientation(int to) {
    mTextOrientation = to;
  }

  /**  
   * Creates and returns a copy of this object (a "shallow copy").  It creates
   * a new instance of the same class and copies all the fields to the new
   * instance.  
   *
   * @see java.lang.Cloneable
   * @return     a clone of this object.  
   */ 
  @Override
  public Object clone() {
    Object newTA=null;
    try {
      // This cannot fail while the class implements Cloneable. The checked exception becomes an
      // InternalError so callers need no try block.
      newTA = super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.getMessage()) ;
    } // end of try-catch
    return newTA;
  }
}
