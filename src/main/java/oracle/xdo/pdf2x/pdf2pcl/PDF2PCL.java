/*
 * Converts a PDF file into a PCL print job wrapped in PJL. setConfig copies options into the
 * properties and derives page ranges and an optional user page size, so it must run before convert
 * for them to apply. convert writes the job header, creates the OperatorHandler and FontHandler on
 * a temporary stream in memory or in a file, and lets doConvert walk the selected pages. Each page
 * writes size, orientation and margin commands, replays its content and its widget and free-text
 * annotations, and ends with a form feed. The trailer follows, and the buffered job is then copied
 * to the caller's stream.
 */
package oracle.xdo.pdf2x.pdf2pcl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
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
import oracle.xdo.pdf2x.pdf2pcl.fonts.FontHandler;
import oracle.xdo.pdf2x.pdf2pcl.operators.GfxState;
import oracle.xdo.pdf2x.pdf2pcl.operators.OperatorHandler;

public class PDF2PCL {
  private PDFFile mPDFFile;
  /**
   * Parsed option values, read by convert, printJobOptions and printPageOptions.
   */
  private PDF2PCLProps mProps = new PDF2PCLProps();

  /**
   * All PCL output is written here first and copied to the real output only at the end of convert.
   */
  private TmpOutputStream mTmpOut = null;

  private OperatorHandler mOperatorHandler = null;

  /**
   * Null means every page is converted.
   */
  private PageRanges mPageRanges;
  /**
   * When set, replaces the paper size and orientation derived from each page's MediaBox.
   */
  private PageSize mUserPageSize;

  public PDF2PCL() {
  }

  public static void main(String[] args) throws IOException {
    Logger.setLevel(1);
    if (args.length < 1) {
      System.out.println("Usage: xdopdf2pcl (-h<page height> -n<number of copies> -m<media name> -o<orientation> -p<open password> -r<page ranges> -s<sides> -t<media tray> -w<page width>) <pdf_file> <pcl_file>");
      return;
    }

    PDF2PCL pp = new PDF2PCL();

    Properties props = new Properties();
    int i;
    // Leading arguments that start with "-" are options, with the value glued to the letter; for
    // example "-n2" stores "2" under pdf2x-copies. The scan stops at the first argument without a
    // dash.
    for (i = 0; i < args.length; i++) {
      if (!args[i].startsWith("-")) break;
      switch (args[i].charAt(1)) {
      case 'h':
	props.put("pdf2x-page-height", args[i].substring(2));
	break;
      case 'n':
	props.put("pdf2x-copies", args[i].substring(2));
	break;
      case 'm':
	props.put("pdf2x-media-size-name", args[i].substring(2));
	break;
      case 'o':
	props.put("pdf2x-page-orientation", args[i].substring(2));
	break;
      case 'p':
	props.put("pdf-open-password", args[i].substring(2));
	break;
      case 'r':
	props.put("pdf2x-page-ranges", args[i].substring(2));
	break;
      case 's':
	props.put("pdf2x-sides", args[i].substring(2));
	break;
      case 't':
	props.put("pdf2x-media-tray", args[i].substring(2));
	break;
      case 'w':
	props.put("pdf2x-page-width", args[i].substring(2));
	break;
      default:
	System.out.println("Ignored invalid option: "+args[i]);
	break;
      }
    }
    String pathIn;
    String pathOut;
    pathIn = args[i];
    // With one path left, the output is the input name plus ".pcl", so in.pdf gives in.pdf.pcl;
    // with two, the second is the output unless it starts with "-".
    if (args.length-i == 1) {
      pathOut = args[i]+".pcl";
    } else if (args.length-i == 2 && !args[i+1].startsWith("-")) {
      pathOut = args[i+1];
    } else {
      System.out.println("Invalid arguments");
      System.out.println("Usage: xdopdf2pcl (-h<page height> -n<number of copies> -m<media name> -o<orientation> -p<open password> -r<page ranges> -s<sides> -t<media tray> -w<page width>) <pdf_file> <pcl_file>");
      return ;
    }
    
    pp.setConfig(props);
    pp.convert(pathIn,pathOut);
  }

