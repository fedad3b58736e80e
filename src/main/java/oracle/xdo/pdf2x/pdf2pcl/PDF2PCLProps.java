/*
 * Holds the PDF-to-PCL conversion options as public fields. init resets them to defaults,
 * setProperty fills them one key at a time, and getProperties turns them back into a Properties
 * table. The key strings in setProperty and getProperties must stay in step so that a round trip
 * keeps each value.
 */
package oracle.xdo.pdf2x.pdf2pcl;

import java.util.Properties;

import oracle.xdo.generator.pdf.PropsUtil;

/**
 * This class holds configurable options for PDF2PCL.
 */
public class PDF2PCLProps
{
  /**
   * init sets both passwords to empty strings, not null; the open- and permissions-password keys
   * set them.
   */
  public String mUserPass;
  public String mOwnerPass;

  public String mSystemTempDir;

  /**
   * The only numeric option; it defaults to 1 and setProperty parses it from text.
   */
  public int mCopies;
  /**
   * Null here and in the fields below means the option was never set, and getProperties leaves out
   * that key.
   */
  public String mMediaSizeName;
  public String mMediaTray;
  public String mPageOrientation;
  public String mPageRanges;
  public String mSides;
  public String mPageWidth;
  public String mPageHeight;
  
  /**
   * Calls init, so a new object already holds the defaults.
   */
  public PDF2PCLProps()
  {
    init();
  }

  public void init()
  {
    // Defaults to the JVM's java.io.tmpdir location.
    mSystemTempDir = System.getProperty("java.io.tmpdir");
    mUserPass = "";
    mOwnerPass = "";

    mCopies = 1;
    mMediaSizeName = null;
    mMediaTray = null;
    mPageOrientation = null;
    mPageRanges = null;
    mSides = null;

    mPageWidth = null;
    mPageHeight = null;
  }

  public void setProperty(String key, String val)
  {
    // val must not be null. An empty value is ignored, so it cannot clear an earlier setting. A
    // key that matches no branch below changes nothing.
    if (val.length() <= 0)
      return;
    
    if (key.equals("system-temp-dir"))
    {
      mSystemTempDir = val;
    }
    else if (key.equals("pdf-open-password"))
    {
      mUserPass = val;
    }
    else if (key.equals("pdf-permissions-password"))
    {
      mOwnerPass = val;
    }
    else if (key.equals("pdf2x-copies"))
    {
      // Integer.parseInt throws NumberFormatException for text such as "two", and mCopies keeps
      // its old value.
      mCopies = Integer.parseInt(val);
    }
    else if (key.equals("pdf2x-media-size-name"))
    {
      mMediaSizeName = val;
    }
    else if (key.equals("pdf2x-media-tray"))
    {
      mMediaTray = val;
    }
    else if (key.equals("pdf2x-page-orientation"))
    {
      mPageOrientation = val;
    }
    else if (key.equals("pdf2x-page-ranges"))
    {
      mPageRanges = val;
    }
    else if (key.equals("pdf2x-sides"))
    {
      mSides = val;
    }
    else if (key.equals("pdf2x-page-width"))
    {
      mPageWidth = val;
    }
    else if (key.equals("pdf2x-page-height"))
    {
      mPageHeight = val;
    }
  }

  public Properties getProperties()
  {
    Properties props = new Properties();
    // The temp dir, both passwords and the copy count are always put. The rest are put only when
    // set: after setProperty("pdf2x-sides", "duplex"), the result has pdf2x-sides but no page
    // width key.
    PropsUtil.putString(props, "system-temp-dir", mSystemTempDir);
    PropsUtil.putString(props, "pdf-open-password", mUserPass);
    PropsUtil.putString(props, "pdf-permissions-password", mOwnerPass);

    PropsUtil.putInt(props, "pdf2x-copies", mCopies);
    if (mMediaSizeName != null)
      PropsUtil.putString(props,"pdf2x-media-size-name", mMediaSizeName);

    if (mMediaTray != null)
      PropsUtil.putString(props, "pdf2x-media-tray", mMediaTray);
    
    if (mPageOrientation != null)
      PropsUtil.putString(props, "pdf2x-page-orientation", mPageOrientation);

    if (mPageRanges != null)
      PropsUtil.putString(props, "pdf2x-page-ranges", mPageRanges);

    if (mSides != null)
      PropsUtil.putString(props, "pdf2x-sides", mSides);

    if (mPageWidth != null)
      PropsUtil.putString(props, "pdf2x-page-width", mPageWidth);
    
    if (mPageHeight != null)
      PropsUtil.putString(props, "pdf2x-page-height", mPageHeight);

    return props;
  }

  /**
   * String representation.  Used mostly for debugging.
   */
  public String toString()
  {
    // Lists the fields by name in alphabetical order, one per line, with no newline after the last
    // entry.
    String rtn = "";
    rtn += "Copies=" + Integer.toString(mCopies) + "\n";
    rtn += "MediaSizeName=" + mMediaSizeName + "\n";
    rtn += "MediaTray=" + mMediaTray + "\n";
    rtn += "OwnerPass=" + mOwnerPass + "\n";
    rtn += "PageHeight=" + mPageHeight + "\n";
    rtn += "PageOrientation=" + mPageOrientation + "\n";
    rtn += "PageRanges=" + mPageRanges + "\n";
    rtn += "PageWidth=" + mPageWidth + "\n";
    rtn += "Sides=" + mSides + "\n";
    rtn += "SystemTempDir=" + mSystemTempDir + "\n";
    rtn += "UserPass=" + mUserPass;
    
    return rtn;
  }
}
