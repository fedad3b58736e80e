/*
 * Replacement for the XSLProcessor type of an outside XML parser library that no package registry
 * serves.  Compiles and runs XSLT (1.0, 2.0) with Saxon-HE (net.sf.saxon:Saxon-HE); the public
 * static methods of classes named by http://www.oracle.com/XSL/Transform/java/<class> namespaces
 * are callable from the stylesheet (see JavaExtensionFunctions).
 */
package oracle.xml.parser.v2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Node;

/**
 * Runs stylesheets on XMLDocuments; results come back as XMLDocumentFragments.
 */
public class XSLProcessor
{
  /**
   * XSLT language versions.
   */
  public enum XSLTVersion
  {
    XSLT10, XSLT20
  }

  public static final XSLTVersion XSLT10 = XSLTVersion.XSLT10;
  public static final XSLTVersion XSLT20 = XSLTVersion.XSLT20;

  private static final Processor sProcessor = new Processor(false);

  private XSLTVersion mVersion = XSLT10;
  private URL mBaseURL;

  public XSLProcessor()
  {
  }

  /**
   * The version the stylesheets are written in.  Saxon runs each stylesheet by its own version
   * attribute (a 1.0 stylesheet in backwards compatible mode), so this is recorded only.
   */
  public void setXSLTVersion(XSLTVersion version)
  {
    mVersion = version;
  }

  /**
   * Base URL of the stylesheets (for xsl:include, xsl:import and document()).
   */
  public void setBaseURL(URL url)
  {
    mBaseURL = url;
  }

  public XSLStylesheet newXSLStylesheet(XMLDocument xsl) throws XSLException
  {
    // compiled from its text, so that elements made without a namespace (createElement("xsl:if"))
    // take the namespace their prefix is declared with, as after a reparse
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      XMLDocument.write(xsl, bos, "UTF-8");
    }
    catch (IOException e)
    {
      throw new XSLException(e);
    }
    return compile(bos.toByteArray(), xsl);
  }

  public XSLStylesheet newXSLStylesheet(InputStream xsl) throws XSLException
  {
    DOMParser parser = new DOMParser();
    byte[] text;
    try
    {
      text = xsl.readAllBytes();
      parser.parse(new ByteArrayInputStream(text));
    }
    catch (Exception e)
    {
      throw new XSLException(e);
    }
    return compile(text, parser.getDocument());
  }

  /**
   * Compiles the stylesheet text; its DOM names the Java extension classes to register.
   */
  private XSLStylesheet compile(byte[] text, Node xsl) throws XSLException
  {
    JavaExtensionFunctions.registerFor(sProcessor, xsl);
    XsltCompiler compiler = sProcessor.newXsltCompiler();
    try
    {
      return new XSLStylesheet(compiler.compile(
        new StreamSource(new ByteArrayInputStream(text),
                         mBaseURL == null ? null : mBaseURL.toString())));
    }
    catch (SaxonApiException e)
    {
      throw new XSLException(e);
    }
  }

  /**
   * Runs the stylesheet on the document.
   * @return the result tree, as a fragment owned by the source document
   */
  public XMLDocumentFragment processXSL(XSLStylesheet xsl, XMLDocument xml) throws XSLException
  {
    XMLDocumentFragment result = (XMLDocumentFragment) xml.createDocumentFragment();
    try
    {
      XsltTransformer t = xsl.getExecutable().load();
      t.setSource(new DOMSource(xml, xml.getDocumentURI()));
      t.setDestination(new DOMDestination(result));
      t.transform();
    }
    catch (SaxonApiException e)
    {
      throw new XSLException(e);
    }
    return result;
  }
}
