/*
 * Renders PDF pages to raster images, either shown in a Swing window or written out through
 * ImageIO. setConfig copies the settings into mProps and derives page ranges, a target page size,
 * DPI and scale from them; the PDF itself is opened lazily by getPDFFile with mProps' properties,
 * so settings such as passwords must be in place before the first conversion call. Each public
 * convert method picks the pages and hands a zero-based index to convertPage. convertPage resolves
 * rotation and page boxes, sizes a canvas, sets up the transform, replays the content stream and
 * form annotations through OperatorHandler, and then passes the result to scaleImage. One
 * FontHandler is created on the first page and reused for every later page, and main maps
 * command-line flags to the same property keys.
 */
package oracle.xdo.pdf2x.pdf2image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JFrame;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.common.options.PageRanges;
import oracle.xdo.pdf2x.common.options.PageSize;
import oracle.xdo.pdf2x.pdf.parser.ContentStreamParser;
import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf2image.fonts.FontHandler;
import oracle.xdo.pdf2x.pdf2image.operators.OperatorHandler;

public class PDF2Image {
  private int mDPI = 300;
  /**
   * Pixels per PDF unit: at the default 300 dpi this is about 4.1667, so a 612-unit wide Letter
   * page becomes 2550 pixels wide; setConfig recomputes it when a resolution is given.
   */
  private double mConvScale = (double)mDPI/(double)72; // PDF units are 72 per inch
  /**
   * Treated as an area factor by scaleImage rather than a linear one, so 0.5 halves the pixel
   * count, not the width.
   */
  private double mScale = 1; // scaling for page size (1 = 100% = original size)
  private PDFFile mPDFFile;
  private String mPathIn; // opened on first use, after setConfig has given the passwords
  private PDF2ImageProps mProps = new PDF2ImageProps();
  /**
   * Created on the first convertPage call and shared by all later pages of the document.
   */
  private FontHandler mFontHandler = null;
  /**
   * Page numbers here are 1-based; null means every page is converted.
   */
  private PageRanges mPageRanges; // list of page ranges to convert
  /**
   * Stays null unless both a width and a height were given and parsed, and is compared directly
   * with pixel sizes in scaleImage.
   */
  private PageSize mUserPageSize; // user designated page size, if any
  /**
   * Maps an upper-case format name to a file extension for convertAndSave; JPG and JPEG share
   * "jpg", TIF and TIFF share "tif".
   */
  private Hashtable mExtensions;
  
  /**
   * Only records the path and the extension table; the PDF is not parsed until getPDFFile is first
   * called.
   */
  public PDF2Image(String pathIn) throws IOException {
    mPathIn = pathIn;
    mExtensions = new Hashtable();
    mExtensions.put("BMP","bmp");
    mExtensions.put("JPG","jpg");
    mExtensions.put("WBMP","wbmp");
    mExtensions.put("JPEG","jpg");
    mExtensions.put("PNG","png");
    mExtensions.put("GIF","gif");
    mExtensions.put("TIF","tif");
    mExtensions.put("TIFF","tif");
  }

  /**
   * Opens once and caches; close() resets the field to null, so the next call opens the file again
   * with the settings current at that time.
   */
  private PDFFile getPDFFile() throws IOException {
    if( mPDFFile == null ) {
      mPDFFile = new PDFFile(mPathIn, mProps.getProperties());
    }
    return mPDFFile;
  }

  /**
   * ImageIO.write needs a BufferedImage, but getScaledInstance returns a plain Image, so such
   * images are redrawn onto a TYPE_INT_RGB canvas of the same size; an unscaled page is already a
   * BufferedImage and is returned as is.
   */
  private BufferedImage toBufferedImage(Image src) {
    if(src instanceof BufferedImage) return (BufferedImage) src;
    BufferedImage img = new BufferedImage(src.getWidth(null),
                                          src.getHeight(null),
                                          BufferedImage.TYPE_INT_RGB);
    Graphics2D g = (Graphics2D) img.getGraphics();
    g.drawImage(src,0,0,null);
    g.dispose();
    return img;
  }
  
