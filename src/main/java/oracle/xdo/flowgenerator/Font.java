/*
 * Holds one font description: family, style flags, point size, text colour and background colour.
 * All fields are set only in the constructors and have no setters, so a Font does not change once
 * built.
 */
package oracle.xdo.flowgenerator;

public class Font {
  // RCS ID
  public static final String RCS_ID = "$Header$";
  /*
   * Constants for Font style
   */
  static public final int PLAIN      = 0;
  /**
   * Style values are distinct powers of two and can be combined, e.g. BOLD | UNDERLINE = 1 + 4 =
   * 5.
   */
  static public final int BOLD       = 1;
  static public final int ITALIC     = 2;
  static public final int UNDERLINE  = 4;
  static public final int STRIKE     = 8;
  static public final int HIDDEN    = 16;
  
  // Constants for Font colour
  public static final int COLOR_NOT_DEFINED = -1;

  public static final int BLACK = 0;

  /*
   * Font Attributes
   */

  private String mFamily;
  private int    mStyle;
  private float  mSize;
  private int    mColor;
  private int    mBGColor;

  /**
   * This form leaves the background as COLOR_NOT_DEFINED (-1).
   */
  public Font( String family, int style, float size, int colour )
  {
    mFamily = family;
    mStyle  = style;
    mSize   = size;
    mColor  = colour;
    mBGColor= COLOR_NOT_DEFINED;
  }

  public Font( String family, int style, float size, int colour, int bgcolour )
  {
    mFamily = family;
    mStyle  = style;
    mSize   = size;
    mColor  = colour;
    mBGColor= bgcolour;
  }

  public String getFamily()
  {
    return mFamily;
  }

  public int getStyle()
  {
    return mStyle;
  }

  public float getSize()
  {
    return mSize;
  }

  public int getColor()
  {
    return mColor;
  }

  public int getBGColor()
  {
    return mBGColor;
  }
}
