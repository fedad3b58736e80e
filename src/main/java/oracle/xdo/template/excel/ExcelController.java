/*
 * Turns an Excel template into an XSL stylesheet and, when the data stage runs, into a filled-in
 * workbook. generateXSL opens the template Workbook with the configured properties, builds a
 * BookManager over the workbook's defined names, and writes the XSL file plus optional XLIFF
 * output. process adds a second stage: it transforms the XML data with that XSL into a temporary
 * action-language file. It then hands that file to a BookDataParser together with the template
 * workbook, translation units and output target. Setters must be called before generateXSL or
 * process, and only process closes the template workbook.
 */
package oracle.xdo.template.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.xml.XSLTWrapper;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.object.BookManager;
import oracle.xdo.template.excel.render.BookDataParser;
import oracle.xdo.template.excel.xliff.XLIFFUtil;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Generate xsl from excel template
 */
 

public class ExcelController 
{
  private Workbook mWorkbook_template =null;  
  private Vector mNamesVector;
  /**
   * Set only when the template has at least one name, so process can treat null as "no XSL".
   */
  private BookManager bookManager = null;

  /**
   * True when mXMLStream was opened here from a path, which tells processActionLanguage to close
   * it.
   */
  private boolean mXMLFile = false;
  private InputStream mXMLStream = null;
  private File mXSLFile = null;
  private String mXSLFilename = null;

  private Properties mProperties;
  private String mOutputMarkup=null;
  private boolean mNewSheet=false;
  /**
   * Filled in openExcelTemplate, falling back to java.io.tmpdir; holds the temporary XSL and
   * action-language files and the default XLIFF path for stream templates.
   */
  String mTempDir = null;
  private String mRandStr = null;
  private TemplateArgument mTemplate;

  private BookDataParser mBookDataParser;

  private boolean mToExtractXLIFF = false;
  private OutputStream mXliffOutput = null;
  private XMLDocument mInXliffDoc = null;

  /**
   * Either an OutputStream or a file-path String, handed unchanged to BookDataParser.
   */
  private Object mOutput = null;
  
  private XLIFFUtil mXLiffUtil;

  public ExcelController()
  {
    mTemplate = new TemplateArgument();
    mProperties = new Properties();
    mXLiffUtil = new XLIFFUtil();
    Logger.init();
  }

  /**
   * @params prop properties for excel
   */  
  public void setConfig(Properties prop)
  {
    // Replaces the property map; a null is allowed here because openExcelTemplate substitutes an
    // empty map.
    mProperties = prop;
  }
  public void setConfig(InputStream configInStream) throws IOException
  { 
    mProperties.load(configInStream); 
  }
  public void setConfig(String configFile) throws IOException
  {
    FileInputStream inStream = new FileInputStream(configFile);
    try
    {
      setConfig(inStream);
    }
    finally
    {
      inStream.close();
    }
  }
  /**
   * @params extractXLIFF whether extract XLIFF Input
   */  
  public void setExtractXLIFF(boolean extractXLIFF)
  {
    mToExtractXLIFF = extractXLIFF;
  }
  /**
   * @params propName   name of property
   * @params propValue  value of property
   */  
  public void setConfig(String propName,String propValue)
  {
    mProperties.put(propName,propValue);
  }

  /**
   * Sets the path of the excel template.
   * 
   * @param inExcelFile
   * @exception IOException
   */
  public void setTemplate(String inExcelFile) throws IOException
  {
    if((new File(inExcelFile)).exists())
    { mTemplate.mPath = inExcelFile; return; }   
    
    throw new IOException(inExcelFile +" is not existed or accessible.");
  }
  public void setTemplate(InputStream inStream)  throws NullPointerException
  { 
    if(inStream != null)
    { mTemplate.mInputStream=inStream;return; }   
    else
      throw new NullPointerException("The argument is null."); 
  }
  
