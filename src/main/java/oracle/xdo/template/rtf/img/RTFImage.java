package oracle.xdo.template.rtf.img;

/**
 * A picture of an RTF template (\pict): its bytes, their MIME type and the size it is shown at.
 */
public class RTFImage
{
  protected String mMimeType;
  protected byte[] mData;
  /** Shown width and height in twips, 0 when the template gives none. */
  protected int mWidth;
  protected int mHeight;

  public RTFImage(String mimeType, byte[] data, int width, int height)
  {
    mMimeType = mimeType;
    mData = data;
    mWidth = width;
    mHeight = height;
  }

  public String getMimeType()
  {
    return mMimeType;
  }

  public byte[] getData()
  {
    return mData;
  }

  public int getWidth()
  {
    return mWidth;
  }

  public int getHeight()
  {
    return mHeight;
  }
}
