package oracle.xdo.template.flash;

import java.util.Enumeration;
import java.util.Properties;

import oracle.xdo.template.pdf.common.Constants;

/**
 * Settings of FlashProcessor, all lengths in points:
 * <ul>
 * <li>width, height: the size of the Flash in the PDF output (default: the size of the Flash)</li>
 * <li>start-x, start-y: its upper left corner, from the upper left corner of the page (default
 * 18, 18)</li>
 * <li>page-width, page-height: the PDF page size (default 612 x 792, US Letter)</li>
 * <li>system-temp-dir: the directory of the temporary files (default java.io.tmpdir)</li>
 * </ul>
 * Other names are ignored.
 */
public class FlashProcessorProps
{
  public float mWidth = -1;
  public float mHeight = -1;
  public float mStartX = 18;
  public float mStartY = 18;
  public float mPageWidth = 612;
  public float mPageHeight = 792;
  public String mSystemTempDir = null;

  /**
   * Sets one setting. A length that is not a number throws NumberFormatException.
   */
  public void setProperty(String name, String value)
  {
    if ("width".equals(name))
      mWidth = Float.parseFloat(value);
    else if ("height".equals(name))
      mHeight = Float.parseFloat(value);
    else if ("start-x".equals(name))
      mStartX = Float.parseFloat(value);
    else if ("start-y".equals(name))
      mStartY = Float.parseFloat(value);
    else if ("page-width".equals(name))
      mPageWidth = Float.parseFloat(value);
    else if ("page-height".equals(name))
      mPageHeight = Float.parseFloat(value);
    else if (Constants.TEMP_DIR.equals(name))
      mSystemTempDir = value;
  }

  public void setProperties(Properties props)
  {
    for (Enumeration e = props.propertyNames(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      setProperty(name, props.getProperty(name));
    }
  }
}
