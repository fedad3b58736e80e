package oracle.xdo.flowgenerator.html;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.io.BufferedRandomAccessFile;
import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.FlowGenerator;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.flowgenerator.common.TmpWriter;

/**
 * HTML generator.  This class collects Paragraph contents
 * and encodes them to the specified character set and
 * writes down to the OutputStream.
 */
public class PagedHTMLGenerator extends HTMLGenerator implements FlowGenerator
{
  private String                      mPagedHTMLFilePath    = null;
  private PagedHTMLRecorder           mPagedHTMLRecorder    = null;
  private RandomAccessFile            mRAFReader            = null;
  private byte                        mCurrentHeadingLevel  = 0;
  private byte                        mCurrentHeadingLevelForNextPage = 0;
  private String[]                    mHeadingIDs = new String[6];
  private String[]                    mHeadingIDsForNextPage = new String[6];

  public static final String PAGE_OFFSET_EXTENTION       = ".rec";
  public static final String BOOKMARK_INFO_EXTENTION     = ".bkm";
  public static final String JAVASCRIPT_LINK_COMMAND     = "jumpToTheDest";
  public static final String UNKNOWN_TOTAL_PAGE_NUMBER   = "???";

  public PagedHTMLGenerator() {}

  private void initBody()
  {
    try
    {
      if (mBodyOut != null) mBodyOut.close();

      /* If this is the first use of mBodyOut, we use memory */
      mBodyOut = new TmpWriter(mProps.mOutputJavaCharset);
      Logger.log("Use memory for temporary storage.", 1);
    }
    catch (IOException ioe)
    {
      // very strange.
      Logger.log("Error happened when creating a temporary file.", 5);
    }
  }

  /**
   * Initialize this generator.
   */
  protected void initDocument()
  {
    try
    {
      mPagedHTMLRecorder = new PagedHTMLRecorder(mPagedHTMLFilePath);

      /* Mark the record files as in process until close() completes them */
      mPagedHTMLRecorder.setComplete(false);
    }
    catch (Throwable t)
    {
      // very strange
      Logger.log("Error happened when creating a record file.", 5);
    }

    super.initDocument();
  }


  /**
   * Print HTML header, header part of XHTML, meta information
   * and style information to the specified OutputStream
   */
  protected void printHTMLHeader(OutputStream out)
  {
    super.printHTMLHeader(out);

    for (int i=1; i<=mCurrentHeadingLevelForNextPage; i++)
        print("<div id=\"" + mHeadingIDsForNextPage[i] + "\">\n", out);
  }

  /**
   * Print HTML trailer, footer part of XHTML
   * to the specified OutputStream
   */
  protected void printHTMLTrailer(OutputStream out)
  {
     if ( 0 < mCurrentHeadingLevel ) {
         for (int i=1; i<=mCurrentHeadingLevel; i++) {
             print("</div>", out);
             mHeadingIDsForNextPage[i] = mHeadingIDs[i];
             mCurrentHeadingLevelForNextPage = mCurrentHeadingLevel;
         }
         print("\n", out);
     }
     super.printHTMLTrailer(out);
  }

  private long mPageOffset = 0;
  private int mPageNumber = 1;

  /* It's OK to write unfinished(non well-formed) html page format into the tmp file */
  private void writePagedHTMLPage(boolean callFromClose)
  {
    try
    {

      printHTMLHeader(mOut);
      mBodyOut.outputTo(mOut); // Dump the mBodyOut into the destination stream.
      initBody();
      if (callFromClose)
          printFooterWhenClose(mOut);
      printHTMLTrailer(mOut);

      /* Everything to be written must be flushed out to the file.
           Since both mOut and mRAFReader use the same file, 'streams' have to be
           flushed out before reading the file using mRAFReader */
      mOut.flush();

      if (mRAFReader == null)
      {
        mRAFReader =
          new RandomAccessFile(mPagedHTMLFilePath,"r");
      }

      mPagedHTMLRecorder.setBookmarkInfo(mCurrentBookmarkEntries);

      long currentSize = mRAFReader.length();
      mPagedHTMLRecorder.setHTMLPageOffset(mPageOffset, currentSize - mPageOffset);
      mPageOffset = currentSize;
    }
    catch (IOException ioe)
    {
      Logger.log("Page is not properly generated.", 5);
    }
  }

