/*
 * Replacement for the DOMParser type of an outside XML parser library that no package registry
 * serves.  Wraps the DOM parser of Apache Xerces (xerces:xercesImpl), building XMLDocument trees
 * (namespace aware, CDATA sections as text).
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses XML into an XMLDocument.
 */
public class DOMParser
{
  private static final String XERCES_FEATURE = "http://apache.org/xml/features/";

  private EntityResolver mResolver;
  private URL mBaseURL;
  private boolean mPreserveWhitespace = true;
  private boolean mValidate;
  private boolean mSchemaValidate;
  private XMLDocument mDocument;

  public DOMParser()
  {
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    mResolver = resolver;
  }

  /**
   * Base URL against which relative references of the parsed input resolve.
   */
  public void setBaseURL(URL url)
  {
    mBaseURL = url;
  }

  /**
   * @param preserve false to drop text nodes that hold only whitespace
   */
  public void setPreserveWhitespace(boolean preserve)
  {
    mPreserveWhitespace = preserve;
  }

  /**
   * Validate against the document's DTD.
   */
  public void setValidationMode(boolean validate)
  {
    mValidate = validate;
  }

  /**
   * Validate against XML schemas.
   */
  public void setSchemaValidationMode(boolean validate)
  {
    mSchemaValidate = validate;
  }

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(URL url) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(url.toString()));
  }

  public void parse(InputSource in) throws XMLParseException, SAXException, IOException
  {
    if (in.getSystemId() == null && mBaseURL != null)
      in.setSystemId(mBaseURL.toString());
    org.apache.xerces.parsers.DOMParser p = new org.apache.xerces.parsers.DOMParser();
    p.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                  XMLDocument.class.getName());
    p.setFeature(XERCES_FEATURE + "dom/defer-node-expansion", false);
    p.setFeature(XERCES_FEATURE + "dom/create-entity-ref-nodes", false);
    p.setFeature(XERCES_FEATURE + "create-cdata-nodes", false);
    p.setFeature("http://xml.org/sax/features/namespaces", true);
    p.setFeature("http://xml.org/sax/features/validation", mValidate || mSchemaValidate);
    p.setFeature(XERCES_FEATURE + "validation/schema", mSchemaValidate);
    if (mResolver != null)
      p.setEntityResolver(mResolver);
    p.setErrorHandler(new ErrorHandler()
    {
      public void warning(SAXParseException e)
      {
      }

      public void error(SAXParseException e) throws SAXException
      {
        throw e;
      }

      public void fatalError(SAXParseException e) throws SAXException
      {
        throw e;
      }
    });
    mDocument = null;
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
    mDocument = (XMLDocument) p.getDocument();
    if (!mPreserveWhitespace)
      dropWhitespace(mDocument);
  }

  /**
   * @return the document of the last parse, or null when it failed
   */
  public XMLDocument getDocument()
  {
    return mDocument;
  }

  private static void dropWhitespace(Node node)
  {
    Node c = node.getFirstChild();
    while (c != null)
    {
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0)
        node.removeChild(c);
      else if (c.getNodeType() == Node.ELEMENT_NODE)
        dropWhitespace(c);
      c = next;
    }
  }
}
