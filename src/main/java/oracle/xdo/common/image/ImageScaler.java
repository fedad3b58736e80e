package oracle.xdo.common.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Scales images.
 */
public class ImageScaler
{
  /**
   * Returns the PNG image scaled to width x height pixels, as PNG.
   *
   * @throws IOException when the bytes are not an image ImageIO can read
   */
  public static byte[] scalePNGImage(byte[] png, int width, int height) throws IOException
  {
    BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
    if (src == null)
      throw new IOException("Not a readable image");
    BufferedImage dst = new BufferedImage(width, height, src.getColorModel().hasAlpha()
                                          ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = dst.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(src, 0, 0, width, height, null);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(dst, "png", out);
    return out.toByteArray();
  }
}
