package oracle.xdo.generator.graphics2d.impl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.GraphicAttribute;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.graphics2d.XDOGraphics2D;
import oracle.xdo.generator.graphics2d.gen.pdf.G2DPDFGenerator;
import oracle.xdo.generator.graphics2d.impl.image.XDOGraphics2DImageCache;
import oracle.xdo.generator.graphics2d.impl.math.Ellipse;

/** <p>Title: XDOGraphics2DGenImpl < /p>
 *  <p>Description: the XDOGraphics2D implementation robed generator API calls to
 * support the Java Graphics2D interface. < /p>
 */
public class XDOGraphics2DGenImpl extends XDOGraphics2DImpl
{
  // 
  // NOTE: Graphics2D transformation matrix starts at top left corner.
  // PDF transformation matrix starts at bottom left corner.
  // 
  protected GeneralPath mClip = null; // current clipping path.
  /**
   * Origin offset added to coordinates. It holds the current region, while the stack holds only
   * the regions saved beneath it.
   */
  protected Rectangle2D.Float mCurRenderRegion = new Rectangle2D.Float(); // store current rendering region.
  /**
   * beginRenderRegion pushes the region it replaces, and clearRenderRegion pops it back.
   */
  protected Stack<Rectangle2D.Float> mRenderRegionStack = new Stack<Rectangle2D.Float>(); // stack to store rendering region.
  
  /**
   * Shared with every copy made by create(). Only dispose on the original closes it.
   */
  protected G2DPDFGenerator mGen = null; // PDF generator driver.
  private boolean mIsCopy = false; // made by create(): must not close the shared generator.
  /**
   * A 1x1 off-screen ARGB context holds Graphics2D state (font, stroke, paint, composite, hints)
   * and answers metric queries. No output is drawn into it.
   */
  protected Graphics2D mGraphics2D = (Graphics2D)new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB).getGraphics();
  protected XDOGraphics2DImageCache mImgCache = new XDOGraphics2DImageCache();
  protected HashMap mImgReference = new HashMap();
  /**
   * User transform. Page output adds the render region offset to it.
   */
  protected AffineTransform mMatrix = new AffineTransform();
  
  /**
   * Sends a clip shape to the generator. Coordinates are already in page space, and endClipPath
   * applies the winding rule.
   */
  XDOGraphics2DHelper.ShapeProcessor spClip = new XDOGraphics2DHelper.ShapeProcessor()
    {
      public void close()
      {
      }

      public void cubicTo(float[] coords)
      {
        mGen.cubicTo(coords,0);
      }

      public void end(int windingRule)
      {
        mGen.endClipPath(windingRule);
      }

      public void lineTo(float[] coords)
      {
        mGen.lineTo(coords,0);
      }

      public void moveTo(float[] coords)
      {
        mGen.moveTo(coords,0);
      }

      public void quadTo(float[] coords)
      {
        mGen.quadTo(coords,0);
      }
    };
  /**
   * Clone self
   * @param self
   */
  protected XDOGraphics2DGenImpl(XDOGraphics2DGenImpl self)
  {
    // Each saved region is cloned so that later pushes and pops on either copy leave the other
    // untouched.
    Enumeration<Rectangle2D.Float> e = self.mRenderRegionStack.elements();
    while(e.hasMoreElements())
    {
      Rectangle2D r  = e.nextElement();
      mRenderRegionStack.add( (Rectangle2D.Float)r.clone());
    }
    // create() gives the copy its own state context, so font, stroke and paint changes stay local.
    this.mGraphics2D    = (Graphics2D)self.mGraphics2D.create();

    this.mImgReference  = (HashMap)self.mImgReference.clone();
    this.mClip          = (self.mClip == null) ? null : (GeneralPath)self.mClip.clone();
    this.mCurRenderRegion = (Rectangle2D.Float)self.mCurRenderRegion.clone();    
    this.mMatrix        = (AffineTransform)self.mMatrix.clone();
    this.mPageDim       = (Dimension)self.mPageDim.clone();
    // The generator is not copied; only the original closes it.
    this.mGen           = self.mGen; // share the same generator.
    this.mIsCopy        = true;
  }    
  /**
   * Default constructor.
   * @param  g        : an interface to a generator driver.
   * @param PageWidth : default page width.
   * @param PageHeight: default page height.
   */
 public XDOGraphics2DGenImpl(oracle.xdo.generator.Generator g, float PageWidth, float PageHeight)
 {
   // The generator must be a G2DPDFGenerator, or this cast throws ClassCastException.
   mGen = (G2DPDFGenerator)g;
   // The page must exist before the setters below, because they push state to the generator.
   g.newPage(PageWidth,PageHeight);
   g.setCoordinateSystem(0);

   mPageDim.setSize(PageWidth,PageHeight);
   // Depends on mPageDim having been set on the line above.
   mCurRenderRegion = (Rectangle2D.Float)createDefaultRenderRegion(); // set Rendering Region to full page size
   mImgCache = new XDOGraphics2DImageCache();

   // call a subset of XDOGraphics2D.setXXX() to initialize the driver.
   this.setRenderingHints(null);
   this.setTransform(new AffineTransform());
   this.setFont(new Font("DEFAULT", Font.PLAIN, 12));
   this.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f));
   this.setComposite(AlphaComposite.SrcOver);
   this.setBackground(Color.WHITE);
   this.setColor(Color.WHITE);
 }
  /**
   * Creates a new Graphics object that is a copy of this Graphics object.
   * @return a new graphics context that is a copy of this graphics context.
   */
  public Graphics create()
  {
    try
    {
      // If cloning is unsupported, the copy constructor is used instead.
      return (XDOGraphics2D)this.clone();
    }
    catch(CloneNotSupportedException e)
    {
      return new XDOGraphics2DGenImpl(this);
    }
  }
  /**
   * Finalize the instance
   */
  public void finalize()
  {
    if(!mIsCopy)
      dispose();
  }
 /**
  * Disposes of this graphics context and releases any system-resources that 
  * it is using. A Graphics object cannot be used after disposed of has been 
  * called.
  */
  public void dispose()
  {
    // The stack is emptied first; the last clearRenderRegion then ends the current region's clip
    // and resets the region to the full page.
    emptyRenderRegionStack();
    clearRenderRegion();
    if(mGen != null && !mIsCopy)
      mGen.close();
    mGen = null;
  }
  /** 
   * Provide access to the generator driver.
   * @return Generator : the generator driver
   */
 public oracle.xdo.generator.Generator getGenerator()
 {
   return mGen;
 }
 /**
  * Returns the configuration of the graphics device this graphics 
  * context is associated with.
  * @return Return a valid GraphicsConfiguration object
  */
 public GraphicsConfiguration getDeviceConfiguration()
 {
   Logger.log("XDOGraphics2D.getDeviceConfiguration not supported.",6);
   return mGraphics2D.getDeviceConfiguration();
 }
 /**
  * PLSQL extension API to start a new page using last settings
  */
 public void newPage()
 {
   // Reuses the page size from the constructor.
   newPage((float)mPageDim.getWidth(),(float)mPageDim.getHeight());
 }
 /**
  * PLSQL extension API to start a new page using given settings
  * @param w: width of the new page
  * @param h: height of the new page 
  */
 public void newPage(float w, float h)
 {
   // The clip and saved region clips are ended before the page changes. Transform and region are
   // then reset, and a null region falls back to the full page.
   this.setClip(null);
   emptyRenderRegionStack();
   mGen.newPage(w,h);
   this.setTransform(new AffineTransform());
   this.setRenderRegion(null);
 }
 // **************************************************************************************
 // Graphics-> Custom Helper Methods
 // **************************************************************************************
 /**
   * convert a (y) integer array to (x) integer array into x0,y0,x1,y1,x2,y2,... array.
   * the render region offset is left to performTransformation
   * NOTE: it assume the input x array and y array always have the same length
   * @param xPoints   : array(X) which holds X values.
   * @param yPoints   : array(Y) which holds Y values.
   * @param nPoints   : number of points in the x and y arrays.
   */
  private float[] array2in1(int[] xPoints, int[] yPoints, int nPoints)
  {
    // nPoints pairs are interleaved. With xPoints {10,20} and yPoints {5,6}, the result is
    // {10,5,20,6}. Both arrays need at least nPoints
    // entries.
    float[] xy = new float[nPoints *2];
    int j = 0;
    for(int i=0; i < nPoints; i++)
    {
      xy[j++] = (float)xPoints[i];
      xy[j++] = (float)yPoints[i];
    }
    return xy;
  }
  /**
   * Render region helper - remove all rendering region from the stack. 
   * Used during generator dispose.
   */
  private void emptyRenderRegionStack()
  {
    // Each call pops one level and ends one clip.
    while( !mRenderRegionStack.isEmpty() )
      clearRenderRegion();
  }
  /**
   * Render region helper - add a drawing region.
   * @param x : left coordinate.
   * @param y : top coordinate.
   * @param width : width
   * @param height : height
   */
  private void beginRenderRegion(float x, float y, float width, float height)
  {
    // The new region replaces the current one rather than intersecting with it. Coordinates are
    // absolute page coordinates.
    mRenderRegionStack.push(mCurRenderRegion);
    // apply clipping only!
    mGen.startClip(x,y,width,height);
    mCurRenderRegion = new Rectangle2D.Float(x,y,width,height);
  }
  /**
   * Set the current rendering region. If the input is null, it 
   * will default to clearRenderRegion();
   * @param rect : a drawing region rect.
   */
  public void setRenderRegion(Rectangle2D rect)
  {
    // Null drops back one level.
    if(rect == null)
      this.clearRenderRegion();
    else
    {
      float x  = (float)rect.getX();
      float y  = (float)rect.getY();
      float width = (float)rect.getWidth();
      float height = (float)rect.getHeight();
      beginRenderRegion(x,y,width,height);
    }
  }
  /** 
   * Create a default Render Region.
   */
  private Rectangle2D createDefaultRenderRegion()
  {
    float w =  (float)this.mPageDim.getWidth();
    float h =  (float)this.mPageDim.getHeight();
    return new Rectangle2D.Float(0,0,w,h);
  }
  /**
   * Render region helper - remove a drawing region.
   */
  private void clearRenderRegion()
  {
    //
    // pop the top region of the stack into the clipping stack 
    // 
    mGen.endClip();
    // With an empty stack pop throws EmptyStackException. The catch then falls back to the full
    // page. endClip is called either way.
    Rectangle2D.Float r = null;
    try
    { 
      // pop from stack until empty
      r = (Rectangle2D.Float)mRenderRegionStack.pop();
    }
    catch(Exception e)
    {
      // pop failed due to stack empty. must return to full page render region
      r = (Rectangle2D.Float)createDefaultRenderRegion(); // set Rendering Region to full page
    }
    mCurRenderRegion = r;
  }
 // **************************************************************************************
 // Graphics -> implement interface functions
 // **************************************************************************************
 /** 
  * Returns whether or not the specified shape's interior overlaps the specified Rectangle 
  * object in this graphics context. Uses the Shape instance outline when onStroke 
  * is true or the filled shape bounding box when onStroke is false to determine intersection.
  * @param  rect : A {@link java.awt.Rectangle Rectangle} that this geotry should intersect
  * @param  s    : A {@link java.awt.Shape Shape} that should intersect with the rectangle.
  * @param onStroke : A boolean value that determines whether text is hit by its stroked outline or its interior
  * @return boolean : true if there is any intersection. else false.
  */
 public boolean hit(Rectangle rect, Shape s, boolean onStroke)
 {
   Logger.log("XDOGraphics2D.hit not supported.",6);
   boolean b =false;
   // A cheap bounding-box test runs before the exact test. onStroke and the current transform are
   // not consulted.
   if( s.getBounds2D().intersects(rect))
     b = s.intersects(rect);
   return b;
 }
 /**
  * Check if the rectangle intersects with the clip area
  * @param x
  * @param y
  * @param width
  * @param height 
  */
 public boolean hitClip(int x, int y, int width, int height)
 {
   Rectangle clipRect = getClipBounds();
   // With no clip, every area counts as visible.
   if(clipRect == null)
   {
     return true;
   }
   return clipRect.intersects(x,y,width,height);
 }

 /** 
  * Enables clipping (or between the user space and the output space) and 
  * and gives the user space context a new clipping area based on the shape 
  * specified as a parameter.
  * @param s: user space clipping area.
  */
 public void clip(Shape s)
 {
   // Undoes a prior clip: pops the state pushed for it, ends the clip path and forgets it.
   if(s == null)
   {
     if(mClip != null)
     {
       mGen.popGraphicsStatus();
       mGen.endClip();
     }
     mClip = null;
     return;
   }
   
   // Order matters: the user matrix first, then the render region offset, so the path reaches the
   // generator in page coordinates.
   s  = mMatrix.createTransformedShape(s);
   s  = AffineTransform.getTranslateInstance(mCurRenderRegion.getX(), mCurRenderRegion.getY()).createTransformedShape(s);
   // An identity transform is used because the shape is already fully transformed.
   PathIterator p =s.getPathIterator(new AffineTransform());
   // The pushed graphics state is what clip(null) and setClip(null) pop back to when the clip is
   // removed.
   mGen.pushGraphicsStatus();
   XDOGraphics2DHelper.processShape(p, spClip);

   if(mClip == null)
     mClip = new GeneralPath();
   // mClip keeps every appended path, here in page coordinates after the matrix and offset.
   // getClipBounds reports the bounds of all of them together.
   mClip.append(s, false);
 }
 
 /**
 * Get the current clipping area.
 * @return A current clipping area of a null value.
 */
