/*
 * Runs a SAX parse of an XML file or input source into an ItemContentHandler, whose data model and
 * status flag callers read back afterwards. The status flag is cleared while parsing and reports
 * whether the run succeeded; errors are printed rather than thrown.
 */
package oracle.xdo.template.fo.xml2xsd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.SAXParser;
import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Document parser class for xml2xsd.
 */
public class DocumentParser
{
  private ItemContentHandler mContentHandler = new ItemContentHandler();

  public DocumentParser()
  {
  }
  
  public void parse (File inFile, ErrorHandler errHan)
  {
    InputStream bis = null;
    // If opening the file throws, the saved status is not restored and the flag stays false.
    boolean oldStatus = mContentHandler.mStatus;
    try 
    {
      mContentHandler.mStatus = false;
      bis = new FileInputStream (inFile);
      parse (new InputSource (bis), errHan);
      mContentHandler.mStatus = oldStatus;
    } 
    catch (Exception ex) 
    {
      ex.printStackTrace ();
    }
    finally
    {
      try { 
        if (bis != null) bis.close (); 
      } catch (IOException ex) { }
    }
  }

  public void parse (InputSource inSource, ErrorHandler errHan)
  {
    boolean oldStatus = mContentHandler.mStatus;
    SaxErrorHandler ourErrHandler = null;
    long time1 = System.currentTimeMillis();
    SAXParser parser = new SAXParser ();
    parser.setContentHandler (mContentHandler);
    // Without a caller handler, a local SaxErrorHandler is installed so that its error and fatal
    // counts can be checked after the parse.
    if (errHan == null)
    {
      ourErrHandler = new SaxErrorHandler ();
      errHan = ourErrHandler;
    }
    parser.setErrorHandler (errHan);

    try 
    {
      mContentHandler.mStatus = false;
      parser.parse (inSource);
      // The flag is restored only when parse returns normally; after a caught exception it stays
      // false.
      mContentHandler.mStatus = oldStatus;
    } 
    catch (XMLParseException ex) {
      ex.printStackTrace ();
    }
    catch (SAXException ex) {
      ex.printStackTrace ();
    }
    catch (IOException ex) {
      ex.printStackTrace ();
    }
    
    /* if the status flag is true at this point, we know it was either true from 
    ** the start or set so in the process of parsing, so we can now handle
    ** the SAX parser running an errorHandler that resets it to false
    */  
    if (ourErrHandler != null && 
      ourErrHandler.getErrorCount() + ourErrHandler.getFatalCount() > 0)
    {
      mContentHandler.mStatus = false;
    }
    long time2 = System.currentTimeMillis();
    Logger.log (this, "Time parsing XML to XSD for optimization: "
                + String.valueOf(time2 - time1) + " msecs", 2);
  }

  public ItemData[] getItemData ()
  {
    // Returns the model's array as built on its first getAllItems call.
    return mContentHandler.mDataModel.getAllItems ();
  }
    
  public boolean getStatus ()
  {
    return mContentHandler.mStatus;
  }
  
  public DataModel getDataModel()
  {
    return mContentHandler.mDataModel;
  }
}
