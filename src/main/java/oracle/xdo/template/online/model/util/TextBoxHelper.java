package oracle.xdo.template.online.model.util;

import java.util.Stack;

/**
 * State of a text box while it is turned into XSL-FO: the font sizes in force (innermost on top),
 * the display of the box (block or inline) and the date and time masks of its date and time
 * objects.
 */
public class TextBoxHelper extends NodeHelper
{
  private Stack<String> mFontSizes = new Stack<String>();
  private String mDisplay;
  private String mDateMask;
  private String mDateStyle = "ms";
  private String mTimeMask;
  private String mTimeStyle = "ms";

  public TextBoxHelper(IResultNodeFactory factory)
  {
    super(factory);
  }

  public int getHelperType()
  {
    return 140;
  }

  public Stack<String> getFontSizeStack()
  {
    return mFontSizes;
  }

  public void setDisplay(String display)
  {
    mDisplay = display;
  }

  public String getDisplay()
  {
    return mDisplay;
  }

  /**
   * @param style "oracle" or "ms" (the mask's kind)
   */
  public void setDateFormat(String mask, String style)
  {
    mDateMask = mask;
    if (style != null && style.length() > 0)
      mDateStyle = style;
  }

  public void setTimeFormat(String mask, String style)
  {
    mTimeMask = mask;
    if (style != null && style.length() > 0)
      mTimeStyle = style;
  }

  public String getDateFormatMask()
  {
    return mDateMask;
  }

  public String getDateFormatStyle()
  {
    return mDateStyle;
  }

  public String getTimeFormatMask()
  {
    return mTimeMask;
  }

  public String getTimeFormatStyle()
  {
    return mTimeStyle;
  }
}
