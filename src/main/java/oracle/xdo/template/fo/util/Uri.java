package oracle.xdo.template.fo.util;

import java.io.File;
import java.net.URL;

/**
 * URLs of the files a template names.
 */
public class Uri
{
  /**
   * @param location an absolute URL, or a file path ("." is the current directory).
   * @return the URL; a directory's URL ends with a slash, so that names resolve inside it.
   */
  public static URL createURL(String location) throws Exception
  {
    try
    {
      URL url = new URL(location);
      if (url.getProtocol().length() > 1)
        return url;
    }
    catch (java.net.MalformedURLException e)
    {
      // a file path
    }
    return new File(location).getAbsoluteFile().toURI().normalize().toURL();
  }
}