  public void convert(String pathIn,String pathOut) throws IOException {
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(pathOut));
    try
    {
      convert(pathIn,out);
      out.flush();
    }
    finally
    {
      // The file is closed even when conversion throws, but flushed only on success.
      out.close();
    }
  }
  public void convert(String pathIn,BufferedOutputStream out) throws IOException {
    Logger.log("input file="+pathIn,1);

    // The properties, including any open password, are handed to the parser.
    mPDFFile = new PDFFile(pathIn,mProps.getProperties());

    // No temporary directory means the whole job is buffered in memory.
    if (mProps.mSystemTempDir == null) {
      mTmpOut = new TmpOutputStream();
      Logger.log("Use memory for temporary storage.", 1);
    } else {
      File tmp = TmpFile.createTmpFile("xdo", ".tmp", mProps.mSystemTempDir);
      Logger.log("TmpFile="+tmp.getCanonicalPath(), 1);
      mTmpOut = new TmpOutputStream(tmp);
    }

    // Universal exit language followed by PJL commands that start a job and switch the printer to
    // PCL.
    mTmpOut.write(0x1b);
    mTmpOut.print("%-12345X");
    mTmpOut.print("@PJL JOB\n");
    mTmpOut.print("@PJL ENTER LANGUAGE=PCL\n");
    mTmpOut.print("@PJL SET XEDGETOEDGE=ON\n");
    
    // reset printer
    mTmpOut.write(0x1b);
    mTmpOut.print("E");

    // line termination
    mTmpOut.write(0x1b);
    mTmpOut.print("&k0G");
    
    mOperatorHandler = new OperatorHandler(mTmpOut);

    // The mark is taken after the header and before any page output, and its section number is
    // given to FontHandler.
    int secNo = mTmpOut.mark();
    FontHandler fontHandler = new FontHandler(mTmpOut,secNo,mProps.getProperties());
    mOperatorHandler.setFontHandler(fontHandler);

    doConvert();

    // delete temporary fonts
    mTmpOut.write(0x1b);
    mTmpOut.print("*c1F");

    // reset printer
    mTmpOut.write(0x1b);
    mTmpOut.print("E");

    // PJL Job end
    mTmpOut.write(0x1b);
    mTmpOut.print("%-12345X");
    mTmpOut.print("@PJL EOJ\n");

    // UEL
    mTmpOut.write(0x1b);
    mTmpOut.print("%-12345X");

    // Nothing reaches the caller's stream until the full job, trailer included, has been written.
    mTmpOut.outputTo(out);

    mTmpOut.close();

  }

  private void doConvert() throws IOException {
    // Page indexes are zero-based here but ranges are one-based. count numbers only the emitted
    // pages, so if the ranges hold just 2 and 3 of five pages, they go out as pages 1 and 2.
    int numPages = mPDFFile.getNumberOfPages();
    int count = 0;

    // Copies, tray and sides are written once, before the first page.
    printJobOptions();

    for (int i = 0;i < numPages;i++) {
      if (mPageRanges != null && !mPageRanges.contains(i+1)) {
	continue;
      }
      Logger.log("Converting Page:"+(i+1), 1);
      PDFObject page = mPDFFile.getPage(i);
      count++;
      convertPage(page,count);
    }

  }

  private void convertPage(PDFObject page,int pageNum) throws IOException {
    PDFObject resources = page.get("/Resources",true);
    mOperatorHandler.setResources(resources);

    // Paper and orientation commands must precede the drawing commands of the page.
    printPageOptions(page);

    PDFObject contents = page.get("/Contents",true);

    if (contents == null) {
      // a blank page: only its options and the form feed
    } else if (contents.isArray()) {
      // The whole array goes to a single parser; the loop only logs each stream's object number.
      GfxState.save();

      PDFArray streams = (PDFArray)contents;
      for (int i = 0;i < streams.size();i++) {
	PDFStream stream = (PDFStream)streams.elemetAt(i,true);
	Logger.log("PDFStream:"+stream.getObjectNo()+" "+stream.getGenerationNo()+" obj", 1);
      }

      ContentStreamParser csp = new ContentStreamParser(streams);
      Vector inst;
      while((inst = csp.getNextInstruction()) != null) {
	mOperatorHandler.process(inst);
      }
      GfxState.restore();
    } else {
      GfxState.save();
      Logger.log("PDFStream:"+
		 contents.getObjectNo()+ " "+contents.getGenerationNo()+" obj", 1);

      ContentStreamParser csp = new ContentStreamParser(((PDFStream)contents).getDecodedData());

      Vector inst;
      while((inst = csp.getNextInstruction()) != null) {
	mOperatorHandler.process(inst);
      }
      GfxState.restore();
    }
    // Annotations are replayed after the page content, so they print over it. Only /Widget and
    // /FreeText are drawn, each through a new FormConverter sharing this output and operator
    // handler.
    PDFArray annots = (PDFArray)page.get("/Annots",true);
    if (annots != null) {
      for(int i = 0;i < annots.size();i++) {
	PDFDictionary annot = (PDFDictionary)annots.elemetAt(i,true);
	PDFName Subtype = (PDFName)annot.get("/Subtype",true);
	if (Subtype != null && (Subtype.toString().equals("/Widget") || Subtype.toString().equals("/FreeText"))) {
	  FormConverter fc = new FormConverter(mTmpOut,mOperatorHandler);
	  fc.convert(annot);
	}
      }
    }
    // Form feed ends the page, including a page with no /Contents.
    mTmpOut.write(0x0c);
  }

  public void setConfig(Properties props) {
    // Every entry is copied into mProps as a string before the derived settings below are
    // computed.
    Enumeration e = props.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String val = (String)props.get(key);
      mProps.setProperty(key,val);
    }
    // An unparsable range is logged, and mPageRanges keeps its previous value.
    if (mProps.mPageRanges != null) {
      try {
	mPageRanges = new PageRanges(mProps.mPageRanges);
      } catch (Exception e1) {
	Logger.log("Ignored invalid page range: "+mProps.mPageRanges, 5);
      }
    }
    // A media name takes precedence over width and height. Orientation applies only together with
    // a media name, and an unknown orientation string leaves the PageSize default.
    if (mProps.mMediaSizeName != null) {
      try {
	mUserPageSize = new PageSize(mProps.mMediaSizeName);
	if (mProps.mPageOrientation != null) {
	  if (mProps.mPageOrientation.equals("portrait")) {
	    mUserPageSize.setOrientation(PageSize.PAGE_ORIENTATION_PORTRAIT);
	  } else if (mProps.mPageOrientation.equals("landscape")) {
	    mUserPageSize.setOrientation(PageSize.PAGE_ORIENTATION_LANDSCAPE);
	  } else if (mProps.mPageOrientation.equals("reverse-portrait")) {
	    mUserPageSize.setOrientation(PageSize.PAGE_ORIENTATION_REVERSE_PORTRAIT);
	  } else if (mProps.mPageOrientation.equals("reverse-landscape")) {
	    mUserPageSize.setOrientation(PageSize.PAGE_ORIENTATION_REVERSE_LANDSCAPE);
	  }
	}
      } catch (Exception e1) {
	Logger.log("Ignored invalid media size name: "+mProps.mMediaSizeName,5);
      }
    } else if (mProps.mPageWidth != null && mProps.mPageHeight != null) {
      // Width and height must both be given and both parse as numbers, otherwise no user size is
      // set.
      try {
	mUserPageSize = new PageSize(new Double(mProps.mPageWidth).doubleValue(),
				     new Double(mProps.mPageHeight).doubleValue());
      } catch (Exception e1) {
	Logger.log("Ignored invalid page size: width="+mProps.mPageWidth+", height="+mProps.mPageHeight, 5);
      }
    }
  }

  private void printJobOptions() throws IOException {
    mTmpOut.write(0x1b);
    // The copy count is always written, using the mCopies value as it stands.
    mTmpOut.print("&l"+mProps.mCopies+"X");

    if (mProps.mMediaTray != null) {
      // Tray names are compared case-insensitively: tray1 or upper selects &l1H, and tray2 or
      // lower selects &l4H.
      if (mProps.mMediaTray.equalsIgnoreCase("tray1") ||
	  mProps.mMediaTray.equalsIgnoreCase("upper")) {
	mTmpOut.write(0x1b);
	mTmpOut.print("&l1H");
      } else if (mProps.mMediaTray.equalsIgnoreCase("tray2") || 
		 mProps.mMediaTray.equalsIgnoreCase("lower")) {
	mTmpOut.write(0x1b);
	mTmpOut.print("&l4H");
      } else {
	Logger.log("Invalid mediatray option: "+mProps.mMediaTray,5);
      }
    }
    if (mProps.mSides != null) {
      // duplex or long-edge maps to &l1S, tumble or short-edge to &l2S, and one-sided to &l0S.
      if (mProps.mSides.equalsIgnoreCase("duplex") ||
	  mProps.mSides.equalsIgnoreCase("two-sided-long-edge")) {
	mTmpOut.write(0x1b);
	mTmpOut.println("&l1S");
      } else if (mProps.mSides.equalsIgnoreCase("tumble") ||
		 mProps.mSides.equalsIgnoreCase("two-sided-short-edge")) {
	mTmpOut.write(0x1b);
	mTmpOut.println("&l2S");
      } else if (mProps.mSides.equalsIgnoreCase("one-sided")) {
	mTmpOut.write(0x1b);
	mTmpOut.println("&l0S");
      } else {
	Logger.log("Invalid sides option: "+mProps.mSides,5);
      }
    }
  }

  private void printPageOptions(PDFObject page) throws IOException {
    PageSize pageSize = null;
    
    PDFObject obj = page;
    PDFObject rotateObj = null;
    int rotate = 0;
    // /Rotate is inherited, so the walk climbs /Parent links until it finds one or runs out of
    // parents.
    do {
      rotateObj = obj.get("/Rotate",true);
      obj = obj.get("/Parent",true);
    } while(obj != null && rotateObj == null);

    if (rotateObj != null) {
      // (360 - r) % 360 maps 90 to 270, 270 to 90 and 0 to 0, so the quarter-turn tests below give
      // the same result either way.
      rotate = (360-(int)((PDFNumber)rotateObj).getValue())%360;
    }

    obj = page;
    PDFObject mediaBoxObj = null;
    double llx = 0, lly = 0, urx = 0, ury = 0;
    // Same inherited lookup for /MediaBox; if none is found, width and height stay zero.
    do {
      mediaBoxObj = obj.get("/MediaBox",true);
      obj = obj.get("/Parent",true);
    } while(obj != null && mediaBoxObj == null);

    if (mediaBoxObj != null) {
      llx = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(0,true)).getValue();
      lly = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(1,true)).getValue();
      urx = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(2,true)).getValue();
      ury = ((PDFNumber)((PDFArray)mediaBoxObj).elemetAt(3,true)).getValue();
    }

    double mediaWidth = (urx-llx);
    double mediaHeight = (ury-lly);
    // A quarter-turn rotation swaps the size passed to GfxState.
    if (rotate == 90 || rotate == 270) {
      GfxState.setPageSize(mediaHeight,mediaWidth);
    } else {
      GfxState.setPageSize(mediaWidth,mediaHeight);
    }
    
    if (mUserPageSize != null) {
      pageSize = mUserPageSize;
    } else {

      // Paper is always described narrow side first. It is landscape when the media is wide and
      // not quarter-turned, or tall and quarter-turned; for example a MediaBox of 792 by 612 with
      // no rotation gives 612 by 792 paper in landscape.
      double paperWidth = mediaWidth;
      double paperHeight = mediaHeight;
      boolean landscape = false;
      if (mediaWidth > mediaHeight) {
	paperHeight = mediaWidth;
	paperWidth = mediaHeight;
	if (rotate == 90 || rotate == 270) {
	  landscape = false;
	} else {
	  landscape = true;
	}
      } else {
	if (rotate == 90 || rotate == 270) {
	  landscape = true;
	}
      }
      
      pageSize = new PageSize(paperWidth,paperHeight);
      if (landscape) {
	pageSize.setOrientation(PageSize.PAGE_ORIENTATION_LANDSCAPE);
      }
    }

    String pageSizeName =  pageSize.getName();
    String sizeNumber = null;
    if(pageSizeName != null) {
      // Paper Size
      // 01 executive
      // 02 letter
      // 03 legal
      // 06 ledger
      // 26 a4
      // 27 a3
      // 80	monarch Env.
      // 81	Com-10 Env.
      // 90	ISO DL Env.
      // 91	ISO C5 Env.
      // 100	ISO B5 Env.
      if ("a3".equals(pageSizeName)) {
	sizeNumber = "27";
      } else if ("a4".equals(pageSizeName)) {
	sizeNumber = "26";
      } else if ("letter".equals(pageSizeName)) {
	sizeNumber = "2";
      } else if ("legal".equals(pageSizeName)) {
	sizeNumber = "3";
      } else if ("executive".equals(pageSizeName)) {
	sizeNumber = "1";
      } else if ("ledger".equals(pageSizeName)) {
	sizeNumber = "6";
      } else if ("monarch".equals(pageSizeName)) {
	sizeNumber = "80";
      } else if ("com-10".equals(pageSizeName)) {
	sizeNumber = "81";
      } else if ("international-dl".equals(pageSizeName)) {
	sizeNumber = "90";
      } else if ("international-c5".equals(pageSizeName)) {
	sizeNumber = "91";
      } else if ("international-b5".equals(pageSizeName)) {
	sizeNumber = "100";
      }
    }
    
    // An unmatched or missing size name writes no paper-size command, so the printer keeps its
    // current paper.
    if (sizeNumber != null) {
      mTmpOut.write(0x1b); 
      mTmpOut.print("&l"+sizeNumber+"A");
    }

    // PCL4 orientation
    // 0 portrait
    // 1 landscape
    // 2 reverse-portrait
    // 3 reverse-landscape
    mTmpOut.write(0x1b);
    if (pageSize.isLandscape()) {
      if (pageSize.isReverse()) {
	mTmpOut.print("&l3O");
      } else {
	mTmpOut.print("&l1O");
      }
    } else {
      if (pageSize.isReverse()) {
	mTmpOut.print("&l2O");
      } else {
	mTmpOut.print("&l0O");
      }
    }

    // sets the left margin
    mTmpOut.write(0x1b);
    mTmpOut.print("&a0L");
    
    // sets the right margin
    mTmpOut.write(0x1b);
    mTmpOut.print("&a0M");
    
    // moves the cursor to the top-left position
    mTmpOut.write(0x1b);
    mTmpOut.print("&a0v0H");

    mTmpOut.write(0x1b);
    // Sets the picture frame height (Y) and width (X) to ten times the page size and anchors it at
    // the cursor (0T); a height of 792 prints as 7920.0.
    mTmpOut.print("*c"+pageSize.getHeight()*10.0+"y"+pageSize.getWidth()*10.0+"x0T");

  }
}