public Shape getClip()
{
  return (Shape)mClip;
}

 /**
  * Set the current clip value.
  * 
  * @param clip  The geometry value to set for the clip.
  */
 public void setClip(Shape clip)
 {
   if(clip == null)
   {
     // The state is popped only when a clip is recorded, so a redundant setClip(null) issues no
     // unmatched pop or endClip.
     if(mClip!=null)
     {
       mGen.popGraphicsStatus();
       mGen.endClip();
       mClip = null;
     }
     return;
   }
   
   if(mClip != null)
     setClip(null);
   Shape s = mMatrix.createTransformedShape(clip);
   s  = AffineTransform.getTranslateInstance(mCurRenderRegion.getX(), mCurRenderRegion.getY()).createTransformedShape(s);
   PathIterator p =s.getPathIterator(new AffineTransform());
   mGen.pushGraphicsStatus();
   XDOGraphics2DHelper.processShape(p, spClip);

   if(mClip == null)
     mClip = new GeneralPath();
   // Here the path is stored as given, in user coordinates.
   mClip.append(clip, false);
 }
 /** 
  * 
  * Sets the current clip to the rectanlge specified by the given coordinates.
  *
  * @param x : reference will x coordinate. 
  * @param y : reference will y coordinate. 
  * @param width  : the width of the clipping rectangle.
  * @param height : the height of the clipping rectangle.
  */
 public void clipRect(int x, int y, int width, int height)
  {
  // The rectangle goes to the generator as given: no user matrix, no region offset and no graphics
  // state push.
  mGen.startClip(x, y, width, height);
  if(mClip == null)
    mClip = new GeneralPath();
  mClip.append(new Rectangle(x, y, width, height), false);
  }
 
 
/**
 * Clears the drawing area with the currently drawing background color. As well
 * rectangle specifed by the input parameters.
 *
 * @param x : reference will x coordinate. 
 * @param y : reference will y coordinate. 
 * @param width : the width of the clipping rectangle.
 * @param height : the height of the clipping rectangle.
 */
 public void clearRect(int x, int y, int width, int height)
 {
   Logger.log("XDOGraphics2D.clearRect not supported.",6);
 }

