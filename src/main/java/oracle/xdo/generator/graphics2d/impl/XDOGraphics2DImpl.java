package oracle.xdo.generator.graphics2d.impl;

import java.awt.Dimension;

import oracle.xdo.generator.graphics2d.XDOGraphics2D;

/**
 * Base of the XDOGraphics2D implementations: holds the page size.
 */
public abstract class XDOGraphics2DImpl extends XDOGraphics2D
{
  protected Dimension mPageDim = new Dimension();

  protected XDOGraphics2DImpl()
  {
  }
}
