package oracle.xdo.template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.util.PDFFileAttacher;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.delivery.smtp.MHTMLUtil;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pdf.PDFGenerator;
import oracle.xdo.template.flash.FlashProcessorEngine;
import oracle.xdo.template.flash.FlashProcessorProps;

/**
 * This class compiles a new Flash document from a general Flash template and real data.
 * 
 * If the user requests the output in other format, such as PDF, we will generate the 
 * document in that format for a convenience.
 */
public class FlashProcessor
{
  /**
   * Indicates the output should be Flash(*.swf) file
   */
  public static final byte FORMAT_FLASH = 1;
  
  /**
   * Indicates the output should be an PDF file with the Flash document embedded in 
   * the same place of the original Flash document, the dimension of this Flash document 
   * is identical to the Flash template in the input.
   */
  public static final byte FORMAT_PDF   = 2;
  
  /**
   * Indicates the output should be a Powerpoint 2007 file.
   */
  public static final byte FORMAT_PPTX  = 3;

  /**
   * Indicates the output should be a MHTML file that has Flash document embedded.
   */
  public static final byte FORMAT_MHTML  = 4;

  /**
   * Expected to hold one of the FORMAT_* values. process() writes output only for FORMAT_FLASH,
   * FORMAT_PDF and FORMAT_MHTML; for any other value it writes nothing but still closes the
   * streams it owns.
   */
  public int  mOutputType = FORMAT_FLASH;
  private InputStream mTemplateStream = null;
  /**
   * Each flag is true only when this class opened the stream from a file name. Such streams are
   * closed at the end of process(); streams supplied by the caller are left open.
   */
  private boolean     mCloseTemplateStreamWhenDone = false;
  private InputStream mDataStream = null;
  private boolean     mCloseDataStreamWhenDone = false;
  private OutputStream mOut       = null;
  private boolean     mCloseOutStreamWhenDone = false;
  private FlashProcessorProps mProps = new FlashProcessorProps();

  /**
   * Constructor.
   */
  public FlashProcessor()
  {
    Logger.init();
  }
  
  /**
   * Sets the Flash template.
   */
  public void setTemplate( InputStream stream )
  {
    mTemplateStream = stream;
    mCloseTemplateStreamWhenDone = false;
  }
  
  /**
   * Sets the Flash template.
   */
  public void setTemplate( String swfFile ) throws IOException
  {
    mTemplateStream = new BufferedInputStream( 
                          new FileInputStream( swfFile ) );
    mCloseTemplateStreamWhenDone = true;
  }
  
  /**
   * Sets the data.
   */
  public void setData( String xmlFile ) throws Exception
  {
    mDataStream = new BufferedInputStream( 
                          new FileInputStream( xmlFile ) );
    mCloseDataStreamWhenDone = true;
  }
  
  /**
   * Sets the data. 
   */
  public void setData( InputStream xmlStream ) throws Exception
  {
    mDataStream = xmlStream;
    mCloseDataStreamWhenDone = false;
  }
  
  /**
   * Sets the output stream.
   */
  public void setOutput( OutputStream outStream )
  {
    mOut = outStream;
    mCloseOutStreamWhenDone = false;
  }
  
  /**
   * Sets the output stream.
   */
  public void setOutput( String outFile ) throws IOException
  {
    mOut = new BufferedOutputStream( 
                  new FileOutputStream( outFile ) );
    mCloseOutStreamWhenDone = true;
  }
  
  /**
   * The output object type, which can be FORMAT_FLASH, FORMAT_PDF or FORMAT_MHTML.
   */
  public void setOutputFormat( int type )
  {
    mOutputType = type;
  }

  public void setConfig( String propName, String propValue )
  {
    mProps.setProperty(propName, propValue);
  }

  public void setConfig( Properties props )
  {
    mProps.setProperties(props);
  }

  /**
   * Do the processing.
   */
  public void process() throws XDOException, IOException
  {
    // Both the template and the data must be set. Each is read to its end into memory before
    // merging.
    byte[] buf = new byte[ 2048 ];
    int    n;
    
    try
    {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while( ( n = mTemplateStream.read( buf, 0, buf.length ) ) != -1 )
      out.write( buf, 0, n );
    byte[] template = out.toByteArray();
    
    out = new ByteArrayOutputStream();
    while( ( n = mDataStream.read( buf, 0, buf.length ) ) != -1 )
      out.write( buf, 0, n );
    byte[] data = out.toByteArray();
    
    FlashProcessorEngine fpe = new FlashProcessorEngine();
    byte[] merged = fpe.merge( template, data, mProps );

    // A negative width or height in the properties means "use the merged Flash size", which the
    // engine reports after merge().
    if (mProps.mWidth < 0)
    {
        mProps.mWidth = fpe.getWidth();
    }
    if (mProps.mHeight < 0)
    {
        mProps.mHeight = fpe.getHeight();
    }
    
    switch( mOutputType )
    {
    case FORMAT_FLASH:
      {
        ByteArrayInputStream in = new ByteArrayInputStream( merged );
        while( (n=in.read( buf, 0, buf.length ) ) != -1 )
          mOut.write( buf, 0, n );
      }
      break;
    case FORMAT_PDF:
      {
        // The seed is a one-page empty PDF of the configured page size. The Flash goes onto page 1
        // of outFile, which is then copied to mOut.
        File seedFile = createSeedPDF();
        File outFile  = null;
        try
        {
        outFile  = createTmpFile(".pdf" );
        
        // The right and top edges are clamped to a quarter inch (18 pt) inside the page. Example:
        // page 612 x 792, start (100, 72), size 600 x 200 gives urx = min(594, 700) = 594, lly =
        // 792 - 72 = 720 and ury = 792 - min(774, 272) = 520.
        float rect_llx = mProps.mStartX;
        float rect_lly = transY( mProps.mStartY );
        float rect_urx = Math.min( mProps.mPageWidth - inch(0.25f), mProps.mStartX + mProps.mWidth );
        float rect_ury = transY( Math.min( mProps.mPageHeight - inch(0.25f), mProps.mStartY + mProps.mHeight ));
        float[] coords = { rect_llx, rect_lly, rect_urx, rect_ury };        
        ByteArrayInputStream in = new ByteArrayInputStream( merged );
        PDFFileAttacher fileAttacher = new PDFFileAttacher( 
                            seedFile.getCanonicalPath(), 
                            outFile.getCanonicalPath() );
        fileAttacher.addFlash( in, coords, 1 );
        fileAttacher.process();
        writeFile( outFile, mOut );
        }
        finally
        {

        // clean up the temporary files        
        seedFile.delete();
        // These deletes also run when a step above throws.
        if( outFile != null )
          outFile.delete();
        }
      }
      break;
          
     // MHTML errors are logged and swallowed, so process() returns normally even if nothing was
     // written.
     case FORMAT_MHTML:
        try
        {
            MHTMLUtil.generateMHTML(merged, mOut, MHTMLUtil.IMAGE_TYPE_FLASH);
        }
        catch (Throwable th) 
        {
          Logger.log(th);
        }
        break;
     }
    }
    finally
    {
     // These closes run even when an earlier step throws.
     if( mCloseTemplateStreamWhenDone )
       mTemplateStream.close();
     if( mCloseDataStreamWhenDone )
       mDataStream.close();
     if( mCloseOutStreamWhenDone )
       mOut.close();
    }
  }
  