/**
 * Copys a region of the screen. Area specified by a reference 
 * point, width and height and a delta x and a delta y from the 
 * copied are in dx and dy.
 *
 * @param x : reference will x coordinate. 
 * @param y : reference will y coordinate. 
 * @param width : width of screen to copy.
 * @param height : height of screen to copy.
 * @param dx : the change in position of x.
 * @param dy : the change in position of y.
 */                        
 public void copyArea(int x, int y, int width, int height, int dx, int dy)
 {
   Logger.log("XDOGraphics2D.copyArea not supported.",6);
 }
 /**
  * Render a GlyphVector.
	*
  * @param g  The GlyphVector to be rendered.
  * @param x : reference will x coordinate. 
  * @param y : reference will y coordinate. 
  */
 public void drawGlyphVector(GlyphVector g, float x, float y)
 {
    // The glyph outlines are filled like any shape, under the user matrix and region offset.
    fill(g.getOutline(x, y));
 }
 
 /**
  * Draw a BufferedImage with BufferedImageOp filter applied.
  *
  * @param img   The image to be drawn.
  * @param op   The filter to be applied to the image before drawing.
  * @param x    The x coordinate.
  * @param y    The y coordinate.
  */
 public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
 {
   // A destination with the default RGB color model gives the filter an ARGB target; without a
   // filter the image is drawn as it is.
   if (op != null)
     img = op.filter(img,op.createCompatibleDestImage(img,ColorModel.getRGBdefault()));
   drawImage(img,x,y,null);
 }
 /**
  * Draw a Image at the desired location and size.
  *
  * @param img   The image to be drawn.
  * @param x    The x coordinate.
  * @param y    The y coordinate.
  * @param bgcolor  Color to draw background. If null, do not draw background.
  * @param observer  Object to be notified as more of the image is scaled and converted.
  */
public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
{
  // getWidth(null) is -1 while the size is unknown, and the final drawImage then returns false.
  return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), bgcolor, observer);
}
 /**
  * Draw a Image at the desired location and size.
  *
  * @param img   The image to be drawn.
  * @param x     The x coordinate.
  * @param y     The y coordinate.
  * @param observer  Object to be notified as more of the image is scaled and converted.
  */
public boolean drawImage(Image img, int x, int y, ImageObserver observer)
{
  return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), observer);
}
 /**
  * Draw a Image at the desired location and size.
  *
  * @param img   The image to be drawn.
  * @param x     The x coordinate.
  * @param y     The y coordinate.
  * @param width    The width of the image.
  * @param height   The height of the image.
  * @param bgcolor  Color to draw background. If null, do not draw background.
  * @param observer  Object to be notified as more of the image is scaled and converted.
  */
public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
        ImageObserver observer)
{
  // Converts to corner form: with x=10 and width=30, the destination runs from 10 to 40 and the
  // source covers the whole image.
  return drawImage(img,x,y,  x+width,y+height,0,0,img.getWidth(null),img.getHeight(null), bgcolor, observer);
}
 /**
  * Draw a Image at the desired location and size.
  *
  * @param img   The image to be drawn.
  * @param x     The x coordinate.
  * @param y     The y coordinate.
  * @param width    The width of the image.
  * @param height   The height of the image.
  * @param observer  Object to be notified as more of the image is scaled and converted.
  */
public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
{
  int srcWidth = img.getWidth(null);
  int srcHeight = img.getHeight(null);
        
  // Scale factors: a 100-pixel image drawn 50 wide gives sx = 0.5.
  double sx = (double) width / srcWidth;
  double sy = (double) height / srcHeight;
  
  return drawImage(img, new AffineTransform(sx,0,0,sy,x,y), observer);
}

 /**
  * Draw a Image at the desired location and size. Crop the input images 
  * based on related _height parameters from the source and send to output
  * based on related _width parameters on dest.
  *
  * @param img   The image to be drawn.
  * @param dx1    The x coordinate.
  * @param dy1    The y coordinate.
  * @param dx2    The width of the image.
  * @param dy2   The height of the image.
  * @param sx1    The x coordinate of the source.
  * @param sy1    The y coordinate of the source.
  * @param sx2    The x coordinate of the source.
  * @param sy2    The y coordinate of the source.
  * @param bgcolor  Color to draw background. If null, do not draw background.
  * @param observer  Object to be notified as more of the image is scaled and converted.
  */
public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                      Color bgcolor, ImageObserver observer)
{
  // Back to sizes: dx1=10 and dx2=40 give dw=30.
  int dw = dx2 - dx1;
  int dh = dy2 - dy1;
  
  BufferedImage bimg = mImgCache.queryBufferedImage(img, sx1, sy1, sx2, sy2, bgcolor);
  return drawImage(bimg,dx1,dy1,dw,dh,observer);              // call the alias.
}


 /**
  * Draw a Image at the desired location and size. Crop the input images 
  * based on related _height parameters from the source and send to output
  * based on related _width parameters on dest.
  *
  * @param img   The image to be drawn.
  * @param dx1    The x coordinate.
  * @param dy1    The y coordinate.
  * @param dx2    The width of the image.
  * @param dy2   The height of the image.
  * @param sx1    The x coordinate of the source.
  * @param sy1    The y coordinate of the source.
  * @param sx2    The x coordinate of the source.
  * @param sy2    The y coordinate of the source.
  * @param observer  Object to be notified as more of the image is scaled and converted.
  */
public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                      ImageObserver observer)
{
  // A transparent background, so no color is painted behind the image.
  return drawImage(img, dx1,dy1,dx2,dy2,sx1,sy1, sx2,sy2,
               new Color(0,0,0,0),  // transparent background.
               observer);
}
 /**
  * Render a  RenderableImage.
  *
  * @param img   RenderableImage to be rendered
  * @param xform  Transformation from RenderableImage space to Java 2D space
  */
public void drawRenderableImage(RenderableImage img, 
                           AffineTransform xform)
{
  drawRenderedImage(img.createDefaultRendering(),xform);       
}
 /**
  * Render a  RenderableImage.
  *
  * @param img : RenderableImage to be rendered
  * @param xform : Transformation from RenderableImage space to Java 2D space
  */
public void drawRenderedImage(RenderedImage img,
                           AffineTransform xform)
{
  BufferedImage bimg = mImgCache.queryBufferedImage(img);
  drawImage(bimg,xform,null);                         // call the alias.
}
 /**
  * Render an image, 
  *
  * @param img   takes an Image object as a parameter. This Image was
  *              obtained from the Toolkit and Component classes. 
  * @param xform is a transformation that must be applied to the Image before it
  *              can be rendered.
  * @param obs   the ImageObserver notified as more of the Image is converted. 
  * @return Returns true if the image has been drawn; false if it is not.
  */
public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
{
  boolean ret = true;

  // create a translation affine to shift the image for rendering region offset.
  int imgW    = img.getWidth(null);
  int imgH    = img.getHeight(null);
  // Returns false without drawing when the size is unknown or zero.
  if(imgW <=0 || imgH <=0)
    return false;
  
  // apply the shift and user supply transformation to the image.
  AffineTransform mat = (AffineTransform)mMatrix.clone();
  if(xform != null)
  {
    mat.concatenate(xform);
  }
  // translate post-multiplies, so the region offset is applied in image space, before xform and
  // mMatrix. With xform scaling by 2 and a region at x=10, the image moves 20 units.
  mat.translate(mCurRenderRegion.getX(), mCurRenderRegion.getY());

  // 
  // call generator with new transformation matrix
  // 
  oracle.xdo.generator.Image xdoImg = mImgCache.queryXDOImage(img,mGen);

  double flatmatrix[] = new double[6];
  mat.getMatrix(flatmatrix);
  mGen.startTransform(flatmatrix);
  // Images are drawn with the alpha taken from the last AlphaComposite. The alpha is then put back
  // to the current color's alpha so that later vector drawing is not affected.
  mGen.setAlpha(mImageAlpha);
  mGen.drawImage(xdoImg);
  mGen.setAlpha(mGraphics2D.getColor().getAlpha());
  mGen.endTransform();

  if(obs != null)
    obs.imageUpdate(img,ImageObserver.ALLBITS,0,0,0,0);
  return ret;
}
 
 /** 
  * Draws a line using the currently set Pencil.
  *
  * @param x1 : the x of the first point.
  * @param y1 : the y of the first point.
  * @param x2 : the x of the second point.
  * @param y2 : the y of the second point.
  */

 public void drawLine(int x1, int y1, int x2, int y2)
{
   // convert line as rect
   float[] d = XDOGraphics2DHelper.createLine(null,x1,y1,x2,y2);
   // Both endpoints get the region offset and the user matrix.
   performTransformation(d);
   mGen.drawLine(d[0], d[1], d[2], d[3]);
}
/** 
 * Simulate XDOGraphicsZ.drawArc feature.
 * 
 * The resulting drawn arc should be bounded by the possition and size, start at 
 * angle start and rotate arcAngle degrees.
 *  
 * @param x       x-coordinate of the upper left corner of the oval to be stroked.
 * @param y       y-coordinate of the upper left corner of the oval to be stroked.
 * @param width   Bounding rectangle width of the oval.
 * @param height  Bounding rectangle height of the oval.
 * @param startAngle Angle in degrees to begin the arc.
 * @param arcAngle   Angle in degrees to sweep the arc (relative to startAngle).
 */