  public void setData(InputStream xmlStream)  throws Exception  
  { 
    mXMLStream=xmlStream;
    mXMLFile = false;
  }
  public void setData(String xmlPath)  throws Exception
  { 
    // Opens the file immediately; the stream stays open until processActionLanguage closes it.
    mXMLStream=new FileInputStream(xmlPath);
    mXMLFile = true;
  }
  public void setXLIFFInput(String inXliffFile) throws Exception
  { 
    // Parses the XLIFF into a DOM now; processActionLanguage later turns it into translation units
    // for BookDataParser. Loading it also switches extraction on.
    if((new File(inXliffFile)).exists())
    {
      FileInputStream xmlStream =new FileInputStream(inXliffFile);
      try
      {
        DOMParser parser = new DOMParser();
        parser.parse(xmlStream);
        mInXliffDoc=parser.getDocument();
      }
      finally
      {
        xmlStream.close();
      }

      mToExtractXLIFF = true;

      return;
    }   
    
    throw new Exception(inXliffFile +" is not existed or accessible.");   
  }  
  public void setOutput(OutputStream outStream)
  {
    mOutput = outStream;
  }
  public void setOutput(String outExcelFile)
  {
    mOutput = outExcelFile;
  }
  public void setXSLOutput(String outFile)
  {
    mXSLFilename =outFile;    
  }
  public void setXLIFFOutput(OutputStream outStream)
  { mXliffOutput = outStream; }
  public void setXLIFFOutput(String path) 
          throws IOException
  {
    // A null path selects the default from getDefaultXliffOutput, for example the template path
    // with its extension replaced by "xlf".
    if(path == null) path = getDefaultXliffOutput();

    mXliffOutput = new FileOutputStream(path);
    setXLIFFOutput(mXliffOutput);
  }
  
  /**
   * Start generating the xsl from excel template
   *   
   * @exception Exception
   */
  public void process() throws IOException, XDOException, Exception
  {
    try
    {
      generateXSL();
      // A template without names gives no XSL to apply.
      if (bookManager == null)
      {
        throw new XDOException("The template has no XDO names.");
      }
      processActionLanguage();
    }
    finally
    {
      // Closed whether XSL generation, the name check or the data stage failed.
      if (mWorkbook_template != null) mWorkbook_template.close();
    }
  }



  public void generateXSL()
       throws IOException, XDOException
  {  
    openExcelTemplate();  
    mNamesVector = mWorkbook_template.getNames();   
    // nothing is generated when the book has no names
    if( mNamesVector != null && mNamesVector.size() != 0 )
    {
      // Parsing must come first, because the XSL and XLIFF writers both read the BookManager it
      // builds.
      parseExcelTemplate();   
      /* Output XSL File */
      generateXSLTOutput();   
      generateXLIFFOutput();
    }
  }  
  private void openExcelTemplate()
       throws IOException, XDOException
  {
    if(mProperties == null)
    { mProperties = new Properties(); }

    /* set system temp directory*/
    mTempDir = mProperties.getProperty(ExcelConstants.SYSTEM_TEMP_DIR );   
    // The fallback is written back into the properties, so the Workbook, BookManager and XSLT
    // transform, which all receive mProperties, use the same directory.
    if( (mTempDir == null) || (mTempDir.length() == 0) )
    { 
      mTempDir = System.getProperty("java.io.tmpdir");
      mProperties.put(ExcelConstants.SYSTEM_TEMP_DIR , mTempDir);
    }

    mOutputMarkup = mProperties.getProperty( ExcelConstants.EXCEL_OUTPUT_MARKUP );   
    // Only a case-insensitive "true" sets the flag, and a later call never clears it.
    if( "true".equalsIgnoreCase( mProperties.getProperty( ExcelConstants.EXCEL_OUTPUT_NEWSHEET ) ) )
    {
      mNewSheet = true;
    }
    
    if(mTemplate.mPath != null)
      mWorkbook_template = new Workbook(mTemplate.mPath,mProperties);
    else
      mWorkbook_template = new Workbook(mTemplate.mInputStream,mProperties);
  }

  private void parseExcelTemplate()
  {
    bookManager = new BookManager(mWorkbook_template,mNamesVector);
    bookManager.process(mToExtractXLIFF,mProperties);   
  }

