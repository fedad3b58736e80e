/*
 * Logs the SAX parser's warnings (level 4), errors and fatal errors (level 5), counting errors and
 * fatal errors apart so a caller can check them after parsing.
 */
package oracle.xdo.template.fo.xml2xsd;

import oracle.xdo.common.log.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Counts and logs the errors the parser reports.
 */
public class SaxErrorHandler implements ErrorHandler
{
  private int mErrorCount = 0;
  private int mFatalCount = 0;

  public void warning (SAXParseException ex)
  {
    Logger.log (this, message ("Warning", ex), 4);
  }

  public void error (SAXParseException ex)
  {
    mErrorCount++;
    Logger.log (this, message ("Error", ex), 5);
  }

  public void fatalError (SAXParseException ex)
  {
    mFatalCount++;
    Logger.log (this, message ("Fatal error", ex), 5);
  }

  public int getErrorCount ()
  {
    return mErrorCount;
  }

  public int getFatalCount ()
  {
    return mFatalCount;
  }

  private static String message (String kind, SAXParseException ex)
  {
    return kind + " at line " + ex.getLineNumber () + ", column " + ex.getColumnNumber ()
      + (ex.getSystemId () != null ? " of " + ex.getSystemId () : "") + ": " + ex.getMessage ();
  }
}
