package oracle.xdo.generator.graphics2d;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import oracle.xdo.generator.Generator;

/**
 * A Graphics2D that draws into a generator's pages, with the page and font calls a plain
 * Graphics2D lacks.
 */
public abstract class XDOGraphics2D extends Graphics2D
{
  /**
   * @return the generator drawn into
   */
  public abstract Generator getGenerator();

  /**
   * Starts a new page of the current size.
   */
  public abstract void newPage();

  /**
   * Starts a new page of the given size.
   */
  public abstract void newPage(float w, float h);

  /**
   * Limits drawing to a region of the page whose top left becomes the origin; null returns to
   * the previous region.
   */
  public abstract void setRenderRegion(Rectangle2D rect);

  /**
   * Makes a TrueType font file usable under a font name.
   */
  public abstract void registerFont(String fontname, String fontFilePath);
}
