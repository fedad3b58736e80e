/*
 * Holds the formatting of one spreadsheet cell as a mutable value: alignment, text direction,
 * number format, font, fill and four borders, each exposed through a getter and a setter that
 * stores the value unchecked. Fields start at fixed defaults (general horizontal alignment, bottom
 * vertical alignment, 11-point Calibri, no fill, no borders, colors unset), so a new instance
 * describes an unformatted cell. The copy constructor clones every stored field, and toString
 * lists the same fields, each behind a short tag.
 */
package oracle.xdo.excel.xlsx;

public class CellStyle
{
  /**************************************************************************
   * Horizontal Alignment
   *************************************************************************/
  public static int H_ALIGN_GENERAL = 0;
  public static int H_ALIGN_LEFT = 1;
  public static int H_ALIGN_CENTER = 2;
  public static int H_ALIGN_RIGHT = 3;
  public static int H_ALIGN_FILL = 4;
  public static int H_ALIGN_JUSTIFY = 5;
  public static int H_ALIGN_CENTER_ACCROSS_SELECTION = 6;

  /**
   * A new style starts with general horizontal alignment, code 0.
   */
  private int mHAlign = H_ALIGN_GENERAL;

  /******************************************************************************
   * Vertical Alignment
   ******************************************************************************/
  public static int V_ALIGN_TOP = 0;
  public static int V_ALIGN_CENTER = 1;
  public static int V_ALIGN_BOTTOM = 2;
  public static int V_ALIGN_JUSTIFY = 3;

  /**
   * Vertical alignment defaults to bottom, code 2, not to the top code 0.
   */
  private int mVAlign = V_ALIGN_BOTTOM;

  /******************************************************************************
   * Text Direction
   ******************************************************************************/
  public static int DIR_CONTEXT = 0;
  public static int DIR_LEFT_TO_RIGHT = 1;
  public static int DIR_RIGHT_TO_LEFT = 2;

  /**
   * Text direction defaults to context, code 0, with the two explicit directions as 1 and 2.
   */
  private int mDir = DIR_CONTEXT;

    /******************************************************************************
   * Number Format
   ******************************************************************************/
  private String mNumFmt = null;

  
  /******************************************************************************
   * Font Style
   ******************************************************************************/
  public static final int PLAIN = 0x0;
  public static final int BOLD = 0x1;
  public static final int ITALIC = 0x2;
  public static final int UNDERLINE = 0x4;
  public static final int STRIKE = 0x8;
  
  private int mStyle = 0;
  
  /******************************************************************************
   * Font Color
   ******************************************************************************/
  /** Magic color: Instructs the implementation and use default color */
  public static final int COLOR_NOT_SET = -0x1;
  public static final int BLACK = 0x0;
  
  /**
   * The font color starts as COLOR_NOT_SET (-1), not BLACK (0), so an unset color and an explicit
   * black remain distinguishable.
   */
  private int mColor = COLOR_NOT_SET;
  
  /******************************************************************************
   * Font Family
   ******************************************************************************/
  private String mFamily = "Calibri";
  
  /******************************************************************************
   * Font Size
   ******************************************************************************/
  private float mSize = 11;
  
  /******************************************************************************
   * Fill Pattern
   ******************************************************************************/
  public static final int FILL_NO_PATTERN = 0;
  public static final int FILL_SOLID = 1;

  /**
   * The fill pattern defaults to no pattern; FILL_SOLID is the only other code defined here.
   */
  private int mFillPattern = FILL_NO_PATTERN;
  
  /******************************************************************************
   * Fill Color
   ******************************************************************************/
  private int mFillColor = COLOR_NOT_SET;
  
  /******************************************************************************
   * Border Styles
   ******************************************************************************/
  public static final int BORDER_NONE = 0;
  public static final int BORDER_THIN = 1;
  public static final int BORDER_MEDIUM = 2;
  public static final int BORDER_DASHED = 3;
  public static final int BORDER_DOTTED = 4;
  public static final int BORDER_THICK = 5;
  public static final int BORDER_DOUBLE = 6;
  public static final int BORDER_HAIR = 7;
  public static final int BORDER_MEDIUM_DASHED = 8;
  public static final int BORDER_DASH_DOT = 9;
  public static final int BORDER_MEDIUM_DASH_DOT = 10;
  public static final int BORDER_DASH_DOT_DOT = 11;
  public static final int BORDER_MEDIUM_DASH_DOT_DOT = 12;
  public static final int BORDER_SLANTED_DASH_DOT = 13;

  /**
   * Each side keeps a style code and a color as a pair, and every side starts with BORDER_NONE and
   * COLOR_NOT_SET.
   */
  private int mLeftBorderStyle = BORDER_NONE;
  private int mLeftBorderColor = COLOR_NOT_SET;
  
  private int mRightBorderStyle = BORDER_NONE;
  private int mRightBorderColor = COLOR_NOT_SET;

  private int mTopBorderStyle = BORDER_NONE;
  private int mTopBorderColor = COLOR_NOT_SET;
  
  private int mBottomBorderStyle = BORDER_NONE;
  private int mBottomBorderColor = COLOR_NOT_SET;

 /*****************************************************************************
  * Default Constructor
  ******************************************************************************/
  public CellStyle()
  {
  }