private float[] Arc_to_QuadBezierCoordinate(
      int x, int y, int width, int height,
      int startAngle, int arcAngle)
  {
    // Halving by shift truncates, so a width of 101 gives a radius of 50.
    int halfheight = height >> 1;
    int halfwidth = width >> 1;
    // Find Ellipse Quad Bezier points
    // NOTE: starting angle is reversed
    Ellipse e = new Ellipse(
                            new Point2D.Double(x + halfwidth,
                                               y + halfheight),
                            new Dimension(halfwidth, -halfheight),
                            0.0);
    // Layout, as the callers read it: a start point at indices 0 and 1, then one control point and
    // one end point per curve, from index 2 in steps of 4.
    float[] coords = e.getArcCoords(0, startAngle, arcAngle);
    return coords;
  }
  /**
   * Cache hash table for arc and arc quad bezier coordinates calculation
   */
  Hashtable<String, Object> mArcQuadBezierCache = new Hashtable<String, Object>();
  private float mImageAlpha; // alpha applied to drawn images, taken from the AlphaComposite.
  private TexturePaint mTexturePaint = null; // current texture paint used by fill().
  /**
   * A helper method used for arc and circle drawing.
   * Calculates the Arc quad bezier coordinates.
   * @param x       x-coordinate of the upper left corner of the oval to be stroked.
   * @param y       y-coordinate of the upper left corner of the oval to be stroked.
   * @param width   Bounding rectangle width of the oval.
   * @param height  Bounding rectangle height of the oval.
   * @param startAngle Angle in degrees to begin the arc.
   * @param arcAngle   Angle in degrees to sweep the arc (relative to startAngle).
   * @return the float coordinate of the arc quad bezier points
   */
  private float[] queryArcCoordinate(int x, int y, int width, int height,
      int startAngle, int arcAngle)
  {
    float[] f = Arc_to_QuadBezierCoordinate(x,y,width,height,startAngle,arcAngle);
    return f;
  }
  /**
   * Flush the Arc coordinate using LineTo( ) primitive
   * @return the xy coordinate array used for arc drawing.
   */
  private float[] flushArcCoordinateLineTo(int x, int y, int width, int height,
      int startAngle, int arcAngle)
  {
    // Find Ellipse Quad Bezier points
    // NOTE: starting angle is reversed
    float[] coords = queryArcCoordinate(x,y,width,height,startAngle,arcAngle);
    performTransformation(coords);
    // lineTo continues the current path, so the arc joins whatever was drawn before it.
    mGen.lineTo(coords,0);

    // Each quadTo reads a control point and an end point, four floats in all.
    for (int i = 2; i < coords.length; i += (2 + 2))
       mGen.quadTo(coords,i);
    return coords;
  }
  /**
   * Flush the Arc coordinate using MoveTo( ) primitive
   * @return the xy coordinate array used for arc drawing.
   */
  private float[]flushArcCoordinateMoveTo(int x, int y, int width, int height,
      int startAngle, int arcAngle)
  {
    // Find Ellipse Quad Bezier points
    // NOTE: starting angle is reversed
    float[] coords = queryArcCoordinate(x,y,width,height,startAngle,arcAngle);
    performTransformation(coords);
    // moveTo starts a new subpath, so the arc stands alone.
    mGen.moveTo(coords,0);

    for (int i = 2; i < coords.length; i += (2 + 2))
       mGen.quadTo(coords,i);
    return coords;
  }
  /**
   * Flush the round rect coordinates using MoveTo( ) primitive
   * @param x     x-coordinate of the upper left corner of the oval to be stroked.
   * @param y     y-coordinate of the upper left corner of the oval to be stroked.
   * @param width            Bounding rectangle width of the oval.
   * @param height           Bounding rectangle height of the oval.
   * @param arcWidth         Horizontal diameter of the arc at the four corners, effectively arc width*2.
   * @param arcHeight        Vertical diameter of the arc at the four corners, effectively arc height*2.
   */
  private void flushRoundRectCoordinate(int x, int y, int width, int height,
                                        int arcWidth, int arcHeight)
  {
    // Corner boxes are twice arcWidth by twice arcHeight. For x=0, width=100 and arcWidth=10, the
    // boxes are 20 wide and the right corners start at x=80.
    int w  = width;
    int h  = height;
    int aw = arcWidth;
    int ah = arcHeight;
    float[] xy0 = new float[] {0,0};
    
    // Left Top Arc
    float[] coords = flushArcCoordinateMoveTo(x, y, aw * 2, ah * 2, 90, 90);
    // The first point is saved after it has been transformed, so the closing lineTo sends it as
    // is, without transforming it again.
    xy0[0] = coords[0];
    xy0[1] = coords[1];

    // Left Bottom Arc
    coords = flushArcCoordinateLineTo(x, y + h - ah * 2, aw * 2, ah * 2, 180, 90);

    // Right Bottom Arc
    coords = flushArcCoordinateLineTo(x + w - aw * 2, y + h - ah * 2, aw * 2, ah * 2, 270, 90);

    // Right Top Arc
    coords = flushArcCoordinateLineTo(x + w - aw * 2, y, aw * 2, ah * 2, 0, 90);

    // close the path.
    mGen.lineTo(xy0,0);
  }
/**
 * Draws the outline of the specified arc. The result should be bounded by 
 * the region specified by the rectangle [x, y, width, height] starting at 
 * angle start and rotating arcAngle degrees. A positive arcAngle indicates 
 * counterclockwise rotation while a negative value indicates clootckwise 
 * rotation. The center of the arc is the center of the rectangle whose origin 
 * is (x, y) and whose size is specified by the width and height arguments.
 *  
 * @param x : x-cord of target-area to draw to.
 * @param y : y-cord of target-area to draw to.
 * @param width : width of target-area to draw to.
 * @param height : height of target-area to draw to.
 * @param startAngle : of the rotation of the arc (degrees)
 * @param arcAngle : using startAngle of referrence (degrees)
 */
  public void drawArc(int x, int y, int width, int height, 
        int startAngle, int arcAngle)
  {
    flushArcCoordinateMoveTo(x,y,width,height,startAngle,arcAngle);
    mGen.endDrawPath(false);
  }
/**
 * Draws the outline of an oval. The result is a circle or ellipse that fits 
 * within the rectangle specified by the x, y, width, and height arguments.
 *.
 * @param x : x-cord of target-area to draw to.
 * @param y : y-cord of target-area to draw to.
 * @param width : width of target-area to draw to.
 * @param height : height of target-area to draw to.
 */
  public void drawOval(int x, int y, int width, int height)
  {
    flushArcCoordinateMoveTo(x,y,width,height,0,360);
    mGen.endDrawPath(false);
  }
 
/**
 * Draws a set of points. Lines are drawn between each of the points specified
 *  by the arrays and automatically closed.
 *
 * @param xPoints : a set of x values.
 * @param yPoints : a set of y values.
 * @param nPoints : total number of points.
 */
 public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
 {
  float[] xy = array2in1(xPoints, yPoints, nPoints);
  performTransformation(xy);
  drawPath(xy,nPoints,true);
 }