  private void generateXSLTOutput()
       throws IOException
  {
    FileOutputStream xslOutStream=null; 
    if(mXSLFilename != null)
    {
      mXSLFile = new File(mXSLFilename);
      xslOutStream = new FileOutputStream(mXSLFile);
    }
    else
    {
      // The prefix is 0 to 999, e.g. "417xdoXSL", and is reused for the action-language file. With
      // an explicit XSL filename mRandStr stays null, and the later prefix becomes "nullxdoAL";
      // that XSL file is kept.
      int rand = (int)(Math.random() * 1000.0);
      mRandStr =Integer.toString(rand);
      String prefix =mRandStr+"xdoXSL";

      mXSLFile = TmpFile.createTmpFile(prefix, ".xsl", mTempDir);
      xslOutStream = new FileOutputStream(mXSLFile);
    }
    try
    {
      bookManager.generateXSLT(xslOutStream);
    }
    finally
    {
      // Closed even when XSLT generation throws.
      xslOutStream.close();
    }
  }

  /**
   * Start processing actual process via Action Language
   * call this if you already have the following parameter.
   *  1. xsl :: Excel Document
   *  2. data :: XML data
   *  3. output :: Output stream
   */
  private void processActionLanguage()
          throws Exception
  {
    //------------------------------------------------------
    String prefix =mRandStr+"xdoAL";
    File alFile = TmpFile.createTmpFile(prefix, ".xml", mTempDir);
    FileOutputStream alOutStream = new FileOutputStream(alFile);

    FileInputStream xslInStream = null;
    try
    {
      xslInStream = new FileInputStream(mXSLFile);
      XSLTWrapper newXslt =new XSLTWrapper(mProperties);
      // mXMLStream is the data from setData; mXSLFile was written by generateXSLTOutput earlier in
      // the same process call.
      newXslt.transform(mXMLStream,xslInStream,alOutStream);
    }
    finally
    {
      // Only streams opened from a path in setData are closed here; a caller-supplied stream is
      // left open.
      if(mXMLFile) mXMLStream.close();
      if(xslInStream != null) xslInStream.close();
      alOutStream.close();
    }

    //------------------------------------------------------
    
    Hashtable units=null;
    // Translation units exist only when an XLIFF input was loaded; otherwise null is passed.
    if(mInXliffDoc != null)
      units = XLIFFUtil.XLIFF2TransUnits(mInXliffDoc);

    FileInputStream alInStream = new FileInputStream(alFile);
    try
    {
      mBookDataParser = new BookDataParser(mWorkbook_template,mOutputMarkup,mNewSheet,units,mOutput);
      mBookDataParser.parserXMLDocument(alInStream);
    }
    finally
    {
      alInStream.close();

      // In debug mode both temporary files are kept. Otherwise the action-language file is
      // removed, and the XSL file is removed too unless the caller named it.
      if(!Logger.isDebugMode())
      {
        alFile.delete();
        if(mXSLFilename == null) mXSLFile.delete();
      }
    }
  }


///////////////////////////////XLIFF//////////////////////////////////////////
  private String getDefaultXliffOutput()
  {
    StringBuffer buffer = new StringBuffer();
    if(mTemplate.mPath != null)
    {
      // For "in/report.xls", pos is 9, so the prefix "in/report." gets "xlf" appended, giving
      // "in/report.xlf"; a path with no dot yields just "xlf".
      int pos = mTemplate.mPath.lastIndexOf(".");
      buffer.append(mTemplate.mPath.substring(0,pos+1));
      buffer.append("xlf");
    }
    else
    {
      // Stream templates have no path, so the file goes in the temp directory that
      // openExcelTemplate set.
      buffer.append(mTempDir);
      buffer.append("/");
      buffer.append(mXLiffUtil.getDefaultXliffFilename());
    }

    return buffer.toString();
  }

  private void generateXLIFFOutput()
       throws IOException
  {    
    // With extraction on and no output given, a default file is opened; bookManager receives the
    // flag and stream either way.
    if(mToExtractXLIFF && mXliffOutput == null)
    {
      String path = null;
      this.setXLIFFOutput(path);
    }

    bookManager.generateXLIFFOutput(mToExtractXLIFF,mXliffOutput,mProperties);
  }  

  
}