  private boolean mIsFirstTimeCalled = true;

  public void newPage()
  {
    Logger.log("newPage is called", 3);

    if (!mIsFirstTimeCalled)
        writePagedHTMLPage(false);
    else
        mIsFirstTimeCalled = false;

    /* Increase the page number */
    mPageNumber++;

    if (! mStack.empty())
      Logger.log("newPage() is called in the middle of table or list.",
                  5);

    setTmpOutputs(mBodyOut);
    printHeader(mBodyOut);

    mStatus = 0;
  }

  /**
   * Called when the scanning of the FO document ends.
   * Writes the last page and closes the files.
   */
  public void close()
  {
    if (!mStack.empty())
        Logger.log("close() is called in the middle of table or list.",
                    5);

    try
    {
        writePagedHTMLPage(true);

        if (mProps.mCSSEmbedding.equals("externalize"))
            mCSS.outputToTmpFile();

        closeStreams();

        /* Finally, close the Recorder */
        mPagedHTMLRecorder.setComplete(true);
    }
    catch (IOException e)
    {
        Logger.log(e);
    }
    finally
    {
        mPagedHTMLRecorder.closeFile();
        mPagedHTMLRecorder = null;

        try
        {
            if (mOut != null)
                closeStreams();
            if (mRAFReader != null)
                mRAFReader.close();
        }
        catch (IOException e)
        {
            Logger.log(e);
        }
        mRAFReader = null;
    }

    initProperties();
  }

  /**
   * Set contextual properties.
   *
   * @param props Properties
   *
   * @see HTMLGenProps
   */
  public void setProperties(Properties props)
  {
      super.setProperties(props);

      if (props != null)
      {
        mPagedHTMLFilePath  = props.getProperty("paginated-html-filepath");
      }
  }

  private ArrayList<PagedHTMLBookmark> mBookmarkEntries         = new ArrayList<PagedHTMLBookmark>(10);
  private ArrayList<PagedHTMLBookmark> mCurrentBookmarkEntries  = new ArrayList<PagedHTMLBookmark>(0);

  public void storeBookmarkInfo(String thisID, String parentID, String internalDest, String title)
  {
      if (parentID == null || parentID.length() == 0)
        parentID = "root";

      PagedHTMLBookmark bookmarkEntry = new PagedHTMLBookmark(-1, thisID, parentID, internalDest, title);
      mBookmarkEntries.add(bookmarkEntry);
  }

  public void setLinkDestInfo(String internalDest)
  {
    if (internalDest == null)
        return;

    for (int i=0; i<mBookmarkEntries.size(); i++) {
      PagedHTMLBookmark bookmarkEntry = mBookmarkEntries.get(i);

      if (bookmarkEntry.getInternalDest().equals(internalDest)) {
        bookmarkEntry.setPagenum(mPageNumber-1);

        mCurrentBookmarkEntries.add(bookmarkEntry);
        mBookmarkEntries.remove(i);
        return;
      }
    }

    if (!(internalDest.startsWith("page-total-master") || internalDest.equals("page-total"))) {
      PagedHTMLBookmark linkTargetEntry = new PagedHTMLBookmark(mPageNumber-1, "LNKDST", "null", internalDest, "null");
      mCurrentBookmarkEntries.add(linkTargetEntry);
    }
  }

  private String getLinkDestID(Paragraph para)
  {
    Vector vec = para.getContents();

    for (int i = 0; i < vec.size(); i++)
    {
      Chunk c = (Chunk) vec.elementAt(i);

      // chunk type 4 is a link destination
      if (c.getType() == 4)
      {
        return ((LinkDest)c).getLinkID();
      }
    }
    return "";
  }

  private void putDivForRedBox(Paragraph para)
  {
    byte headingLevel = (byte)para.getHeaderLevel();

    if (0 < headingLevel && headingLevel < 6 ) {
        String destID = getLinkDestID(para);
        if (destID == null || destID.length() <= 0)
            // no internal link
            return;

        if (headingLevel <= mCurrentHeadingLevel) {
            for (int i=0; i<mCurrentHeadingLevel - headingLevel + 1; i++)
                mTmpOut.print("</div>");
            mTmpOut.print("\n");
        }
        mTmpOut.print( "<div id=\"" + destID  + "\">\n" );
        mHeadingIDs[headingLevel] = destID;
        mCurrentHeadingLevel   = headingLevel;
    }
  }