/**
 * Draws a set of points. Lines are drawn between each of the points
 * specified by the arrays but not automatically closed.
 *
 * @param xPoints : a set of x values.
 * @param yPoints : a set of y values.
 * @param nPoints : total number of points.
 */
 public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
 {
  float[] xy = array2in1(xPoints, yPoints, nPoints);
  performTransformation(xy);
  drawPath(xy,nPoints,false);
 }
/** 
 * Draws a Rectangle specifed by the imput parameters.
 *
 * @param x : x of upper left corner registration point.
 * @param y : y of upper left corner registration point.
 * @param width : width of the rectangle.
 * @param height : height of the rectangle.
 */
 public void drawRect(int x, int y, int width, int height)
 {
  // The four corners take 8 floats. endDrawPath(true) draws the fourth edge.
  float[] p = XDOGraphics2DHelper.createRect(null,x,y,width,height);
  performTransformation(p);
  mGen.moveTo(p,0);
  mGen.lineTo(p,2);
  mGen.lineTo(p,4);
  mGen.lineTo(p,6);
  mGen.endDrawPath(true);
 }

/**
 * Used to draw rectangle with rounded corners.
 *
 * @param x     x-coordinate of the upper left corner of the oval to be stroked.
 * @param y     y-coordinate of the upper left corner of the oval to be stroked.
 * @param width            Bounding rectangle width of the oval.
 * @param height           Bounding rectangle height of the oval.
 * @param arcWidth         Horizontal diameter of the arc at the four corners, effectively arc width*2.
 * @param arcHeight        Vertical diameter of the arc at the four corners, effectively arc height*2.
 */
 public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
 {
   flushRoundRectCoordinate(x,y,width,height,arcWidth,arcHeight);
   // The path already returns to its start point, so no automatic closure is needed.
   mGen.endDrawPath(false);  // no automatic closure.
 }

/**
 * Internally used to draw close or open paths
 * @param xy: a float array the holds X0,Y0,X1,Y1,...Xn,Yn points.
 * @param numPoints: number of points in the float array.
 * @param closePath: if true, add a line connecting from the last points to the first point.
 */
 private void drawPath(float[] xy, int numPoints, boolean closePath)
 {
   // With no points nothing is sent, which avoids a moveTo with no coordinates.
   if(numPoints <= 0 )
    return;
   
   mGen.moveTo(xy, 0);
   // xy must hold at least numPoints*2 floats.
   for(int i=2; i<numPoints*2; i+=2)
     mGen.lineTo(xy,i);
   mGen.endDrawPath(closePath);
 }
/**
 * Render a Shape's outline.
 *
 * @param s   The Shape to be drawn.
 */
 public void draw(Shape s)
 {
  s  = mMatrix.createTransformedShape(s);
  s  = AffineTransform.getTranslateInstance(mCurRenderRegion.getX(), mCurRenderRegion.getY()).createTransformedShape(s);
  PathIterator p =s.getPathIterator(new AffineTransform());
  processDrawShape(p);
 }

private void processDrawShape(PathIterator p)
{
  // Six floats hold the largest segment, a cubic.
  float coords[] = new float[6];
  while(!p.isDone()) 
  {
    switch(p.currentSegment(coords))
    {
      case PathIterator.SEG_MOVETO  : 
        mGen.moveTo(coords,0); 
        break;
      case PathIterator.SEG_LINETO  : 
        mGen.lineTo(coords,0); 
        break;
      case PathIterator.SEG_QUADTO  :
        mGen.quadTo(coords,0);
        break;
      case PathIterator.SEG_CUBICTO : 
        mGen.cubicTo(coords,0); 
        break;
      case PathIterator.SEG_CLOSE   : 
        // A close ends the current subpath. The final endDrawPath(false) finishes any open tail
        // left after it.
        mGen.endDrawPath(true); 
        break;
    }
    p.next();
  }
  mGen.endDrawPath(false);
}

/**     
 * Fill the select region.
 *
 * @param s   Shape object which completely encloses the region to be filled.
 */
 public void fill(Shape s)
 {
  s  = mMatrix.createTransformedShape(s);
  s  = AffineTransform.getTranslateInstance(mCurRenderRegion.getX(), mCurRenderRegion.getY()).createTransformedShape(s);
  // A TexturePaint set as the current paint sends this fill down the image path.
  if(mTexturePaint != null)
    processTexturePaintShape(s);
  else
  {
    PathIterator p =s.getPathIterator(new AffineTransform());
    processFillShape(p);
  }
 }

  private void processTexturePaintShape(Shape s)
  {
    // A texture fill is an image of tiles covering the shape's bounding box, drawn through an
    // alpha mask of the shape.
    Rectangle2D aabb = s.getBounds2D();

    float minX = (float)aabb.getMinX();
    float minY = (float)aabb.getMinY();
    float totW = (float)aabb.getWidth();
    float totH = (float)aabb.getHeight();

    // Sizes are rounded up so that partial pixels are covered: a width of 10.2 gives 11.
    int w = (int)Math.ceil(totW);
    int h = (int)Math.ceil(totH);
    // The shape is moved to the origin so that the mask lines up with pixel (0,0) of the tile
    // image.
    Shape t = AffineTransform.getTranslateInstance(-minX, -minY).createTransformedShape(s);
    byte[] alphaMap = createAlphaImage(aabb, t);
    BufferedImage bimg = createBigTile(aabb, mTexturePaint.getImage());
    oracle.xdo.generator.Image xdoImgBigTile  = mImgCache.queryXDOImage(bimg,mGen);

    // Offset the fill by half the stroke width so that the fill area
    // has the same offset and geometry as the stroke area.
    BasicStroke bs = (BasicStroke)getStroke();
    // For a line width of 2, the image is shifted 1 unit left and 1 unit up.
    float f = 0.5f*bs.getLineWidth();

    double[] flatmatrix = new double[6];
    AffineTransform at = AffineTransform.getTranslateInstance(
      minX - f,
      minY - f);
    at.getMatrix(flatmatrix);
    
    // The mask is set before drawing and cleared right after, so later drawing is not masked.
    mGen.setAlpha(alphaMap,w,h);
    mGen.startTransform(flatmatrix);
    mGen.drawImage(xdoImgBigTile);
    mGen.endTransform();
    mGen.setAlpha(null,0,0);
  }
  private BufferedImage createBigTile(Rectangle2D aabb, BufferedImage texture)
  {
    float texW      = texture.getWidth();
    float texH      = texture.getHeight();
    int w           = (int)Math.ceil(aabb.getWidth());
    int h           = (int)Math.ceil(aabb.getHeight());

    // The tile image has the same rounded-up size as the mask, so the two match pixel for pixel.
    BufferedImage imgBigTile = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    Graphics2D    g2dBigTile = (Graphics2D)imgBigTile.getGraphics();

    // fill the image by drawing with texture tilings.
    for(float y=0; y<h; y+=texH)
      for(float x=0; x<w; x+=texW)
        g2dBigTile.drawImage(texture,(int)x,(int)y,null);
    
    return imgBigTile;
  }   
  private byte[] createAlphaImage(Rectangle2D aabb, Shape s)
  {    
    int w = (int)Math.ceil(aabb.getWidth());
    int h = (int)Math.ceil(aabb.getHeight());
    byte[] outData = new byte[w*h];

    // A new gray image starts all zero. Pixels inside the shape become 0xFF, giving a mask with
    // one byte per pixel, row by row, w*h long.
    BufferedImage bimg = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D  g = (Graphics2D)bimg.getGraphics();
    g.setPaint(new Color(0xFFFFFF)); // fill the shape with WHITE Alpha
    g.fill(s);
    // For TYPE_BYTE_GRAY each element is one byte, which fits outData exactly.
    bimg.getData().getDataElements(0,0,w,h, outData);
    return outData;
  }   
/**     
 * Fill the select region.
 *
 * @param p   PathIterator object which completely encloses the region to be filled.
 */
