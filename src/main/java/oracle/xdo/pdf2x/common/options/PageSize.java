package oracle.xdo.pdf2x.common.options;

/**
 * A paper size in points, described portrait (width <= height for the named sizes), with an
 * orientation. In landscape the width and height are given as the page is read: swapped.
 */
public class PageSize
{
  public static final int PAGE_ORIENTATION_PORTRAIT = 0;
  public static final int PAGE_ORIENTATION_REVERSE_PORTRAIT = 1;
  public static final int PAGE_ORIENTATION_LANDSCAPE = 2;
  public static final int PAGE_ORIENTATION_REVERSE_LANDSCAPE = 3;

  /** Sizes are matched within this many points. */
  private static final double TOLERANCE = 2.0;

  private static final Object[][] SIZES = {
    {"letter", 612.0, 792.0},
    {"legal", 612.0, 1008.0},
    {"executive", 522.0, 756.0},
    {"ledger", 792.0, 1224.0},
    {"a3", 842.0, 1191.0},
    {"a4", 595.0, 842.0},
    {"a5", 420.0, 595.0},
    {"b4", 729.0, 1032.0},
    {"b5", 516.0, 729.0},
    {"monarch", 279.0, 540.0},
    {"com-10", 297.0, 684.0},
    {"international-dl", 312.0, 624.0},
    {"international-c5", 459.0, 649.0},
    {"international-b5", 499.0, 709.0},
  };

  private String mName;
  private double mWidth;
  private double mHeight;
  private int mOrientation = PAGE_ORIENTATION_PORTRAIT;

  /**
   * A size given in points; its name is that of the paper size within 2 points, or null.
   */
  public PageSize(double width, double height)
  {
    mWidth = width;
    mHeight = height;
    for (int i = 0; i < SIZES.length; i++)
    {
      if (Math.abs(((Double)SIZES[i][1]).doubleValue() - width) <= TOLERANCE
          && Math.abs(((Double)SIZES[i][2]).doubleValue() - height) <= TOLERANCE)
      {
        mName = (String)SIZES[i][0];
        break;
      }
    }
  }

  /**
   * A named paper size (case ignored), e.g. "a4".
   * @throws IllegalArgumentException for an unknown name
   */
  public PageSize(String name)
  {
    for (int i = 0; i < SIZES.length; i++)
    {
      if (((String)SIZES[i][0]).equalsIgnoreCase(name))
      {
        mName = (String)SIZES[i][0];
        mWidth = ((Double)SIZES[i][1]).doubleValue();
        mHeight = ((Double)SIZES[i][2]).doubleValue();
        return;
      }
    }
    throw new IllegalArgumentException("Unknown media size: " + name);
  }

  public void setOrientation(int orientation)
  {
    mOrientation = orientation;
  }

  public String getName()
  {
    return mName;
  }

  public double getWidth()
  {
    return isLandscape() ? mHeight : mWidth;
  }

  public double getHeight()
  {
    return isLandscape() ? mWidth : mHeight;
  }

  public boolean isLandscape()
  {
    return mOrientation == PAGE_ORIENTATION_LANDSCAPE
      || mOrientation == PAGE_ORIENTATION_REVERSE_LANDSCAPE;
  }

  public boolean isReverse()
  {
    return mOrientation == PAGE_ORIENTATION_REVERSE_PORTRAIT
      || mOrientation == PAGE_ORIENTATION_REVERSE_LANDSCAPE;
  }
}
