/*
 * Replacement for the SAXParser type of an outside XML parser library that no package registry
 * serves.  Wraps the SAX parser of Apache Xerces (xerces:xercesImpl); takes SAX2 handlers and the
 * SAX1 DocumentHandler.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.EntityResolver2;

/**
 * An event parser (namespace aware).
 */
@SuppressWarnings("deprecation")
public class SAXParser
{
  private ContentHandler mContentHandler;
  private DocumentHandler mDocumentHandler;
  private EntityResolver mResolver;
  private ErrorHandler mErrorHandler;
  private DTD mDoctype;
  private boolean mValidate;
  private boolean mSchemaValidate;

  public SAXParser()
  {
  }

  public void setContentHandler(ContentHandler handler)
  {
    mContentHandler = handler;
  }

  /**
   * SAX1 handler; it gets the events when it is set.
   */
  public void setDocumentHandler(DocumentHandler handler)
  {
    mDocumentHandler = handler;
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    mResolver = resolver;
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    mErrorHandler = handler;
  }

  /**
   * DTD applied to documents that declare none (e.g. for their entity declarations).
   */
  public void setDoctype(DTD dtd)
  {
    mDoctype = dtd;
  }

  public void setValidationMode(boolean validate)
  {
    mValidate = validate;
  }

  public void setSchemaValidationMode(boolean validate)
  {
    mSchemaValidate = validate;
  }

  /**
   * @return the name and version of the underlying parser
   */
  public String getReleaseVersion()
  {
    return org.apache.xerces.impl.Version.getVersion();
  }

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(InputSource in) throws XMLParseException, SAXException, IOException
  {
    org.apache.xerces.parsers.SAXParser p = new org.apache.xerces.parsers.SAXParser();
    p.setFeature("http://xml.org/sax/features/namespaces", true);
    p.setFeature("http://xml.org/sax/features/validation", mValidate || mSchemaValidate);
    p.setFeature("http://apache.org/xml/features/validation/schema", mSchemaValidate);
    if (mDocumentHandler != null)
      p.setDocumentHandler(mDocumentHandler);
    else if (mContentHandler != null)
      p.setContentHandler(mContentHandler);
    if (mErrorHandler != null)
      p.setErrorHandler(mErrorHandler);
    if (mDoctype != null)
      p.setEntityResolver(new DoctypeResolver(mResolver, mDoctype));
    else if (mResolver != null)
      p.setEntityResolver(mResolver);
    try
    {
      p.parse(in);
    }
    catch (XMLParseException e)
    {
      throw e;
    }
    catch (SAXParseException e)
    {
      throw new XMLParseException(e);
    }
  }

  /**
   * Supplies the DTD as external subset of documents without a DOCTYPE and hands other entity
   * lookups to the caller's resolver.
   */
  private static class DoctypeResolver implements EntityResolver2
  {
    private final EntityResolver mResolver;
    private final DTD mDtd;

    DoctypeResolver(EntityResolver resolver, DTD dtd)
    {
      mResolver = resolver;
      mDtd = dtd;
    }

    public InputSource getExternalSubset(String name, String baseURI)
    {
      return new InputSource(new StringReader(mDtd.getText()));
    }

    public InputSource resolveEntity(String name, String publicId, String baseURI,
                                     String systemId) throws SAXException, IOException
    {
      return resolveEntity(publicId, systemId);
    }

    public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException, IOException
    {
      return mResolver == null ? null : mResolver.resolveEntity(publicId, systemId);
    }
  }
}