private void processFillShape(PathIterator p)
{
  float coords[] = new float[6];
  int windingRule = p.getWindingRule();
  
  // Generator winding codes: 1 for non-zero, 0 for anything else, which is even-odd.
  switch(windingRule)
  {
    case PathIterator.WIND_NON_ZERO:
      windingRule = 1;
      break;
    default:
      windingRule = 0;
      break;
  }
  
  while(!p.isDone()) 
  {
    // SEG_CLOSE segments are not forwarded. The whole path is handed over as one fill by
    // endFillPath.
    switch(p.currentSegment(coords))
    {
      case PathIterator.SEG_MOVETO  : 
        mGen.moveTo(coords,0); 
        break;
      case PathIterator.SEG_LINETO  : 
        mGen.lineTo(coords,0); 
        break;
      case PathIterator.SEG_QUADTO  :
        mGen.quadTo(coords,0);
        break;
      case PathIterator.SEG_CUBICTO : 
        mGen.cubicTo(coords,0); 
        break;
    }
    p.next();
  }
  mGen.endFillPath(windingRule);
}
/**      
 * Fills an arc.
 *
 * @param x : x-cord of target-area to draw to.
 * @param y : y-cord of target-area to draw to.
 * @param width : width of target-area to draw to.
 * @param height : height of target-area to draw to.
 * @param startAngle : of the rotation of the arc (degrees)
 * @param arcAngle : using startAngle of referrence (degrees)
 */
 public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
 {
    // Integer division: a width of 5 puts the centre 2 units in. The pie goes from the centre to
    // the arc start, along the curves, and back to the centre.
    float[] center = new float[] {x+width/2,y+height/2};
    float[] coords = queryArcCoordinate(x,y,width,height,startAngle,arcAngle);
    performTransformation(center);
    performTransformation(coords);
    mGen.moveTo(center,0);
    mGen.lineTo(coords,0);

    for (int i = 2; i < coords.length; i += (2 + 2))
       mGen.quadTo(coords,i);
    mGen.lineTo(center,0);
    // 0 selects even-odd, per the mapping in processFillShape.
    mGen.endFillPath(0);
            
 }

/**
 * fills a circle.
 *
 * @param x : x-cord of target-area to draw to.
 * @param y : y-cord of target-area to draw to.
 * @param width : width of target-area to draw to.
 * @param height : height of target-area to draw to.
 */
 public void fillOval(int x, int y, int width, int height)
 {
    float[] coords = queryArcCoordinate(x,y,width,height,0,360);
    performTransformation(coords);
    mGen.moveTo(coords,0);

    for (int i = 2; i < coords.length; i += (2 + 2))
       mGen.quadTo(coords,i);
    // The path is closed explicitly by returning to the first arc point.
    mGen.lineTo(coords,0);
    mGen.endFillPath(0);
 }
/**
 * Fills a set of points. Lines are drawn between each of the points 
 * specified by the arrays and automatically closed.
 *
 * @param xy : a set of x and y values.
 * @param numPoints : total number of points.
 * @param windRule : winding rule passed to the generator.
 */
private void fillPath(float[] xy, int numPoints, int windRule)
{
  if(numPoints <= 0 )
    return;

  mGen.moveTo(xy, 0);
  for(int i=2; i<numPoints*2; i+=2)
    mGen.lineTo(xy,i);
  mGen.endFillPath(windRule);
}
/**
 * Fills a set of points. Lines are drawn between each of the points
 * specified by the arrays and automatically closed.
 *
 * @param xPoints : a set of x values.
 * @param yPoints : a set of y values.
 * @param nPoints : total number of points.
 */
public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
{
  float[] xy = array2in1(xPoints, yPoints, nPoints);
  performTransformation(xy);
  // 1 selects non-zero winding.
  fillPath(xy,nPoints,1);
}
/**
 * Fills the specified rectangle. The left and right edges of the rectangle 
 * are at x and x + width - 1. The top and bottom edges are at y and y + height - 1.
 * 
 * @param x : x of upper left corner registration point.
 * @param y : y of upper left corner registration point.
 * @param width : width of the rectangle.
 * @param height : height of the rectangle.
 */
public void fillRect(int x, int y, int width, int height)
{
  float[] p = XDOGraphics2DHelper.createRect(null, x, y, width, height);
  performTransformation(p);
  mGen.moveTo(p,0);
  mGen.lineTo(p,2);
  mGen.lineTo(p,4);
  mGen.lineTo(p,6);
  // 0 selects even-odd.
  mGen.endFillPath(0);
}

/**
      
 * Fills the specified rectangle. The left and right edges of the rectangle 
 * are at x and x + width - 1. The top and bottom edges are at y and y + height - 1.
 * 
 * @param x : x of upper left corner registration point.
 * @param y : y of upper left corner registration point.
 * @param width : width of the rounded rectangle with arcs.
 * @param height : height of the rounded rectangle with arcs.
 */
 public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
 {
  flushRoundRectCoordinate(x,y,width,height,arcWidth,arcHeight);
  // 1 selects non-zero winding.
  mGen.endFillPath(1);
 }
 /**
  * Render the text in the given attributed character iterator.
  * 
  * @param iterator : iterator the iterator whose text is to be drawn
  * @param x : the x position to begin drawing the text
  * @param y : the y position to begin drawing the text
  */
 public void drawString(AttributedCharacterIterator iterator, float x, float y)
 {
   Font   oFont  = this.getFont();
   Color  oColor = this.getColor();
   
   // Deriving with an identity transform gives a separate Font to track runs without touching the
   // current one.
   Font  cur_Font = oFont.deriveFont(new AffineTransform());
   // The run color starts as the current color. Attributes missing from the map count as equal to
   // the current run.
   Color cur_Color= oColor;
   StringBuffer cur_TextBuffer = new StringBuffer();
   for(char c = iterator.first();c != AttributedCharacterIterator.DONE; c= iterator.next())
   {
    Map maps    = iterator.getAttributes();
    Paint          attrForeGround  = (Paint)maps.get(TextAttribute.FOREGROUND);
    GraphicAttribute  attrCharReplacement = (GraphicAttribute)maps.get(TextAttribute.CHAR_REPLACEMENT);
    Font             attrFont         = (Font)maps.get(TextAttribute.FONT);
    Float            attrSize         = (Float)maps.get(TextAttribute.SIZE);
    boolean          eqForeGround = (attrForeGround  == null) ? true : cur_Color.equals(attrForeGround);
    boolean          eqFont       = (attrFont        == null) ? true : cur_Font.equals(attrFont);
    boolean          eqSize       = (attrSize        == null) ? true : (cur_Font.getSize2D() == attrSize.floatValue());
    boolean          isAllEqual   = (eqFont && eqSize && eqForeGround);
    // A run longer than 100000 characters forces a flush even when the attributes do not change.
    boolean          isTextOverFlow = (cur_TextBuffer.length() > 100000);
    boolean          isCharReplacement = (attrCharReplacement != null);
    
    // process previous text when incoming font is overflow
    // process previous text when incoming font is different
    // process previous text when incoming char is an image
    boolean bRenderPrev = (!isAllEqual || isCharReplacement || isTextOverFlow);
    if(bRenderPrev )
    {
      // draw previous buffer with its own attributes, then take the incoming ones
      if(cur_TextBuffer.length() != 0)
      {
        this.drawString(cur_TextBuffer.toString(), x, y);
        // Advance is measured with mGraphics2D's font, which setFont keeps in step with the
        // generator font.
        x += mGraphics2D.getFontMetrics().stringWidth(cur_TextBuffer.toString());
        cur_TextBuffer.delete(0,cur_TextBuffer.length());
      }
      if(!eqForeGround)
      {
        cur_Color = (Color)attrForeGround;
        this.setColor(cur_Color);
      }
      if(!eqSize)
      {
        cur_Font = cur_Font.deriveFont(attrSize.floatValue());
        this.setFont(cur_Font);
      }
      if(!eqFont)
      {
        cur_Font = attrFont;
        this.setFont(attrFont);
      }
      // A replacement graphic is drawn at the pen position and advances it by its own width.
      if(attrCharReplacement!=null)
      {
        attrCharReplacement.draw(this,x,y);
        x += attrCharReplacement.getBounds().getWidth();
      }
        
      bRenderPrev = false;
    }
    // The character covered by a replacement graphic is never added to the text.
    boolean bAccChar = (attrCharReplacement == null);
    if(bAccChar)
    {
      // accumulate the current character
      cur_TextBuffer.append(c);
    }
   }// for
   
   // render left over character buffer
   if(cur_TextBuffer.length() != 0) 
   {
      this.drawString(cur_TextBuffer.toString(), x, y);
   }
   
   // restore the original graphics status prior entering.
   this.setFont(oFont);
   this.setColor(oColor);
 }
 /**
  * Render the text in the given attributed character iterator.
  * 
  * @param iterator : iterator the iterator whose text is to be drawn
  * @param x : the x position to begin drawing the text
  * @param y : the y position to begin drawing the text
  */
 public void drawString(AttributedCharacterIterator iterator, int x, int y)
 {
  this.drawString(iterator, (float)x, (float)y);
 }
 /**
  * Register a font to the generator with the given name and file path of a TTF font.
  * This API differs from the standard Java2D API.
  * 
  * @param fontname : the fontname to be associated with the font.
  * @param fontFilePath : the file path of a TTF file
  */
 public void registerFont(String fontname, String fontFilePath)
 {
  Logger.log("registering font: "+fontname+" at "+fontFilePath, 1);
  mGen.registerTrueTypeFont(fontname, 0, fontFilePath, 0);
 }
 
 /**.
  * Draw a string of text. Implements drawString as defined by the 
  * Java 2D API.  The x and Y represent the lower left of the string.
  *
  * @param s   The string to be drawn.
  * @param x   The x coordinate to start drawing at.
  * @param y   The y coordinate to start drawing at.
  */    
 public void drawString(String s, float x, float y)
 {
   double flatmatrix[] = new double[6];
   // This builds mMatrix times the translation, so the text origin (x,y), offset by the render
   // region, is mapped through the user transform.
   AffineTransform at = AffineTransform.getTranslateInstance(x + mCurRenderRegion.getX(), y + mCurRenderRegion.getY());
   at.preConcatenate(mMatrix);
   at.getMatrix(flatmatrix);
   mGen.startTransform(flatmatrix);
   mGen.drawText(s);
   mGen.endTransform();
 }
 
