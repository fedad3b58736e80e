/*
 * Integer codes for border styles. They run without gaps from 0 to 13, covering none and hidden,
 * the dotted, dashed and dash-dot variants, solid, double, the groove, ridge, inset and outset
 * styles, and triple.
 */
package oracle.xdo.flowgenerator;

/**
 * Border style codes shared by cells, images and paragraphs.
 */
public interface BorderType
{
  public static final int BORDER_NONE      = 0;
  public static final int BORDER_HIDDEN    = 1;
  public static final int BORDER_DOTTED    = 2;
  public static final int BORDER_DASHED    = 3;
  public static final int BORDER_SMALLDASH = 4;
  public static final int BORDER_DASHDOT   = 5;
  public static final int BORDER_DASHDOT2  = 6;
  public static final int BORDER_SOLID     = 7;
  public static final int BORDER_DOUBLE    = 8;
  public static final int BORDER_GROOVE    = 9;
  public static final int BORDER_RIDGE     = 10;
  public static final int BORDER_INSET     = 11;
  public static final int BORDER_OUTSET    = 12;
  public static final int BORDER_TRIPPLE   = 13;
}
