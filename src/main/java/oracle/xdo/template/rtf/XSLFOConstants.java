package oracle.xdo.template.rtf;

/**
 * Namespaces and names of the XSL-FO stylesheets that RTF templates are turned into.
 */
public interface XSLFOConstants
{
  String XSL_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";
  String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";
  String XSL_PREFIX = "xsl";
  String FO_PREFIX = "fo";
  String XLIFF_NAMESPACE = "urn:oasis:names:tc:xliff:document:1.1";
}
