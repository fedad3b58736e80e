package oracle.xdo.generator.pseudo;

import oracle.xdo.generator.Image;

/**
 * An image held in memory; its URI starts with "memory@".
 */
public class FlowImage extends Image
{
  private final byte[] mBytes;

  public FlowImage(String uri, byte[] bytes)
  {
    super(uri);
    mBytes = bytes;
  }

  public byte[] getImageBytes()
  {
    return mBytes;
  }
}
