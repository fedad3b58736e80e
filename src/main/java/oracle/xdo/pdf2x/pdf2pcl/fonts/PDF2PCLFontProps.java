package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.util.Properties;

/**
 * This class holds configurable font options for PDF2PCL.
 */
public class PDF2PCLFontProps
{
  public PDF2PCLFontProps()
  {
    init();
  }

  public void init()
  {
  }

  /**
   * All methods are empty, so properties passed to FontHandler currently have no effect.
   */
  public void setProperty(String key, String val)
  {
  }

  public void getProperties(Properties props)
  {
  }
}
