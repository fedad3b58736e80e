package oracle.xdo.common.image;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Builds images from decoded pixels.
 */
public class ImageDecoder
{
  /**
   * @param pixels ARGB values, row by row from the top left
   */
  public static Image createImage(int[] pixels, int width, int height)
  {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 0, width, height, pixels, 0, width);
    return img;
  }
}
