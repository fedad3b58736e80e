/*
 * Replacement for the XMLParseException type of an outside XML parser library that no package
 * registry serves: a parse error with its location, thrown by DOMParser and SAXParser.
 */
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

/**
 * A SAXParseException, so callers catch it before SAXException.
 */
public class XMLParseException extends SAXParseException
{
  XMLParseException(SAXParseException e)
  {
    super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(),
          e.getColumnNumber(), e.getException() != null ? e.getException() : e);
  }
}
