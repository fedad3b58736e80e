package oracle.xdo.common.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Converts BMP and GIF images to PNG.
 */
public class ImageConverter
{
  public static byte[] bmp2png(byte[] data) throws IOException
  {
    return toPNG(data);
  }

  /**
   * Only the first frame of an animated GIF is kept.
   */
  public static byte[] gif2png(byte[] data) throws IOException
  {
    return toPNG(data);
  }

  private static byte[] toPNG(byte[] data) throws IOException
  {
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
    if (img == null)
      throw new IOException("Cannot decode the image");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }
}
