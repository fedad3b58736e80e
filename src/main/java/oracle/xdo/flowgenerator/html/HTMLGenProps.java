package oracle.xdo.flowgenerator.html;

import java.util.Properties;

/**
 * Settings of the HTML generator, read from the caller's properties.
 */
public class HTMLGenProps
{
  /** Java name of the output character set. */
  public String mOutputJavaCharset = "UTF-8";
  /** "embed" puts the style sheet in each page, "externalize" writes it to a file of its own. */
  public String mCSSEmbedding = "embed";
  /** Access-control id put into the names of image files, or null. */
  public String mACLId = null;
  /** Folder for images given as bytes (html-image-dir). */
  public String mImageDir = null;
  /** URI prefix of those images in the pages (html-image-base-uri). */
  public String mImageBaseUri = "";
  /** "5.0" keeps the old image output (given sizes only, no border or alignment). */
  public String mFoImageHandlingVer = "";

  public HTMLGenProps(Properties props)
  {
    if (props == null)
      return;
    mImageDir = props.getProperty("html-image-dir", mImageDir);
    mImageBaseUri = props.getProperty("html-image-base-uri", mImageBaseUri);
  }
}
