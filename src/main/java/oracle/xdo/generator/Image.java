package oracle.xdo.generator;

/**
 * An image to be placed by a generator, known by its URI.
 */
public class Image
{
  protected String mURI;

  public Image(String uri)
  {
    mURI = uri;
  }

  public String getURI()
  {
    return mURI;
  }
}
