package oracle.xdo.generator.graphics2d.impl.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.graphics2d.gen.pdf.G2DPDFGenerator;
import oracle.xdo.generator.pseudo.FlowImage;

/**
 * Turns AWT images into buffered images and into generator images, keeping each generator
 * image so that an image drawn twice is written once.
 */
public class XDOGraphics2DImageCache
{
  private final Map<Image, oracle.xdo.generator.Image> mXDOImages =
    new WeakHashMap<Image, oracle.xdo.generator.Image>();
  private int mCount = 0;

  public XDOGraphics2DImageCache()
  {
  }

  /**
   * @return the source rectangle (sx1,sy1)-(sx2,sy2) of the image over the background colour
   * (none when null)
   */
  public BufferedImage queryBufferedImage(Image img, int sx1, int sy1, int sx2, int sy2, Color bg)
  {
    int w = Math.max(1, Math.abs(sx2 - sx1));
    int h = Math.max(1, Math.abs(sy2 - sy1));
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    if (bg != null && bg.getAlpha() != 0)
    {
      g.setColor(bg);
      g.fillRect(0, 0, w, h);
    }
    g.drawImage(img, 0, 0, w, h, sx1, sy1, sx2, sy2, null);
    g.dispose();
    return out;
  }

  /**
   * @return the image as a BufferedImage (the same object when it is one)
   */
  public BufferedImage queryBufferedImage(RenderedImage img)
  {
    if (img instanceof BufferedImage)
      return (BufferedImage) img;
    BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    g.drawRenderedImage(img, new java.awt.geom.AffineTransform());
    g.dispose();
    return out;
  }

  /**
   * @return a generator image holding the image as PNG bytes, the same one for the same image
   */
  public oracle.xdo.generator.Image queryXDOImage(Image img, G2DPDFGenerator gen)
  {
    oracle.xdo.generator.Image x = mXDOImages.get(img);
    if (x != null)
      return x;
    BufferedImage bi;
    if (img instanceof BufferedImage)
      bi = (BufferedImage) img;
    else
      bi = queryBufferedImage(img, 0, 0, img.getWidth(null), img.getHeight(null), null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      ImageIO.write(bi, "png", out);
    }
    catch (IOException e)
    {
      Logger.log(e);
    }
    x = new FlowImage("memory@" + (++mCount), out.toByteArray());
    mXDOImages.put(img, x);
    return x;
  }
}