/**
 * Draw a string of text with the current Font at the desired location.
 * 
 * @param s The string to be drawn.
 * @param x The x coordinate to begin painting the text.
 * @param y The y coordinate to begin painting the text.
 */
 public void drawString(String s, int x, int y)
 {
  this.drawString(s, (float)x, (float)y);
 }
 
 /**
 * Set the clip bound.
 *
 * @param   x : left coordinate of the clip bound.
 * @param   y : top coordinate ot the clip bound.
 * @param   width : width of the clip bound.
 * @param   height : height of the clip bound.
 */
 public void setClip(int x, int y, int width, int height)
 {
   // This goes through setClip(Shape), so unlike clipRect it gets the matrix, the region offset
   // and a state push.
   this.setClip(new Rectangle(x,y,width,height));
 }
 /**
  * Return a bounding rectangle of the current clip.
  * 
  * @return A bounding rectangle of the current clip.
  */
  public Rectangle getClipBounds()
    {
    // Bounds of all appended clip paths, or null when there is no clip.
    return (mClip == null) ? null : mClip.getBounds();
    }

  /**
   * 
   * Return a bounding rectangle of the current clip.
   * 
   * @return A bounding rectangle of the current clip.
   * @param r Rectangle for return.
   */
   public Rectangle getClipBounds(Rectangle r)
     {
     // If a clip exists it is copied into r. Otherwise r is returned unchanged, and a null r
     // throws.
     Rectangle clipRect = getClipBounds();
     if(clipRect != null)
       {
       r.x = clipRect.x;
       r.y = clipRect.y;
       r.width = clipRect.width;
       r.height = clipRect.height;
       }
     else if(r == null)
       {
       throw new NullPointerException("null rectangle parameter");
       }
     return r;
     }

  /**
 * Return the current font .
 *
 * @return The current font .
 */
 public Font getFont()
 {
  return mGraphics2D.getFont();
 }

/**
 * Set the current font .
 *
 * @param awtFont The font value to be set.
 */
public void setFont(Font awtFont)
 {
  // The generator font is set first. Metrics and getFont are then answered by mGraphics2D.
  oracle.xdo.common.font.Font f = XDOGraphics2DHelper.convertToXdoFont(mGen, awtFont);
  mGen.setFont(f);
  mGraphics2D.setFont(awtFont);
 }
/**
 * Gets the font metrics for the given font.
 *
 * @param f Font in which to get the metrics of.
 * @return The FontMetrics of the given font.
 */
 public FontMetrics getFontMetrics(Font f)
 {
  return mGraphics2D.getFontMetrics(f);
 }

/**
 * Returns the FontRenderContext for the given Graphics2D context.
 *
 * @return The FontRenderContext for the given Graphics2D context.
 */
 public FontRenderContext getFontRenderContext()
 {
  return mGraphics2D.getFontRenderContext();
 }

/**
 * Return the current stroke.
 *
 * @return The current stroke.
 */
 public Stroke  getStroke()
 {
  return mGraphics2D.getStroke();
 }
 /**
  * A internal helper - apply the BasicStroke to the generator.
  * @param bs the stroke attributed
  */
 private void applyStroke(BasicStroke bs)
 {
   // The miter limit is scaled before it is sent: a miter limit of 10 is sent as 2.2.
   final float LINEWIDTH_SCALE = 0.22f;
   float[] dashArray = bs.getDashArray();
   float dashPhase = bs.getDashPhase();
   float lw        = bs.getLineWidth();
   int lj          = bs.getLineJoin();
   int lc          = bs.getEndCap();
   float ml        = LINEWIDTH_SCALE*bs.getMiterLimit();

   
   /// param start ///   
   // check if need be supported
   switch(lc)
   {
     case BasicStroke.CAP_BUTT   : lc = 0; break;
     case BasicStroke.CAP_ROUND  : lc = 1; break;
     case BasicStroke.CAP_SQUARE : lc = 2; break;
     default: Logger.log("XDOGraphics2D.applyStroke: stroke end cap not supported. Type #"+lc, 6);
   }

   switch(lj)
   {
     case BasicStroke.JOIN_MITER : lj = 0; break;
     case BasicStroke.JOIN_ROUND : lj = 1; break;
     case BasicStroke.JOIN_BEVEL : lj = 2; break;
     default: Logger.log("XDOGraphics2D.applyStroke: line join not supported. Type #"+lj, 6);
   }

   mGen.setLineWidth(lw);
   mGen.setLineJoin(lj);
   mGen.setMiterLimit(ml);
   mGen.setLineCap(lc);
   mGen.setDashPattern(dashArray,dashPhase);
 }
  /**
   * Set the stroke value.
   *
   * @param s The geometry value to set.
   */
  public void setStroke(Stroke s)
  {
    // A null stroke falls back to the same default the constructor uses.
    if(s == null)
      s = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f);

    // A stroke that is not a BasicStroke throws ClassCastException before any state is stored.
    this.applyStroke((BasicStroke)s);
    mGraphics2D.setStroke(s);
  }

/** 
 * Set the XOR Mode for the current graphics.
 * @param c1: the color to be XOR In Painting mode.
 */
 public void setXORMode(Color c1)
 {
  Logger.log("XDOGraphics2D.setXORMode not supported.", 6);
  // XOR mode is only recorded in the off-screen context.
  mGraphics2D.setXORMode(c1);
 }
/** 
 * Set the current paint value of this context class.
 * 
 * @param paint : The paint value to set.
 */
