package oracle.xdo.template;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SAXDestination;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltTransformer;

import oracle.xdo.XDOException;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.ContextCache;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.JavaExtensionFunctions;
import oracle.xml.parser.v2.XMLDocument;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.xmlgraphics.util.MimeConstants;

/**
 * Applies an XSL template to XML data and renders the result: the XSLT step runs on Saxon-HE
 * (XSLT 2.0, with the xdoxslt functions of rtf.XSLTFunctions and any other Java extension class
 * the template names), the XSL-FO to PDF step on Apache FOP.
 * <pre>
 *   FOProcessor p = new FOProcessor();
 *   p.setData(dataIn); p.setTemplate(xslIn); p.setOutput(pdfOut);
 *   p.generate();
 * </pre>
 * The template gets the global parameters _XDOCTX (the key its configuration is kept under),
 * _XDOLOCALE, _XDOTIMEZONE, _XDOCALENDAR, _XDODFOVERRIDE, _XDOCURMASKS and _XDONFSEPARATORS when it
 * declares them, for xdoxslt:set_xslt_locale.  Configuration properties read here:
 * xslt-timezone, xslt-calendar, xslt-date-format-override, xslt-currency-masks,
 * xslt-number-separators (and xslt-date-conversion-timezone, read by the formatter).
 */
public class FOProcessor
{
  /** Output format: PDF (the default). */
  public static final byte FORMAT_PDF = 1;
  /** Output format: the result of the XSLT step itself (XSL-FO, HTML or XML). */
  public static final byte FORMAT_XSLT_RESULT = 19;

  private static final String XSLT_FUNCTIONS_NS =
    JavaExtensionFunctions.JAVA_NS + "oracle.xdo.template.rtf.XSLTFunctions";

  private static FopFactory sFopFactory;
  private static int sContextCount;

  private Properties mConfig = new Properties();
  private InputStream mData;
  private InputStream mTemplate;
  private OutputStream mOutput;
  private byte mFormat = FORMAT_PDF;
  private Locale mLocale = Locale.getDefault();

  public FOProcessor()
  {
  }

  public void setConfig(Properties config)
  {
    if (config != null)
      mConfig = config;
  }

  public void setData(InputStream data)
  {
    mData = data;
  }

  public void setTemplate(InputStream template)
  {
    mTemplate = template;
  }

  public void setOutput(OutputStream out)
  {
    mOutput = out;
  }

  public void setOutputFormat(byte format)
  {
    mFormat = format;
  }

  public void setLocale(Locale locale)
  {
    mLocale = locale;
  }

  /**
   * Transforms the data with the template and writes the output; the streams stay open.
   */
  public void generate() throws XDOException
  {
    if (mData == null || mTemplate == null || mOutput == null)
      throw new XDOException("FOProcessor needs data, a template and an output.");
    long t1 = System.currentTimeMillis();
    String ctx = "FOProcessor" + nextContext();
    ContextCache.addContext(ctx, 10001, new Hashtable(50));
    ContextCache.addContext(ctx, 10002, mConfig);
    try
    {
      DOMParser parser = new DOMParser();
      parser.parse(mTemplate);
      XMLDocument xsl = parser.getDocument();

      Processor processor = new Processor(false);
      JavaExtensionFunctions.register(processor, XSLT_FUNCTIONS_NS);
      JavaExtensionFunctions.registerFor(processor, xsl);
      XsltCompiler compiler = processor.newXsltCompiler();
      XsltTransformer t = compiler.compile(new DOMSource(xsl)).load();
      t.setParameter(new QName("_XDOCTX"), new XdmAtomicValue(ctx));
      t.setParameter(new QName("_XDOLOCALE"),
                               new XdmAtomicValue(LocaleUtil.getLocaleString(mLocale)));
      t.setParameter(new QName("_XDOTIMEZONE"),
                               new XdmAtomicValue(mConfig.getProperty("xslt-timezone", TimeZone.getDefault().getID())));
      t.setParameter(new QName("_XDOCALENDAR"),
                               new XdmAtomicValue(mConfig.getProperty("xslt-calendar", "GREGORIAN")));
      t.setParameter(new QName("_XDODFOVERRIDE"),
                               new XdmAtomicValue(mConfig.getProperty("xslt-date-format-override", "")));
      t.setParameter(new QName("_XDOCURMASKS"),
                               new XdmAtomicValue(mConfig.getProperty("xslt-currency-masks", "")));
      t.setParameter(new QName("_XDONFSEPARATORS"),
                               new XdmAtomicValue(mConfig.getProperty("xslt-number-separators", "")));
      t.setSource(new StreamSource(mData));
      if (mFormat == FORMAT_XSLT_RESULT)
      {
        Serializer s = processor.newSerializer(mOutput);
        t.setDestination(s);
        t.transform();
      }
      else
      {
        Fop fop = getFopFactory().newFop(MimeConstants.MIME_PDF, mOutput);
        t.setDestination(new SAXDestination(new XdofoWrappers(fop.getDefaultHandler())));
        t.transform();
      }
      mOutput.flush();
      Logger.log(this, "generate() took [" + (System.currentTimeMillis() - t1) + " msecs]", 2);
    }
    catch (Exception e)
    {
      Logger.log(this, e);
      throw new XDOException(e.getMessage(), e);
    }
    finally
    {
      ContextCache.removeContext(ctx, 10001);
      ContextCache.removeContext(ctx, 10002);
    }
  }