  /**
   * Draws the image at the top-left corner with no scaling over a light gray background.
   */
  private class ImageApplet extends javax.swing.JApplet {
    Image mImg = null;
    public void init() {
      this.setBackground(java.awt.Color.LIGHT_GRAY);
    }
    public void setImage(Image img) {
      mImg = img;
    }
    public void paint(Graphics g) {
      g.drawImage(mImg,0,0,null);
    }
  }
  
  /**
   * Blocks the caller by polling every 100 ms until the window closes (DISPOSE_ON_CLOSE hides it),
   * so convertAndDisplay shows pages strictly one after another; an interrupt only resumes the
   * polling.
   */
  private void showImageDialog(Image img, String dialogTitle) {
    JFrame f = new JFrame(dialogTitle);
    ImageApplet applet = new ImageApplet();
    f.getContentPane().add("Center",applet);
    applet.setImage(img);
    f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    f.pack();
    Logger.log("Page dialog: width="+img.getWidth(null) + ",height="+img.getHeight(null),1);
    f.setSize(new Dimension(img.getWidth(null),img.getHeight(null)));
    f.setVisible(true);
    while (f.isVisible()) {
      try {
        Thread.currentThread().sleep(100);
      } catch(InterruptedException ie) {
      }
    }
  }  

  /**
   * Applies the area scale first, then shrinks the result to fit the user page size; with neither
   * set it returns the same image object.
   */
  private Image scaleImage(Image img) {
    double w = img.getWidth(null);
    double h = img.getHeight(null);
    double newW = w;
    double newH = h;
    double hPos = 0 ;
    double vPos = 0 ;

    Image scaledImage;
    if( mScale != 1 ) {
      double sqm = w * h;
      // This works out to w * sqrt(mScale), keeping the aspect ratio: 2550 x 3300 at mScale 0.5
      // gives about 1803 x 2333.
      newW = Math.sqrt( sqm * mScale * w/h ) ;
      newH = newW*h/w;
      scaledImage = img.getScaledInstance((int)newW, (int)newH, Image.SCALE_SMOOTH);
    } else {
      scaledImage = img;
    }

    if( mUserPageSize != null ) {
      double height = mUserPageSize.getHeight();
      double width = mUserPageSize.getWidth();

      double scale = 1;
      double hscale = 1;
      double vscale = 1;

      // Each ratio is only lowered below 1 when the image is too big, so images are shrunk to fit
      // but never enlarged.
      if( newW > width )  hscale = width/newW;
      if( newH > height ) vscale = height/newH;

      // The smaller ratio wins so both sides fit with the aspect ratio kept: 2550 x 3300 into 1000
      // x 1000 gives hscale 0.392 and vscale 0.303, so about 772 x 1000.
      if( hscale > vscale ) {
        scale = vscale;
      } else {
        scale = hscale ;
      }
      
      int dispW = new java.lang.Double(newW * scale).intValue() ;
      int dispH = new java.lang.Double(newH * scale).intValue() ;

      hPos = (width-dispW) / 2 ;
      vPos = (height-dispH) / 2 ;

      scaledImage = scaledImage.getScaledInstance(dispW, dispH, Image.SCALE_SMOOTH);
    }
    return scaledImage;
  }
  
  private void saveImage(Image img,
                         String format,
                         OutputStream os
                         )  throws IOException {

      // A null or empty format falls back to JPEG; the stream is not closed here, the caller owns
      // it.
      if( format == null || format.length() == 0 ) {
         format = "jpg" ;
      }
      // ImageIO.write returns false when no writer exists for the format name, which is turned
      // into an exception instead of silently writing nothing.
      if( ! ImageIO.write(toBufferedImage(img),format,os)) {
        throw new IOException("Image format unsupported: "+format);
      }
   }