public void setPaint(Paint paint)
  {
  // A null paint is ignored and the previous paint stays in effect.
  if(paint == null)
    {
    return;
    }

  // A Color also goes to the generator through setColor. Other paints are only recorded in
  // mGraphics2D.
  if(paint instanceof Color)
    setColor((Color)paint);

  setTexturePaint((paint instanceof TexturePaint) ? (TexturePaint)paint : null);
  
  mGraphics2D.setPaint(paint);
  }
  private void setTexturePaint(TexturePaint paint)
  {
    mTexturePaint = paint;
  }
  /**
 * Set the current paint mode of tis graphics context.
 */
 public void setPaintMode()
 {
  Logger.log("XDOGraphics2D.setPaintMode not supported.", 6);
  mGraphics2D.setPaintMode();
 }
  /**
 * Set the paint color of this graphics context.
 * 
 * @param c : the color to be set.
 */
  public void setColor(Color c)
  {
  // The generator gets alpha and RGB separately. drawImage later restores the alpha from this
  // color.
  mGen.setAlpha(c.getAlpha());
  mGen.setColor(c.getRed(), c.getGreen(), c.getBlue());
  mGraphics2D.setColor(c);
  mTexturePaint = null; // a colour replaces a texture paint, as in Graphics2D.
  }
 
/**
 *  
 * @return Current paint color.
 */
  public Color getColor()
  {
  return mGraphics2D.getColor();
  }

/**
 *
 * @return  Current paint value.
 */
 public Paint getPaint()
 {
  return mGraphics2D.getPaint();
 }
 

/**
 * Get the background color of the specified component.
 * 
 * @return A color objects of th background.
 */
 public Color getBackground()
 {
  return mGraphics2D.getBackground();
 }
 /**
  * Set the background color of this context object.
  * 
  * @param color : the background color to be set.
  */
  public void setBackground(Color color)
  {
  mGraphics2D.setBackground(color);
  }

/**
 * Get the current composite.
 * 
 * @return Returns the current composite.
 */
  public Composite getComposite()
  {
  return mGraphics2D.getComposite();
  }

/**
 * Set the current composite.
 * 
 * @param comp : the composite value to be set.
 */
  public void setComposite(Composite comp)
  {
    // Only AlphaComposite changes the image alpha. Any other composite keeps the previous value.
    if(comp instanceof AlphaComposite)
    {
      AlphaComposite c = (AlphaComposite)comp;
      mImageAlpha  = (float)c.getAlpha();
    }
    mGraphics2D.setComposite(comp);
  }

/**
 * Add or replace the value of the specified hint key.
 * 
 * @param hintKey : hint key.
 * @param hintValue : hint value.
 */
 public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue)
  {
  // A null key or value is ignored rather than passed on.
  if(hintValue == null)
    return;
  if(hintKey == null)
    return;
  mGraphics2D.setRenderingHint(hintKey,hintValue);
  }

/**
 * Sets the values of an arbitrary number of preferences for the two-dimensional
 *  graphics rendering algorithms.
 *
 * @param hints  A set of rendering hints as a java.awt.RenderingHints object.
 */
 public void setRenderingHints(Map hints)
  {
  if(hints == null)
    {
    Logger.log("XDOGraphics2D.setRenderingHints((Map) null) detected.",1);
    return;
    }
  mGraphics2D.setRenderingHints(hints);
  }

/**
 * Gets the preferences for the rendering algorithms.
 * 
 * @param hintKey : key of the hint to be returned
 * @return The key hint value.
 */
public Object getRenderingHint(RenderingHints.Key hintKey)
  {
  return mGraphics2D.getRenderingHint(hintKey);
  }

/**
 * Gets the preferences for the rendering algorithms.
 * 
 * @return A reference to an instance of RenderingHints listing, that holds the 
 * rendering hints for the current graphics context.
 */
  public RenderingHints getRenderingHints()
  {
  return mGraphics2D.getRenderingHints();
  }

/**
 * Updates the rendering preferences setting by modifying the current set with 
 * the key/value pairs found in the argument. All other preferences are left 
 * untouched.
 * 
 * @param hints : the hints to be added.
 */
  public void addRenderingHints(Map hints)
  {
  mGraphics2D.addRenderingHints(hints);
  }
/**
 * Sets the transformation in a user space to the specified 
 * AffineTransform instance.
 * 
 * @param Tx : the transformation to be performed.
 */
 public void setTransform(AffineTransform Tx)
    {
    // A null transform resets the matrix in place. Otherwise a copy is kept, so later changes the
    // caller makes do not leak in.
    if(Tx == null)
      mMatrix.setToIdentity();
    else
      mMatrix = (AffineTransform)Tx.clone();
    }

/**
 * Concatenates the specified shearing parameter to the current construct. 
 * That is, they are effectively pre-multiplied to the transformation in the 
 * graphics context instance.
 *  
 * @param shx : shearing along the horizontal axis.
 * @param shy : shearing along the vertical axis.
 */
 public void shear(double shx, double shy)
 {
  // shear, translate, rotate and scale post-multiply, so they act on coordinates before the
  // existing transform.
  mMatrix.shear(shx, shy);
 }
/**
 * Concatenates the specified AffineTransform instance to the current 
 * transforms in this graphics context.
 *
 * @param Tx : the transformation to be concatenated.
 */
 public void transform(AffineTransform Tx)
    {
    mMatrix.concatenate((AffineTransform)Tx.clone());
    }

/**
 * Concatenates a translation to the transformation. That is, the context of
 * the graphics context is translated by the specified x and y distances.
 *  
 * @param tx : horizontal component of the translation.
 * @param ty : vertical component of the translation.
 */
 public void translate(double tx, double ty)
    {
    mMatrix.concatenate(AffineTransform.getTranslateInstance(tx, ty));
    }

/**
 * Concatenates a translation to the transformation. That is, the context of 
 * the graphics context is translated by the specified x and y distances.
 *
 * @param x : distance to translate along the x-axis
 * @param y : distance to translate along the y-axis
 */ 
 public void translate(int x, int y)
 {
  translate((double)x, (double)y);
 }

/**
 * Concatenates a rotation to the transformation. That is, the graphics context
 *  is rotated by the specified angle (in radians) about the origin of the 
 * graphics context.
 * 
 * @param theta :  angle of rotation in radians.
 */
  public void rotate(double theta)
    {
    mMatrix.concatenate(AffineTransform.getRotateInstance(theta));
    }

/**
 * Concatenates a rotation to the transformation. That is, the graphics context
 *  is rotated by the specified angle (in radians) about a specific point, 
 * called the anchor point.
 * 
 * @param theta :  angle of rotation in radians.
 * @param x  The x component of the anchor point
 * @param y : the y component of the anchor point
 */
  public void rotate(double theta, double x, double y)
    {
    mMatrix.concatenate(AffineTransform.getRotateInstance(theta, x, y));
    }

/** 
 * Concatenates a scale to the transformation. That is, the graphics context 
 * is scaled in every direction by the specified scale factor.
 *
 * @param sx : scale factor to be applied along x-axis.
 * @param sy : scale factor to be applied along y-axis.
 */
 public void scale(double sx, double sy)
    {
    mMatrix.concatenate(AffineTransform.getScaleInstance(sx, sy));
    }

/**
 *  Get the current transform values.
 * 
 * @return An AffineTransform object with values set.
 */
  public AffineTransform getTransform()
    {
    // A copy is returned so that callers cannot change the live matrix.
    return (mMatrix==null) ? null : (AffineTransform)mMatrix.clone();
    }
  /**
   * helper to perform the transformation for all geometric calls.
   */
  private void performTransformation(float[] p)
  {
    // Points are x,y pairs changed in place. With an odd length the trailing float is left
    // untouched.
    int numPoints = p.length >> 1;
    double rX = mCurRenderRegion.getX();
    double rY = mCurRenderRegion.getY();

    // Because preConcatenate puts mMatrix after the translation, points get the render region
    // offset first and the user matrix second. So the offset is scaled too: with region (100,50)
    // and scale 2, the point (10,5) becomes (220,110). draw, fill and clip do it the other way
    // round, adding the offset after the matrix.
    AffineTransform at = AffineTransform.getTranslateInstance(rX,rY);
    at.preConcatenate(mMatrix);
    at.transform(p,0,p,0,numPoints);
  }
  
}