  /**
   * Passes the XSL-FO on to FOP without the xdofo:horizontal-break-table wrappers (which layout
   * templates put around a crosstab's fo:table and FOP does not know), keeping their content;
   * text written with disable-output-escaping (a chart's SVG markup) as the markup it is; and
   * base64 images of fo:instream-foreign-object as external graphics.
   */
  static class XdofoWrappers extends org.xml.sax.helpers.XMLFilterImpl
  {
    private static final String XDOFO = "http://xmlns.oracle.com/oxp/fo/extensions";
    private static final String FO = "http://www.w3.org/1999/XSL/Format";

    private StringBuilder mUnescaped = null;
    private StringBuilder mImage = null;
    private org.xml.sax.Attributes mImageAtts;

    XdofoWrappers(org.xml.sax.ContentHandler handler)
    {
      setContentHandler(handler);
    }

    private static boolean wrapper(String uri, String localName)
    {
      return XDOFO.equals(uri) && "horizontal-break-table".equals(localName);
    }

    public void startElement(String uri, String localName, String qName,
                             org.xml.sax.Attributes atts) throws org.xml.sax.SAXException
    {
      flush();
      String type = atts.getValue("content-type");
      if (FO.equals(uri) && "instream-foreign-object".equals(localName) && type != null
          && type.startsWith("image/") && !type.startsWith("image/svg"))
      {
        mImage = new StringBuilder();
        mImageAtts = new org.xml.sax.helpers.AttributesImpl(atts);
      }
      else if (!wrapper(uri, localName))
        super.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName)
      throws org.xml.sax.SAXException
    {
      flush();
      if (mImage != null && FO.equals(uri) && "instream-foreign-object".equals(localName))
        image(qName.substring(0, qName.indexOf(':') + 1));
      else if (!wrapper(uri, localName))
        super.endElement(uri, localName, qName);
    }

    /**
     * An image given as base64 text in fo:instream-foreign-object (FOP takes XML there only)
     * goes to FOP as an fo:external-graphic of a data URL, scaled to the same size.
     */
    private void image(String prefix) throws org.xml.sax.SAXException
    {
      org.xml.sax.helpers.AttributesImpl a = new org.xml.sax.helpers.AttributesImpl();
      String type = mImageAtts.getValue("content-type");
      a.addAttribute("", "src", "src", "CDATA", "url('data:" + type + ";base64,"
                     + mImage.toString().replaceAll("\\s", "") + "')");
      for (String k : new String[] { "width", "height" })
      {
        String v = mImageAtts.getValue(k);
        if (v != null)
        {
          a.addAttribute("", k, k, "CDATA", v);
          a.addAttribute("", "content-" + k, "content-" + k, "CDATA", "scale-to-fit");
        }
      }
      mImage = null;
      super.startElement(FO, "external-graphic", prefix + "external-graphic", a);
      super.endElement(FO, "external-graphic", prefix + "external-graphic");
    }

    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException
    {
      if (mImage != null)
        mImage.append(ch, start, length);
      else if (mUnescaped != null)
        mUnescaped.append(ch, start, length);
      else
        super.characters(ch, start, length);
    }

    public void processingInstruction(String target, String data)
      throws org.xml.sax.SAXException
    {
      if (javax.xml.transform.Result.PI_DISABLE_OUTPUT_ESCAPING.equals(target))
      {
        if (mUnescaped == null)
          mUnescaped = new StringBuilder();
      }
      else if (javax.xml.transform.Result.PI_ENABLE_OUTPUT_ESCAPING.equals(target))
        flush();
      else
        super.processingInstruction(target, data);
    }

    /**
     * Parses the text written unescaped and passes its elements and text on.
     */
    private void flush() throws org.xml.sax.SAXException
    {
      if (mUnescaped == null)
        return;
      String text = mUnescaped.toString().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")
        .replaceFirst("<!DOCTYPE[^>\\[]*(\\[[^\\]]*\\])?>", "");
      mUnescaped = null;
      if (text.trim().length() == 0)
        return;
      final org.xml.sax.ContentHandler out = getContentHandler();
      try
      {
        javax.xml.parsers.SAXParserFactory f = javax.xml.parsers.SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        f.newSAXParser().parse(new org.xml.sax.InputSource(new java.io.StringReader(
          "<xdo-unescaped>" + text + "</xdo-unescaped>")), new org.xml.sax.helpers.DefaultHandler()
        {
          public void startPrefixMapping(String prefix, String uri) throws org.xml.sax.SAXException
          {
            out.startPrefixMapping(prefix, uri);
          }

          public void endPrefixMapping(String prefix) throws org.xml.sax.SAXException
          {
            out.endPrefixMapping(prefix);
          }

          public void startElement(String uri, String localName, String qName,
                                   org.xml.sax.Attributes atts) throws org.xml.sax.SAXException
          {
            if (!"xdo-unescaped".equals(qName))
              out.startElement(uri, localName, qName, atts);
          }

          public void endElement(String uri, String localName, String qName)
            throws org.xml.sax.SAXException
          {
            if (!"xdo-unescaped".equals(qName))
              out.endElement(uri, localName, qName);
          }

          public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException
          {
            out.characters(ch, start, length);
          }
        });
      }
      catch (org.xml.sax.SAXException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new org.xml.sax.SAXException(e);
      }
    }
  }

  private static synchronized int nextContext()
  {
    return ++sContextCount;
  }

  /**
   * One FOP factory for all runs: relative references of the XSL-FO resolve against the current
   * directory; content that FOP's strict validation refuses but can lay out (for example a table
   * body left empty by data without rows) is laid out.
   */
  private static synchronized FopFactory getFopFactory()
  {
    if (sFopFactory == null)
    {
      FopFactoryBuilder b = new FopFactoryBuilder(new File(".").getAbsoluteFile().toURI());
      b.setStrictFOValidation(false);
      sFopFactory = b.build();
    }
    return sFopFactory;
  }
}