  // if no page range is defined, it always returns 1
  private int getFirstPageInRange() {
    int firstPage = 1;

    if( mPageRanges != null ) {
      // Uses the start of the first range as PageRanges reports it.
      firstPage = mPageRanges.getMembers()[0][0];
    }
    return firstPage;
  }
  
  public void convertAndDisplay() throws IOException {
    int numPages = getPDFFile().getNumberOfPages();
    // i is the zero-based index used by convertPage, while the ranges are 1-based, hence i+1 in
    // the check.
    for( int i = 0 ; i < numPages ; i++ ) {

       if( mPageRanges == null
           || mPageRanges.contains(i+1) ) {
         Logger.log("Converting Page:"+(i+1),1);
         Image page = convertPage(i);
         showImageDialog(page,"Page:"+(i+1));
       }
    }      
  }

  /**
   * pageNum is 1-based, and 0 means the first page of the range (page 1 without ranges); a page
   * outside the document or the ranges is logged and skipped without an exception.
   */
  public void convertAndDisplayPage( int pageNum ) throws IOException {

    int numPages = getPDFFile().getNumberOfPages();

    if( pageNum == 0 ) {
      pageNum = getFirstPageInRange();
    }

    if( pageNum <= 0
        || pageNum > numPages ) {
      Logger.log("Requested page number "+pageNum+" does not exist.",5);
      return;
    }

    if( mPageRanges != null
        && !mPageRanges.contains(pageNum) ) {
      Logger.log("Requested page number "+pageNum+" is out of range.",5);
      return;
    }

    // The logged number is the zero-based index, one less than the page number the caller asked
    // for.
    Logger.log("Converting Page:"+(pageNum-1),1);
    Image page = convertPage(pageNum-1);
    showImageDialog(page,"Page:"+pageNum);
  }

  public Vector convertAndSave(String format, String directory, String prefix) throws IOException {
    Vector fileList = new Vector();

    // Without a prefix no file names can be built, so nothing is converted and an empty list is
    // returned.
    if (prefix == null || prefix.length() == 0) {
      Logger.log("Prefix cannot be null or empty",5);
      return fileList;
    }

    int numPages = getPDFFile().getNumberOfPages();
    for( int i = 0 ; i < numPages ; i++ ) {
       if( mPageRanges == null
           || mPageRanges.contains(i+1) ) {
         Logger.log("Converting Page:"+(i+1),1);
         Image page = convertPage(i);
         
         // fix directory
         directory = directory.replace(File.separatorChar, '/');
         if(directory.charAt(directory.length()-1) != '/') {
           directory =  directory + "/";
         }
         
         String extension;
         // An unknown format still gets a file with extension "x", but saveImage then throws if
         // ImageIO has no writer for it: for prefix "report", page 3 and "png" the file is
         // report_3.png.
         if ((extension=(String)mExtensions.get(format.toUpperCase())) == null) {
           extension = "x";
         }
         File imgFile= new File(directory+prefix+"_"+(i+1)+"."+extension);
         Logger.log("Saving image to file :"+imgFile.getCanonicalPath(),1);
         OutputStream fos = new java.io.FileOutputStream(imgFile);
         // The stream is closed even when saving fails; the exception ends the loop, leaving files
         // for earlier pages in place.
         try {
          saveImage(page,format,fos);

         fos.flush();
         } finally {
         fos.close();
         }
         // The list holds canonical paths in page order.
         fileList.add(imgFile.getCanonicalPath());
       }
    }
    return fileList;
  }

  public void convertAndSavePage( int pageNum, String format, String pathOut ) throws IOException {
    File imgFile= new File(pathOut);
    convertAndSavePage( pageNum, format, imgFile );
  }    
  
  public void convertAndSavePage( int pageNum, String format, File imgFile ) throws IOException {
    Logger.log("Saving image to file :"+imgFile.getCanonicalPath(),1);
    // The file is created or truncated before the page number is checked, so a rejected page
    // leaves an empty file behind.
    OutputStream fos = new java.io.FileOutputStream(imgFile);
    try {
    convertAndSavePage( pageNum, format, fos );    

    fos.flush();
    } finally {
    fos.close();
    }
  }
  