  public void addParagraph(Paragraph para)
  {
    putDivForRedBox(para);
    super.addParagraph(para);
  }

  public int getCurrentPageNumber()
  {
      // mPageNumber is already the next page's number while a page is being built
      return mPageNumber - 1;
  }

  /**
   * This class maintains RandomAccessFiles for HTML data recording.
   * <dl>
   * <dt> Record file(rec) </dt>
   * <dd> RandomAccess file for offset,length of each page. <br>
   *     Offset is recorded in a form of 10-digits. <br>
   *     Length is recorded in a form of 10-digits. <br>
   * </dd>
   * </dl>
   */
  private class PagedHTMLRecorder
  {
    BufferedRandomAccessFile pageOffsetRAF          = null;
    BufferedRandomAccessFile bookmarkInfoRAF        = null;
    DecimalFormat            decimalFormat          = null;

    private PagedHTMLRecorder(String pagedHTMLFilePath) throws IOException
    {
      decimalFormat = new DecimalFormat("0000000000");

      /* Delete files if there are with the same name */
      File pageOffsetFile = new File(pagedHTMLFilePath + PAGE_OFFSET_EXTENTION);
      pageOffsetFile.delete();

      File bookmarkFile = new File(pagedHTMLFilePath + BOOKMARK_INFO_EXTENTION);
      bookmarkFile.delete();

      pageOffsetRAF =
        new BufferedRandomAccessFile(pagedHTMLFilePath + PAGE_OFFSET_EXTENTION, "rw",
                                    2048);

      bookmarkInfoRAF =
        new BufferedRandomAccessFile(pagedHTMLFilePath + BOOKMARK_INFO_EXTENTION, "rw",
                                    2048);
    }

    private void setComplete(boolean flag) throws IOException
    {
      pageOffsetRAF.seek(0);
      bookmarkInfoRAF.seek(0);

      if (flag) {
           byte[] b = new byte[]{'C','O','M','P','L','E','T','E','D', 0x0D};

           pageOffsetRAF.write(b);
           bookmarkInfoRAF.write(b);
      }
      else  {
           byte[] b = new byte[]{'I','N','P','R','O','C','E','S','S', 0x0D};

           pageOffsetRAF.write(b);
           bookmarkInfoRAF.write(b);
      }
    }

    private void setHTMLPageOffset(long offset, long length) throws IOException
    {
      pageOffsetRAF.write(decimalFormat.format(offset).getBytes());
      pageOffsetRAF.writeByte(' ');
      pageOffsetRAF.write(decimalFormat.format(length).getBytes());
      pageOffsetRAF.writeByte(0x0D);

      pageOffsetRAF.flush();
    }

    private void setBookmarkInfo(ArrayList<PagedHTMLBookmark> currentBookmarkEntries) throws IOException {
      for (int i=0; i<currentBookmarkEntries.size(); i++) {
         PagedHTMLBookmark bookmarkEntry = currentBookmarkEntries.get(i);

         String pagenum = String.valueOf(bookmarkEntry.getPagenum());
         bookmarkInfoRAF.write(pagenum.getBytes());
         bookmarkInfoRAF.writeByte(' ');

         bookmarkInfoRAF.write(bookmarkEntry.getID().getBytes());
         bookmarkInfoRAF.writeByte(' ');

         bookmarkInfoRAF.write(bookmarkEntry.getParentID().getBytes());
         bookmarkInfoRAF.writeByte(' ');

         bookmarkInfoRAF.write(bookmarkEntry.getInternalDest().getBytes());
         bookmarkInfoRAF.writeByte(' ');

         String encodedTitle = URLEncoder.encode(bookmarkEntry.getTitle(), "UTF-8");
         bookmarkInfoRAF.write(encodedTitle.getBytes());
         bookmarkInfoRAF.writeByte(0x0D);
      }
      currentBookmarkEntries.clear();
    }

    private void closeFile()
    {
      try {
          pageOffsetRAF.close();
          bookmarkInfoRAF.close();
      }
      catch (Throwable t)
      {
        // Let it go : anyway it's the end of process
      }
    }
  }
}
