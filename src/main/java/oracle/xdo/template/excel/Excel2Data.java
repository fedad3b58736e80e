/*
 * Converts an Excel workbook into data output as XDO XML, plain XML or CSV. A caller names the
 * source with loadExcel (a path or a stream), optionally adds properties through setConfig and
 * picks the format with setOutputType, then calls generate. Each generate call opens a Workbook
 * from the stored source and properties, builds a BookManager over the workbook's defined names,
 * passes it to the writer for the chosen format and closes the workbook. The main method runs the
 * same sequence from command-line arguments.
 */
package oracle.xdo.template.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.object.BookManager;

public class Excel2Data 
{
  public static final byte OUTPUT_TYPE_XDOXML = 1;
  public static final byte OUTPUT_TYPE_XML    = 2;
  public static final byte OUTPUT_TYPE_CSV    = 3;
  private Workbook mWorkbook =null;  
  private int mOutputType = OUTPUT_TYPE_XDOXML;
  private Properties mProperties;  
  /**
   * Holds the template source; when both a path and a stream have been set, initWorkbook uses the
   * path.
   */
  private TemplateArgument mTemplate =new TemplateArgument();
   
  public Excel2Data()
  { 
    mProperties = new Properties();
  }

  public void setOutputType(byte outType)
  {
    // Values 0 to 3 are stored; anything else is only logged at level 5, and the previous type is
    // kept.
    if(0<=outType && outType<=3)
      mOutputType=outType;
    else
      Logger.log(this,"Output type "+outType+" is incorrect.",5);    
  }

  public void loadExcel(String xlsFile)
       throws IOException, XDOException
  {
    try
    {
      // Only records the path after checking that the file exists; the workbook is opened later,
      // by generate. Any exception from the check is swallowed and reported as the same
      // IOException.
      if((new File(xlsFile)).exists())
      { mTemplate.mPath = xlsFile; return; }
    }catch(Exception exc){}

    throw new IOException(xlsFile +" is not existed or accessible.");
  }
  public void loadExcel(InputStream inStream)
       throws NullPointerException
  { 
    if(inStream != null)
    { mTemplate.mInputStream=inStream;return; }   
    else
      throw new NullPointerException("The argument is null."); 
  }
  
  public void generate(String outFile)
       throws IOException, XDOException
  {  
    // This call sits outside the try, so if opening the workbook fails, the finally block is never
    // reached.
    initWorkbook();
    FileOutputStream outStream=null;
    try
    {
      Vector namesVector = mWorkbook.getNames();
      BookManager bookManager = new BookManager(mWorkbook,namesVector);
      outStream=new FileOutputStream(outFile);

      switch(mOutputType)
      {
        case OUTPUT_TYPE_XDOXML:
          generateXDOXML(outStream,bookManager);break;
        case OUTPUT_TYPE_XML:
          generateXML(outStream,bookManager);break;
        case OUTPUT_TYPE_CSV:
          generateCSV(outStream,bookManager);break;
      }
    }
    finally
    {
      // The file stream is closed before the workbook, and both happen even when generation
      // throws.
      if(outStream != null) outStream.close();
      finishWorkbook();
    }
  }
  
  /**
   * Same dispatch as the file variant, but the caller's stream is left open; only the workbook is
   * closed.
   */
  public void generate(OutputStream outStream)
       throws IOException, XDOException
  {  
    initWorkbook();
    try
    {
      Vector namesVector = mWorkbook.getNames();
      BookManager bookManager = new BookManager(mWorkbook,namesVector);
 
      switch(mOutputType)
      {
        case OUTPUT_TYPE_XDOXML:
          generateXDOXML(outStream,bookManager);break;
        case OUTPUT_TYPE_XML:
          generateXML(outStream,bookManager);break;
        case OUTPUT_TYPE_CSV:
          generateCSV(outStream,bookManager);break;
      }
    }
    finally
    {
      finishWorkbook();
    }
  }
  
  
  public void setConfig(String propName,String propValue)
  {
    mProperties.put(propName,propValue);
  }  
  /**
   * Replaces the whole property set, so pairs added earlier with setConfig(name, value) are
   * dropped, and later single-property calls write into the supplied object.
   */
  public void setConfig(Properties prop)
  {
    mProperties = prop; 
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
  public void setConfig(InputStream configInStream) throws IOException
  { 
    mProperties.load(configInStream); 
  } 

  public static void printUsage()
  {
    Logger.log("usage ::: java oracle.xdo.template.excel.Excel2Data [-debug] [-property PropName PropValue] (-csv || -xml || -xdoxml) (inExcel) [outCSV]",5);
    Logger.log("(xxx) is a mandatory",5);
    Logger.log("[xxx] is an option",5);
  }

  /**
   * The command line that printUsage describes; without an output file the result goes to
   * standard output.
   */
  public static void main(String[] args)
  {
    Excel2Data e2d = new Excel2Data();
    String[] files = new String[2];
    int count = 0;
    byte type = 0;
    // The last of -csv, -xml and -xdoxml wins. The first two other arguments become the input and
    // output files, and any further ones are ignored. For example, "-property k v -xml in.xls"
    // stores k=v, sets type 2 and writes in.xls as XML to standard output. A "-property" followed
    // by fewer than two arguments is taken as a file name.
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equals("-debug"))
        Logger.setLevel(1);
      else if (args[i].equals("-property") && i + 2 < args.length)
      {
        e2d.setConfig(args[i + 1], args[i + 2]);
        i = i + 2;
      }
      else if (args[i].equals("-csv"))
        type = OUTPUT_TYPE_CSV;
      else if (args[i].equals("-xml"))
        type = OUTPUT_TYPE_XML;
      else if (args[i].equals("-xdoxml"))
        type = OUTPUT_TYPE_XDOXML;
      else if (count < 2)
        files[count++] = args[i];
    }
    // Both an output type and an input file are required; otherwise usage is logged and the
    // process exits with status 1.
    if (type == 0 || count == 0)
    {
      printUsage();
      System.exit(1);
    }
    try
    {
      e2d.setOutputType(type);
      e2d.loadExcel(files[0]);
      if (files[1] != null)
        e2d.generate(files[1]);
      else
      {
        e2d.generate(System.out);
        System.out.flush();
      }
    }
    catch (Exception e)
    {
      Logger.log(e);
      System.exit(1);
    }
  }

  /**
   * Builds a fresh Workbook on every generate call.
   */
  private void initWorkbook() throws IOException
  {
    if(mTemplate.mPath != null)
      mWorkbook = new Workbook(mTemplate.mPath,mProperties);
    else
      mWorkbook = new Workbook(mTemplate.mInputStream,mProperties);
  }   
  private void finishWorkbook() throws IOException
  {
    mWorkbook.close();
  } 


  private void generateXDOXML(OutputStream outStream, BookManager bookManager)
          throws IOException, XDOException
  {
    // Only the XDO XML format runs process first; its false argument fills the parameter that
    // ExcelController fills with its XLIFF-extraction flag.
    bookManager.process(false,mProperties);
    bookManager.generateXDOXML(outStream,mProperties);
  }
  private void generateXML(OutputStream outStream, BookManager bookManager)
          throws IOException, XDOException
  {
    bookManager.generateXML(outStream);
  }
  private void generateCSV(OutputStream outStream, BookManager bookManager)
          throws IOException, XDOException
  {
    bookManager.generateCSV(outStream);
  }

}