  public void convertAndSavePage(int pageNum, String format, OutputStream os ) throws IOException {
    int numPages = getPDFFile().getNumberOfPages();

    if( pageNum == 0 ) {
      pageNum = getFirstPageInRange();
    }

    if( (pageNum < 0) || (pageNum > numPages) ) {
      Logger.log("Requested page number "+pageNum+" does not exist.",5);
      return;
    }

    if( mPageRanges != null
        && !mPageRanges.contains(pageNum) ) {
      Logger.log("Requested page number "+pageNum+" is out of range.",5);
      return;
    }

    Logger.log("Converting Page:"+(pageNum-1),1);
    Image page = convertPage(pageNum-1);
    saveImage(page,format,os);
  }
  /**
   * Takes a zero-based page index and returns the rendered, scaled page image.
   */
  private Image convertPage(int pageNum) throws IOException {

    PDFObject page = getPDFFile().getPage(pageNum);

    // ROTATION
    PDFObject obj = page;
    PDFObject rotateObj = null;
    int rotate = 0;
    // Rotate, MediaBox and CropBox can be inherited, so each lookup walks up the /Parent chain
    // until a value is found or the root is reached.
    do {
      rotateObj = obj.get("/Rotate",true);
      obj = obj.get("/Parent",true);
    } while (obj != null && rotateObj == null);
    if( rotateObj != null ) {
      // Turns the clockwise /Rotate into a counterclockwise angle in 0..359: /Rotate 90 gives 270,
      // 0 gives 0, and -90 gives 90.
      rotate = (360-(int)((PDFNumber)rotateObj).getValue())%360;
    }

    // Media Box
    obj = page;

    PDFObject mediaBoxObj = null;
    double llx = 0, lly = 0, urx = 0, ury = 0;
    do {
      mediaBoxObj = obj.get("/MediaBox",true);
      obj = obj.get("/Parent",true);
    } while (obj != null && mediaBoxObj == null);
    if( mediaBoxObj != null ) {
      llx = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(0,true)).getValue();
      lly = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(1,true)).getValue();
      urx = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(2,true)).getValue();
      ury = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(3,true)).getValue();
    }
    // For quarter turns width and height swap; these media sizes are only used in the log line
    // below.
    int mediaWidth = new java.lang.Double(((rotate == 90) || (rotate == 270))?(ury - lly):(urx - llx)).intValue();
    int mediaHeight = new java.lang.Double(((rotate == 90) || (rotate == 270))?(urx - llx):(ury - lly)).intValue();
    Logger.log("Media Width="+mediaWidth+",Height="+mediaHeight,1);

    // Crop Box
    obj = page;
    PDFObject cropBoxObj = null;
    double cropLlx = 0, cropLly = 0, cropUrx = 0, cropUry = 0;
    do {
      cropBoxObj = obj.get("/CropBox",true);
      obj = obj.get("/Parent",true);
    } while (obj != null && cropBoxObj == null);
    if( cropBoxObj != null) {
      cropLlx = ((PDFNumber)((PDFArray)cropBoxObj).elemetAt(0,true)).getValue();
      cropLly = ((PDFNumber)((PDFArray)cropBoxObj).elemetAt(1,true)).getValue();
      cropUrx = ((PDFNumber)((PDFArray)cropBoxObj).elemetAt(2,true)).getValue();
      cropUry = ((PDFNumber)((PDFArray)cropBoxObj).elemetAt(3,true)).getValue();
    } else {
      // Without a CropBox the MediaBox is used, and without both all four values stay 0.
      cropLlx = llx;
      cropLly = lly;
      cropUrx = urx;
      cropUry = ury;
    }
    int cropWidth = new java.lang.Double(cropUrx - cropLlx).intValue();
    int cropHeight = new java.lang.Double(cropUry - cropLly).intValue();
    Logger.log("Crop Width="+cropWidth+",Height="+cropHeight,1);

    // Quarter turns swap the output sides so the image comes out upright.
    int outWidth = ((rotate == 90) || (rotate == 270)) ? cropHeight : cropWidth;
    int outHeight = ((rotate == 90) || (rotate == 270)) ? cropWidth : cropHeight;
    double convScale = mConvScale;
    // Truncated to whole pixels: a 612 x 792 crop at 300 dpi gives 2550 x 3300.
    int imgWidth = new java.lang.Double(outWidth*convScale).intValue();
    int imgHeight = new java.lang.Double(outHeight*convScale).intValue();

    long maxSize = 2147483647;

    // Keeps the pixel count within Integer.MAX_VALUE while keeping the aspect ratio, and lowers
    // convScale to match: a 14400 x 14400 unit page at 300 dpi would be 60000 x 60000, so it
    // becomes 46340 x 46340, about 231 dpi.
    if( ((long)imgWidth * imgHeight) > maxSize ) {
       imgWidth = (int)java.lang.Math.sqrt( maxSize * outWidth/outHeight );
       imgHeight = imgWidth*outHeight/outWidth;

       convScale = (double)imgWidth / (double)outWidth;

       Logger.log( "Specified image size is exceeding system limit of "
                   + maxSize + " bytes.  "
                   + "Adjusted output to "
                   + imgWidth + " pixel * "
                   + imgHeight  + " pixcel in "
                   + (new java.lang.Double(convScale*72).intValue())
                   + " dpi."
                    ,
                    5 );
    }
    
    // Create a image canvas
    BufferedImage img = new BufferedImage(imgWidth, imgHeight,BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = (Graphics2D)img.getGraphics();
    // Scaling first means every later transform and drawing call works in PDF units.
    g2d.scale(convScale,convScale);

    // Maps the crop box onto the canvas; the default case flips the y axis because PDF y grows
    // upward and Java y downward, and shifts so the point (cropLlx, cropUry) lands at pixel 0,0,
    // while the other branches also swap or mirror axes for each rotation.
    AffineTransform ctm = g2d.getTransform();
    if( rotate == 90 ) {
      ctm.concatenate(new AffineTransform(0, -1, -1, 0, cropUry, cropUrx));
    } else if( rotate == 180 ) {
      ctm.concatenate(new AffineTransform(-1, 0, 0, 1, cropUrx, -cropLly));
    } else if( rotate == 270 ) {
      ctm.concatenate(new AffineTransform(0, 1, 1, 0, -cropLly, -cropLlx));
    } else {
      ctm.concatenate(new AffineTransform(1, 0, 0, -1, -cropLlx, cropUry));
    }
    g2d.setTransform(ctm);

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    
    // Fill image background with WHITE
    g2d.setColor(java.awt.Color.WHITE);
    // A new TYPE_INT_RGB image starts black, so the crop area is painted white before any content
    // is drawn.
    g2d.fill(new Rectangle2D.Double(cropLlx,cropLly,cropUrx - cropLlx,cropUry - cropLly));
    
    // Change clip
    g2d.setClip(new Rectangle2D.Double(cropLlx,cropLly,cropWidth,cropHeight));
    
    // Create Operator handler
    OperatorHandler oh = new OperatorHandler(g2d);

    // Set font handler (global for the document)
    if( mFontHandler == null ) {
      // Shared across pages so font state built while rendering one page is kept for the next.
      mFontHandler = new FontHandler(mProps.getProperties());
    }
    oh.setFontHandler(mFontHandler);

    // Set resources for the OperatorHandler
    PDFObject resources = page.get("/Resources", true );
    oh.setResources(resources);

    // Parse page content stream
    PDFObject contents = page.get("/Contents", true );
    // Contents may be missing (the page stays white), an array of streams read as one instruction
    // sequence, or a single stream whose decoded data is read.
    if( contents == null ) {
      // a blank page
    } else if( contents.isArray()) {
      PDFArray streams = (PDFArray)contents;

      for( int i = 0 ; i < streams.size() ; i++ ) {
        PDFStream s = (PDFStream)streams.elemetAt(i,true);
        Logger.log("PDFStream:" + s.getObjectNo() + " "
                   + s.getGenerationNo() + " obj", 1);
      }

      ContentStreamParser csp = new ContentStreamParser(streams);
      Vector inst = null;
      // Instructions are handed over in stream order; the graphics state lives in the
      // OperatorHandler between instructions.
      while((inst = csp.getNextInstruction()) != null) {
        oh.process(inst);
      }
    } else {
      Logger.log("PDFStream:" + contents.getObjectNo() + " "
                 + contents.getGenerationNo() + " obj", 1);
      ContentStreamParser csp = new ContentStreamParser(((PDFStream)contents).getDecodedData());
      Vector inst = null;
      while((inst = csp.getNextInstruction()) != null) {
        oh.process(inst);
      }
      
    }

    //
    // convert annotations
    //
    PDFArray annots = (PDFArray)page.get("/Annots",true);
    if(annots != null ) {
      for(int i=0;i<annots.size(); i++) {
        PDFDictionary annot = (PDFDictionary) annots.elemetAt(i, true);
        PDFName Subtype = (PDFName)annot.get("/Subtype",true );
        if ( Subtype != null ) {
          if( Subtype.toString().equals("/Widget") ||
              Subtype.toString().equals("/FreeText") ) {
            // treat it as a form object
            FormConverter fc = new FormConverter(g2d, oh);

            // this method will draw form object within specified canvas.
            fc.convert(annot);
          }
        }
      }
    }
    
    // The graphics are released before scaling because scaleImage works on the finished image.
    g2d.dispose();

    return this.scaleImage(img);
  }

  /**
   * Each entry goes through setProperty, which ignores empty values; an invalid range, size, DPI
   * or scale is logged and the earlier setting is kept. Settings read by PDFFile only take effect
   * if they are set before the file is first opened.
   */
  public void setConfig(Properties props) {
    Enumeration e = props.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String val = (String)props.get(key);
      mProps.setProperty (key,val );
    }

    if( mProps.mPageRanges != null ) {
      try {
        mPageRanges = new PageRanges(mProps.mPageRanges);
      } catch (Exception ex) {
        Logger.log("Ignored invalid page range: " + mProps.mPageRanges,
                   5);
      }
    }

    if( (mProps.mPageWidth != null) && (mProps.mPageHeight != null) ) {
      try {
        // Both sides must be given; either one alone leaves mUserPageSize as it was.
        mUserPageSize = new PageSize(new java.lang.Double(mProps.mPageWidth).doubleValue(),
                                     new java.lang.Double(mProps.mPageHeight).doubleValue());
      } catch (Exception ex) {
        Logger.log("Ignored invalid page size:"
                   + " width=" + mProps.mPageWidth
                   + ", height=" + mProps.mPageHeight
                   , 5);
      }
    }

    if( mProps.mOutputDPI != null ) {
      try {
        mDPI = java.lang.Integer.parseInt(mProps.mOutputDPI);
        // For example "150" gives a convScale of about 2.0833 pixels per PDF unit.
        mConvScale = (double)mDPI / (double)72;
      } catch (Exception ex ) {
        Logger.log("Ignored invalid output resolution:"
                   + " value=" + mProps.mOutputDPI
                   , 5);
      }
    }

    if( mProps.mOutputScale != null ) {
      try {
        int percent = java.lang.Integer.parseInt(mProps.mOutputScale);
        // A percent of "50" becomes 0.5, which scaleImage applies to the area.
        mScale = (double) percent / (double) 100;
      } catch (Exception ex ) {
        Logger.log("Ignored invalid output scale:"
                   + " value=" + mProps.mOutputScale
                   , 5);
      }      
    }

  }

  private static void printUsage() {
    System.out.println("Usage: "
                       + "oracle.xdo.pdf2x.pdf2image.PDF2Image "
                       + "(-p<open password>"
                       + " -r<page ranges>"
                       + " -w<output image width in pixcel>"
                       + " -h<output image height in pixcel>"
                       + " -d<output dpi (default=300)>"
                       + " -s<scale (in %, default=100)>"
                       + " ) "
                       + "<pdf_file> "
                       + "<output_directory> "
                       + "<output image format> "
                       + "<prefix>");
  }
  
  /**
   * Options come first, each written as -<letter><value> with no space; the first argument not
   * starting with "-" is the PDF file, and options after it are rejected.
   */
  public static void main(String[] args) throws IOException {
    String pathIn, pathOut, outFormat, prefix;

    if( args.length < 1 ) {
      printUsage();
      return;
    }

    Properties props = new Properties();
    
    int i;
    for( i = 0 ; i < args.length ; i++ ) {
      if( args[i].startsWith("-") ) {
        // first charactor sequence after '-'
        switch(args[i].charAt(1)) {
        case 'p': // Set PDF open password
          props.put("pdf-open-password",args[i].substring(2));
          break;
        case 'r':
          props.put("pdf2x-page-ranges",args[i].substring(2));
          break;
        case 'w': // Set custom page width
          props.put("pdf2x-page-width",args[i].substring(2));
          break;
        case 'h': // Set custom page height
          props.put("pdf2x-page-height",args[i].substring(2));
          break;
        case 'd': // Set output resolution (dpi)
          props.put("pdf2x-output-resolution", args[i].substring(2));
          break;
        case 's': // Set output size adjustment
          props.put("pdf2x-output-scale", args[i].substring(2));
          break;
        default:
          System.out.println("Ignored invalid option: " + args[i]);
          break;
        }
      } else {
        break;
      }
    }

    // Only options and no file name: print usage and stop.
    if( i >= args.length ) {
      printUsage();
      return;
    }

    pathIn = args[i];

    outFormat="jpg";

    pathOut = null;
    prefix = null;

    // With just the file name, pages are shown in windows instead of saved.
    if( args.length - i == 1 ) {
      pathOut = null;
    } else {

      // The default prefix is the file name up to its first dot: "my.report.pdf" gives "my".
      prefix = new File(pathIn).getName();

      int dot = prefix.indexOf('.');
      if( dot >= 0 ) {
        prefix = prefix.substring(0,dot);
      }

      // Accepts one to three more plain arguments: output directory, then format (default jpg),
      // then prefix.
      if( args.length - i == 2
          && !args[i+1].startsWith("-")) {
        // pdf_file output_directory
        pathOut = args[i+1];
      } else if( args.length - i == 3
                 && !args[i+1].startsWith("-")
                 && !args[i+2].startsWith("-")) {
        // pdf_file output_directory outformat
        pathOut = args[i+1];
        outFormat = args[i+2];
      } else if( args.length - i == 4
                 && !args[i+1].startsWith("-")
                 && !args[i+2].startsWith("-")
                 && !args[i+3].startsWith("-")) {
        // pdf_file output_directory outformat prefix
        pathOut = args[i+1];
        outFormat = args[i+2];
        prefix = args[i+3];
      } else {
        System.out.println("Invalid arguments");
        printUsage();
        return;
      }
    }

    PDF2Image pi = new PDF2Image(pathIn);    
    pi.setConfig(props);
    
    if( pathOut == null ) {
      pi.convertAndDisplay();
    } else {
      pi.convertAndSave(outFormat,pathOut,prefix);
    }
  }

  /**
   * Releases the parsed file and resets the field, so a later conversion reopens it through
   * getPDFFile.
   */
  public void close() {
    if( mPDFFile != null ) {
      try {
        mPDFFile.close();
      } catch (IOException e ) {
        e.printStackTrace();
      }
      mPDFFile = null;
    }
  }
}
