/*
 * Reads an XSL or XSL-FO template and collects the name and default select value of each of its
 * param elements. The template comes from a stream or reader, from a URL, or from an RTF template
 * that RTFProcessor converts into XSL-FO held in memory. One field holds the current template, and
 * every setter closes the previous one before replacing it, so only the last template set is used.
 * process() must follow a setter. It parses that input into a DOM and scans for params, then
 * closes the input and any queued URL streams whatever the outcome, so each set-and-process pair
 * is used once.
 */
package oracle.xdo.template;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.XDOVersionInfo;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.fo.util.Uri;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtractTemplateParams
{
  public static final String RCS_ID = "$Header$";
  /**
   * Evaluated during class initialization, so the header string is registered once when the class
   * loads.
   */
  public static final boolean RCS_ID_RECORDED =
    XDOVersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template");


  // Inputs opened by this class; they are closed at the end of process().
  private Vector  mToBeClosed = new Vector(8);
  /**
   * Current template source, an InputStream, a Reader or null; process() treats anything else as
   * no template and returns an empty table.
   */
  private Object mXSLTemplateInput;
  
  private void init()
  {
    Logger.init();
  }

  public ExtractTemplateParams()
  {
    init();
    Logger.log(this, "ExtractTemplateParams constructor is called.",
               1);
  }

  /**
   *  Set RTF template location
   *  
   *  @param rtfLocation RTF template location
   */
  public void setRTFTemplate(URL rtfLocation) throws XDOException
  {
    Logger.log(this, "setRTFTemplate(URl='" + rtfLocation + "')", 1);
    InputStream is = null;

    // Dropping the old template first means a failed load leaves null, not a stale template, for
    // process().
    closeObject(mXSLTemplateInput);
    mXSLTemplateInput = null;
    
    try
    {
      is = new BufferedInputStream(rtfLocation.openConnection().getInputStream());
      // The stream overload converts the whole RTF into memory before returning, so this URL
      // stream can be closed in the finally below.
      setRTFTemplate(is);
    }
    catch (XDOException xdoe)
    {
      // Rethrown unchanged so conversion errors are not wrapped a second time.
      throw xdoe;
    }
    catch (Exception ex)
    {
      // wraps it by XDOException
      throw new XDOException(ex);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException ioe) { }
      }
    }
  }

  /**
   *  Set RTF template
   *  
   *  @param rtfIn RTF template InputStream
   */
  public void setRTFTemplate(InputStream rtfIn) throws XDOException
  {
    Logger.log(this, "enter setRTFTemplate(InputStream)", 1);

    Long t1 = System.currentTimeMillis();
    
    closeObject(mXSLTemplateInput);
    mXSLTemplateInput = null;

    // use the RTFProcessor to produce
    // XSL FO template
    ByteArrayOutputStream baos = new ByteArrayOutputStream(81920);
    // The converted XSL-FO is written to baos, so process() can later parse it without going back
    // to rtfIn.
    RTFProcessor rtfp = new RTFProcessor(rtfIn);
    rtfp.setOutput(baos);
    rtfp.process();

    // This in-memory input does not depend on rtfIn, which stays the caller's to close.
    mXSLTemplateInput = new ByteArrayInputStream(baos.toByteArray());    

    try
    {
      baos.close();
    }
    catch (Exception ex) { }      

    Long t2 = System.currentTimeMillis();
    Logger.log(this, "RTFProcessor took [" + (t2-t1) + " msecs]", 1);    
  }

  /**
   *  Set XSL stylesheet template location.
   *
   *  @param xslLocation XSL stylesheet location
   */
  public void setXSLTemplate(URL xslLocation) throws XDOException
  {
    Logger.log(this, "setXSLTemplate(URl='" + xslLocation + "')", 1);

    closeObject(mXSLTemplateInput);
    mXSLTemplateInput = null;

    try
    {
      InputStream is = new BufferedInputStream(xslLocation.openConnection().getInputStream());

      // we are responsible to close this stream
      mToBeClosed.addElement(is);

      setXSLTemplate(is);
    }
    catch (Exception ex)
    {
      // wraps it by XDOException
      throw new XDOException(ex);
    }
  }

  /**
   *  Set xsl-fo template
   *
   *  @param xslIn XSL FO stylesheet InputStream
   */
  public void setXSLTemplate(InputStream xslIn) throws XDOException
  {
    Logger.log(this, "setXSLTemplate(InputStream)", 1);

    closeObject(mXSLTemplateInput);    
    // The caller's stream is kept open here and is closed later by process() or by the next
    // setter.
    mXSLTemplateInput = xslIn;
  }


  /**
   *  Set xsl-fo template
   *
   *  @param xslIn XSL FO stylesheet Reader
   */
  public void setXSLTemplate(Reader xslIn) throws XDOException
  {
    Logger.log(this, "setXSLTemplate(Reader)", 1);
    closeObject(mXSLTemplateInput);    
    mXSLTemplateInput = xslIn;
  }

  /**
   * Maps each param name to its select attribute, or to an empty string when select is absent.
   * Example: xsl:param name="p1" select="'A'" yields p1 mapped to 'A' with the quotes. A repeated
   * name keeps the last value in document order. After one call the input is gone, so a second
   * call without a new setter returns an empty table.
   */
  public Hashtable process() throws XDOException
  {
    Hashtable params = new Hashtable(13);    
    
    Logger.log(this, "enter process()", 1);

    long t1 = System.currentTimeMillis();

    try
    {
      DOMParser parser = new DOMParser();
      URL baseUrl = null;
      XMLDocument xmlDoc = null;

      try
      {
        // On failure baseUrl stays null and no base URL is set on the parser.
        baseUrl = Uri.createURL(".");
      } catch (Exception ex)
      {
        // ignore it
      }

      // Keep the white space to keep the DOM tree that is almost
      // same as the original FO file.Otherwise, xsl transformation
      // result may not properly rendered.

      parser.setPreserveWhitespace(true);
      if (baseUrl != null)
        parser.setBaseURL(baseUrl);

      if (mXSLTemplateInput instanceof InputStream)
      {
        parser.parse((InputStream)mXSLTemplateInput);
      }
      else if (mXSLTemplateInput instanceof Reader)
      {
        parser.parse((Reader)mXSLTemplateInput);
      }
      else
      {
        // With no template set, the finally block still runs and closes any queued streams.
        return params;
      }

      xmlDoc = parser.getDocument();
      // Matches by local name in any namespace (xsl:param), at any depth, in document order.
      NodeList nlist = xmlDoc.getElementsByTagNameNS("*", "param");
      if (nlist != null)
      {
        int nlLng = nlist.getLength();
        for (int i = 0; i < nlLng; i++)
        {
          Node node = nlist.item(i);
          NamedNodeMap attributes = node.getAttributes();
          if (attributes != null)
          {
            int aLng = attributes.getLength();
            String paramName = null;
            String paramDefValue = "";
            // Attributes are matched by exact node name, so only unprefixed name and select
            // attributes are read.
            for (int aIdx = 0; aIdx < aLng; aIdx++)
            {
              Node attNode = attributes.item(aIdx);
              String attName = attNode.getNodeName();
              String attValue = attNode.getNodeValue();
              if ("name".equals(attName))
              {
                paramName = attValue;
              } else if ("select".equals(attName))
              {
                paramDefValue = attValue;
              }
            }

            // A param without a name attribute is dropped, as is any name beginning with _XDO.
            if ((paramName != null) && ! (paramName.startsWith("_XDO")))
            {
              params.put(paramName, paramDefValue);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Parse and DOM errors reach the caller wrapped in XDOException.
      throw new XDOException(e);
    }
    finally
    {
      long t2 = System.currentTimeMillis();
      Logger.log(this, "process() took [" + (t2-t1) + " msecs]", 1);

      closeObject(mXSLTemplateInput);
      mXSLTemplateInput = null;
      
      // clear the temporary input stream storage
      clearInputs();
    }

    // Skips building the table text unless level 1 logging is enabled.
    if (Logger.isEnabled(1))
    {
      String tblStr = hashtable2String(params);
      Logger.log(tblStr, 1);
    }
    return params;
  }


  /**
   *  Clear the inputs
   */
  private void clearInputs()
  {
    Logger.log(this, "clearInputs() is called.", 1);

    int size;
    size = mToBeClosed.size();
    if (size > 0)
    {
      for (int i=0; i<size; i++)
      {
        // closeObject ignores close errors, so one failing stream does not stop the rest from
        // closing.
        closeObject(mToBeClosed.elementAt(i));
      }
      // Emptied so a later process() does not close the same streams again.
      mToBeClosed.removeAllElements();
    }

    Logger.log(this, "clearInputs(Object) done. All inputs are cleared.", 1);
  }

  /**
   *  Close the specified object 
   */
  private void closeObject(Object toBeClose)
  {
    // Close errors are swallowed, File objects are deleted rather than closed, and other types are
    // left untouched.
    if (toBeClose == null) return;
    
    if (toBeClose instanceof InputStream)
    {
      try
      {
        ((InputStream)toBeClose).close();
      }
      catch (Exception ex) { }
    }
    else if (toBeClose instanceof Reader)
    {
      try
      {
        ((Reader)toBeClose).close();
      }
      catch (Exception ex) { }
    }
    else if (toBeClose instanceof OutputStream)
    {
      try
      {
        ((OutputStream)toBeClose).close();
      }
      catch (Exception ex) { }
    }
    else if (toBeClose instanceof File)
    {
      ((File)toBeClose).delete();
    }
  }
  
  /**
   *   Get parameter names and values from Hashtable into
   *   readable string format.
   */
  private static String hashtable2String(Hashtable htbl)
  {
    Enumeration keys = htbl.keys();
    StringBuffer sb = new StringBuffer(1024);
    while (keys.hasMoreElements())
    {
      // The String casts hold because process() stores only attribute name and value Strings.
      String name  = (String)keys.nextElement();
      String value = (String)htbl.get(name);
      sb.append("param: " + name + " = '" + value + "'.\n");
    }
    
    return sb.toString();
  }
}