 /******************************************************************************
  * Copy Constructor
  ******************************************************************************/
  public CellStyle(CellStyle org)
  {
    // Copies field by field; every field is a primitive or an immutable String, so the new style
    // shares no mutable state with org, and a null org throws NullPointerException on the first
    // read.
    mHAlign = org.mHAlign;
    mVAlign = org.mVAlign;
    mDir = org.mDir;
    mNumFmt = org.mNumFmt;
    mStyle = org.mStyle;
    mColor = org.mColor;
    mFamily = org.mFamily;
    mSize = org.mSize;
    mFillPattern = org.mFillPattern;
    mFillColor = org.mFillColor;

    mLeftBorderStyle = org.mLeftBorderStyle;
    mLeftBorderColor = org.mLeftBorderColor;
    mRightBorderStyle = org.mRightBorderStyle;
    mRightBorderColor = org.mRightBorderColor;
    mTopBorderStyle = org.mTopBorderStyle;
    mTopBorderColor = org.mTopBorderColor;
    mBottomBorderStyle = org.mBottomBorderStyle;
    mBottomBorderColor = org.mBottomBorderColor;
  }

  public String toString()
  {
    // Each field is appended after its tag with no separator; a default instance gives
    // "HA0VA2D0FMTnullFS0C-1FACalibriFS11.0FP0FC-1LB0C-1RB0C-1TB0C-1BB0C-1", where the null format
    // prints as "null" and the float size as "11.0".
    String s = "HA"+mHAlign+
               "VA"+mVAlign+
               "D"+mDir+
               "FMT"+mNumFmt+
               "FS"+mStyle+
               "C"+mColor+
               "FA"+mFamily+
               "FS"+mSize+
               "FP"+mFillPattern+
               "FC"+mFillColor+
               "LB"+mLeftBorderStyle+"C"+mLeftBorderColor+
               "RB"+mRightBorderStyle+"C"+mRightBorderColor+
               "TB"+mTopBorderStyle+"C"+mTopBorderColor+
               "BB"+mBottomBorderStyle+"C"+mBottomBorderColor;
    return s;
  }

  public String getFontFamily()
  {
    return mFamily;
  }

  public void setFontFamily(String family)
  {
    mFamily = family;
  }

  /******************************************************************************
   * Return the integer representation of the font style as a bitset
   * @return integer representation of the font style
   ******************************************************************************/
  public int getFontStyle()
  {
    // Single flags are tested with a mask, for example (getFontStyle() & ITALIC) != 0 for italic.
    return mStyle;
  }

  public void setFontStyle(int style)
  {
    // Replaces the whole bitset rather than adding to it, so adding bold to an existing style
    // takes setFontStyle(getFontStyle() | BOLD).
    mStyle = style;
  }

  public float getFontSize()
  {
    return mSize;
  }

  public void setFontSize(float size)
  {
    mSize = size;
  }

  public int getFontColor()
  {
    return mColor;
  }

  public void setFontColor(int color)
  {
    // Passing COLOR_NOT_SET (-1) returns the font to the default color.
    mColor = color;
  }

  public String getNumberFormat()
  {
    return mNumFmt;
  }
  
  public void setNumberFormat(String format)
  {
    mNumFmt = format;
  }
  
  public int getHorizontalAlignment()
  {
    return mHAlign;
  }
  
  public void setHorizontalAlignment(int hAlign)
  {
    mHAlign = hAlign;
  }

  public int getVerticalAlignment()
  {
    return mVAlign;
  }
  
  public void setVerticalAlignment(int vAlign)
  {
    mVAlign = vAlign;
  }
  
  public int getTextDirection()
  {
    return mDir;
  }

  public void setTextDirection(int direction)
  {
    mDir = direction;
  }

  public int getLeftBorderStyle()
  {
    return mLeftBorderStyle;
  }
  
  public void setLeftBorderStyle(int style)
  {
    mLeftBorderStyle = style;
  }
  
  public int getLeftBorderColor()
  {
    return mLeftBorderColor;
  }
  
  public void setLeftBorderColor(int color)
  {
    mLeftBorderColor = color;
  }

  public int getRightBorderStyle()
  {
    return mRightBorderStyle;
  }
  
  public void setRightBorderStyle(int style)
  {
    mRightBorderStyle = style;
  }

  public int getRightBorderColor()
  {
    return mRightBorderColor;
  }
  
  public void setRightBorderColor(int color)
  {
    mRightBorderColor = color;
  }
  
  public int getTopBorderStyle()
  {
    return mTopBorderStyle;
  }
  
  public void setTopBorderStyle(int style)
  {
    mTopBorderStyle = style;
  }

  public int getTopBorderColor()
  {
    return mTopBorderColor;
  }

  public void setTopBorderColor(int color)
  {
    mTopBorderColor = color;
  }

  public int getBottomBorderStyle()
  {
    return mBottomBorderStyle;
  }
  
  public void setBottomBorderStyle(int style)
  {
    mBottomBorderStyle = style;
  }

  public int getBottomBorderColor()
  {
    return mBottomBorderColor;
  }

  public void setBottomBorderColor(int color)
  {
    mBottomBorderColor = color;
  }

  public int getFillPattern()
  {
    // The fill color set through setForegroundFillColor is stored alongside this pattern, and it
    // starts as COLOR_NOT_SET.
    return mFillPattern;
  }

  public void setFillPattern(int pattern)
  {
    mFillPattern = pattern;
  }

  public int getForegroundFillColor()
  {
    // This is the only fill color the style keeps; the copy constructor and toString include it.
    return mFillColor;
  }

  public void setForegroundFillColor(int color)
  {
    mFillColor = color;
  }

  public int getBackgroundFillColor()
  {
    // Returns 0 whatever was passed to setBackgroundFillColor, and neither the copy constructor
    // nor toString includes a background color.
    return 0;
  }

  public void setBackgroundFillColor(int color)
  {
    // background fill color is not stored
  }
}
