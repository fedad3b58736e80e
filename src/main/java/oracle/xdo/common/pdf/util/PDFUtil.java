package oracle.xdo.common.pdf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Opening the documents a PDF job names by a file path or a URL.
 */
public class PDFUtil
{
  /**
   * @return the URL a location names, or null when it is a file path.
   */
  private static URL toURL(String pathOrUrl)
  {
    try
    {
      URL url = new URL(pathOrUrl);
      // one letter before the colon is a drive, not a protocol
      return url.getProtocol().length() > 1 ? url : null;
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  /**
   * @return the path of a file: URL with its percent-escapes decoded.
   */
  private static String filePath(URL url)
  {
    try
    {
      return URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
    }
    catch (Exception e)
    {
      return url.getPath();
    }
  }

  public static InputStream getInputStream(String pathOrUrl) throws IOException
  {
    URL url = toURL(pathOrUrl);
    return url != null ? url.openStream() : new FileInputStream(pathOrUrl);
  }

  /**
   * @param pathOrUrl a file path or a file: URL.
   */
  public static OutputStream getOutputStream(String pathOrUrl) throws IOException
  {
    URL url = toURL(pathOrUrl);
    if (url == null)
      return new FileOutputStream(pathOrUrl);
    if ("file".equals(url.getProtocol()))
      return new FileOutputStream(new File(filePath(url)));
    return url.openConnection().getOutputStream();
  }

  /**
   * Creates a new empty file named prefix + a random part + suffix in dir.
   *
   * @return its path.
   */
  public static String getUniqueRandomFilename(String prefix, String suffix, String dir)
    throws IOException
  {
    return File.createTempFile(prefix, suffix, dir == null ? null : new File(dir)).getPath();
  }

  /**
   * @return what PDFDocMerger takes for the location: the path of a file, or the stream of a URL.
   */
  public static Object getInputObject(String pathOrUrl) throws IOException
  {
    URL url = toURL(pathOrUrl);
    if (url == null)
      return pathOrUrl;
    if ("file".equals(url.getProtocol()))
      return new File(filePath(url)).getPath();
    return url.openStream();
  }
}
