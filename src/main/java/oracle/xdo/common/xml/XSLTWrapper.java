package oracle.xdo.common.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XsltTransformer;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.JavaExtensionFunctions;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Runs an XSLT stylesheet (1.0 or 2.0, with Java extension functions) on an XML stream and writes
 * the result to a stream.
 */
public class XSLTWrapper
{
  private Properties mProps;

  public XSLTWrapper(Properties props)
  {
    mProps = props;
  }

  public void transform(InputStream xml, InputStream xsl, OutputStream out) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.setPreserveWhitespace(true);
    parser.parse(xsl);
    XMLDocument xslDoc = parser.getDocument();

    Processor processor = new Processor(false);
    JavaExtensionFunctions.registerFor(processor, xslDoc);
    XsltTransformer t = processor.newXsltCompiler().compile(new DOMSource(xslDoc)).load();
    t.setSource(new StreamSource(xml));
    Serializer s = processor.newSerializer(out);
    s.setOutputProperty(Serializer.Property.ENCODING, "UTF-8");
    t.setDestination(s);
    t.transform();
  }
}