  /**
   * Converts from inches to points.
   */
  private float inch( float in )
  {
    // Uses 72 points per inch, e.g. inch(0.25f) = 18.
    return in * 72;
  }
  
  /**
   * Converts from bottom-left coordinate to top-left coordinate.
   */
  private float transY( float y )
  {
    return mProps.mPageHeight - y;
  }
  
  /**
   * Copies the file to mOut in 2 KB chunks.
   */
  private void writeFile( File inFile, OutputStream out )
      throws IOException
  {
    byte[] buf = new byte[ 2048 ];
    int    n;
    InputStream in = new FileInputStream( inFile );
    try
    {
    while( ( n = in.read( buf, 0, buf.length ) ) != -1 )
      mOut.write( buf, 0, n );
    }
    finally
    {
    in.close();
    }
  }
  
  /**
   * Uses the configured temporary directory, falling back to java.io.tmpdir. A file that cannot be
   * created is logged and the failure thrown on.
   */
  private File createTmpFile(String ext ) throws IOException
  {
    File tmp = null;
    try
    {
      String tmpDir;
      if (mProps.mSystemTempDir != null)
      {
       tmpDir = mProps.mSystemTempDir;
      }
      else
      {
       Logger.log("system-temp-dir is not defined.", 5);
       tmpDir = System.getProperty("java.io.tmpdir");       
      }
      tmp = TmpFile.createTmpFile("xdo", ext, tmpDir);
    }
    catch( IOException e )
    {
      Logger.log( e );
      throw e;
    }
    return tmp;
  }
  
  private File createSeedPDF() throws IOException
  {
    File pdf = createTmpFile(".pdf" );
    Generator gen = new PDFGenerator();
    gen.open( pdf.getCanonicalPath() );
    gen.setCoordinateSystem( 0 );
    gen.newPage( mProps.mPageWidth, mProps.mPageHeight );
    gen.close();
    return pdf;
  }
  
  /**
   * This is a stand alone program for testing.
   * 
   * java oracle.xdo.template.FlashProcessor test/flash/Template.swf 
   *                             test/flash/DataSample.xml
   *                             test/flash/DataOut.swf
   */
   
  public static void main( String[] args )
  {
    FlashProcessor processor = new FlashProcessor();
    String[] filteredArgs = new String[3];
    int filterPos = 0;
    int outputFormat = FORMAT_FLASH;
    // "-property" passes the next two arguments as a setting. Positional arguments after the
    // third are ignored, and exactly three are needed to run.
    for(int i = 0; i < args.length; i++)
    {
      if(args[i].equals("-property"))
      {
        if( i + 2 >= args.length )
        {
          filterPos = -1;
          break;
        }
        processor.setConfig(args[i + 1], args[i + 2]);
        i = i + 2;
        continue;
      }
      else if(args[i].equals("-d") || args[i].equals("-debug") )
      {
        Logger.setLevel(1);
        Logger.log("Oracle BI Publisher 11.1.1.3.0",2);
        continue;
      }
      else if(args[i].equals("-pdf"))
      {
        outputFormat = FORMAT_PDF;
        continue;
      }
      else if(args[i].equals("-mhtml"))
      {
        outputFormat = FORMAT_MHTML;
      }
      else
      {
        if(filterPos <= 2)
        { 
          filteredArgs[filterPos] = args[i];
          filterPos++;
        }
      }
    }
    
    if(filterPos == 3)
    {
      try
      {      
        processor.setTemplate( filteredArgs[0] );
        processor.setData( filteredArgs[1] );
        processor.setOutput( filteredArgs[2] );
        processor.setOutputFormat( outputFormat );
        
        processor.process();
      }
      catch( Exception e )
      {
        Logger.log(e);
      }
    }
    else
    {
      Logger.setLevel(1);
      Logger.log("Oracle BI Publisher 11.1.1.3.0",2);
      Logger.log("Usage: java oracle.xdo.template.FlashProcessor "
                         + "[-d] [-pdf] "
                         + "[-property PropName PropValue] "
                         + "Template XMLData Output",
                  5 );
    }
  }
}
