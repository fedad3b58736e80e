/*
 * Replacement for the DTD type of an outside XML parser library that no package registry serves:
 * a set of markup declarations (entities, elements, attribute lists) that SAXParser.setDoctype
 * applies to documents that have no DOCTYPE of their own.
 */
package oracle.xml.parser.v2;

/**
 * The text of a DTD (its markup declarations).
 */
public class DTD
{
  private final String mText;

  /**
   * @param declarations the markup declarations, as in an external DTD file
   */
  public DTD(String declarations)
  {
    mText = declarations;
  }

  String getText()
  {
    return mText;
  }
}
