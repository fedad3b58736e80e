/*
 * Holds table-wide layout values that a renderer reads back. Each setter stores its argument as
 * given. A new instance means start alignment, automatic column widths, no border and no spacing.
 */
package oracle.xdo.flowgenerator;

/**
 * Table-wide formatting: column widths, alignment, border and spacing.
 */
public class TableAttribute
{
  public static final int ALIGN_START  = 0;
  public static final int ALIGN_END    = 1;
  public static final int ALIGN_CENTER = 2;

  private float[] mColumnWidths = null;
  private int mAlignment = ALIGN_START;
  private FlowGenBorder mBorder = null;
  private float mSpaceBefore = 0f;
  private float mSpaceAfter = 0f;

  public TableAttribute()
  {
  }

  /**
   * @param widths widths of the columns in points, null for automatic widths
   */
  public void setColumnWidths(float[] widths)
  {
    // The array itself is kept, not copied, so later changes the caller makes to it show here.
    mColumnWidths = widths;
  }

  public float[] getColumnWidths()
  {
    return mColumnWidths;
  }

  public void setAlignment(int align)
  {
    mAlignment = align;
  }

  public int getAlignment()
  {
    return mAlignment;
  }

  public void setBorder(FlowGenBorder border)
  {
    mBorder = border;
  }

  public FlowGenBorder getBorder()
  {
    return mBorder;
  }

  public void setSpaceBefore(float v)
  {
    mSpaceBefore = v;
  }

  public float getSpaceBefore()
  {
    return mSpaceBefore;
  }

  public void setSpaceAfter(float v)
  {
    mSpaceAfter = v;
  }

  public float getSpaceAfter()
  {
    return mSpaceAfter;
  }
}
