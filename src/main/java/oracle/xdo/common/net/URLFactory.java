package oracle.xdo.common.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes URLs from the locations given in templates and settings.
 */
public class URLFactory
{
  private URLFactory()
  {
  }

  /**
   * @param location a URL, or a file path when it is not one
   * @return the URL
   */
  public static URL createURL(String location) throws MalformedURLException
  {
    try
    {
      return new URL(location);
    }
    catch (MalformedURLException e)
    {
      if (location == null)
        throw e;
      return new File(location).toURI().toURL();
    }
  }
}
