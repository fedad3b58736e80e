package oracle.xdo.template.fo.xml2xsd;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * File name, URL and name helpers of xml2xsd.
 */
public class Utils
{
  /**
   * Returns the name without its extension (the directory part is kept), or the whole name when
   * keepExt is set.
   */
  public static String getBasename (String name, boolean keepExt)
  {
    if (keepExt) return name;
    int sep = Math.max (name.lastIndexOf ('/'), name.lastIndexOf ('\\'));
    int dot = name.lastIndexOf ('.');
    return dot > sep + 1 ? name.substring (0, dot) : name;
  }

  /**
   * Returns the name as a URL when it is one, else the URL of the named file; null when it is
   * neither a URL nor an existing file.
   */
  public static URL fileNameToURL (String name)
  {
    try
    {
      return new URL (name);
    }
    catch (MalformedURLException ex)
    {
      // not a URL: a file name
    }
    File file = new File (name);
    if (!file.exists ()) return null;
    try
    {
      return file.getAbsoluteFile ().toURI ().toURL ();
    }
    catch (MalformedURLException ex)
    {
      return null;
    }
  }

  /**
   * Returns "{nsUri}localName", or the local name when there is no namespace.
   */
  public static String getQualifiedName (String nsUri, String localName)
  {
    if (nsUri == null || nsUri.length () == 0) return localName;
    return "{" + nsUri + "}" + localName;
  }
}
