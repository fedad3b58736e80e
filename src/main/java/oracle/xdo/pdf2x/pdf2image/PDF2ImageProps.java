package oracle.xdo.pdf2x.pdf2image;

import java.util.Properties;

import oracle.xdo.generator.pdf.PropsUtil;

public class PDF2ImageProps {
  /** system temporary directory */
  public String mSystemTempDir;
  /** PDF User (open)password */
  public String mUserPass;
  /** PDF Owner (permission)password */
  public String mOwnerPass;
  /** Page ranges to be converted (optional) */
  public String mPageRanges;
  /** Custom page width (optional) */  
  public String mPageWidth;
  /** Custom page height (optional) */
  public String mPageHeight;
  /** Number of DPIs (dots per inch) as output resolution */
  public String mOutputDPI;
  /** Output image size scale in percent */
  public String mOutputScale;

  //=================================
  // operations against properties
  //=================================
  public void init() {
    mSystemTempDir = System.getProperty("java.io.tmpdir");
    mUserPass = "";
    mOwnerPass = "";
  }

  public PDF2ImageProps() {
    init();
  }
  // end of Constructor
  
  /** Set key-value to this object. */
  public void setProperty(String key, String val ) {
    if (val.length() <= 0 ) {
      // ignore an empty value
    } else if (key.equals( "system-temp-dir" ) ) {
      mSystemTempDir = val;
    } else if (key.equals( "pdf-open-password" ) ) {
      mUserPass = val;
    } else if (key.equals( "pdf-permissions-password" ) ) {
      mOwnerPass = val;
    } else if (key.equals( "pdf2x-page-ranges" ) ) {
      mPageRanges = val;
    } else if (key.equals( "pdf2x-page-width" ) ) {
      mPageWidth = val;
    } else if (key.equals( "pdf2x-page-height" ) ) {
      mPageHeight = val;
    } else if (key.equals( "pdf2x-output-resolution" ) ) {
      mOutputDPI = val;
    } else if (key.equals( "pdf2x-output-scale" ) ) {
      mOutputScale = val;
    }
  }
  // end of setProperty
  
  /** Returns these settings as a Properties object. */
  public Properties getProperties() {
    Properties props = new Properties();
    PropsUtil.putString( props, "system-temp-dir", mSystemTempDir);
    PropsUtil.putString( props, "pdf-open-password", mUserPass);
    PropsUtil.putString( props, "pdf-permissions-password", mOwnerPass);
    if( mPageRanges != null ) PropsUtil.putString( props, "pdf2x-page-ranges", mPageRanges);
    if( mPageWidth != null ) PropsUtil.putString( props, "pdf2x-page-width", mPageWidth);
    if( mPageHeight != null ) PropsUtil.putString( props, "pdf2x-page-height", mPageHeight);
    if( mOutputDPI != null ) PropsUtil.putString( props, "pdf2x-output-resolution", mOutputDPI);
    if( mOutputScale != null ) PropsUtil.putString( props, "pdf2x-output-scale", mOutputScale);
    return props;
  }

  /** Returns a String which shows setting parameters */
  public String toString() {
    String rtn = "OutputResolution=" + mOutputDPI +"\n";
    rtn += "OutputScale=" + mOutputScale +"\n";
    rtn += "OwnerPass=" + mOwnerPass +"\n";
    rtn += "PageHeight=" + mPageHeight +"\n";
    rtn += "PageRanges=" + mPageRanges +"\n";
    rtn += "PageWidth=" + mPageWidth +"\n";
    rtn += "SystemTempDir=" + mSystemTempDir +"\n";
    rtn += "UserPass=" + mUserPass;
    return rtn;
  }

}
