/*
 * Replacement for the NSResolver type of an outside XML parser library that no package registry
 * serves: maps a namespace prefix to its URI.
 */
package oracle.xml.parser.v2;

/**
 * Resolves namespace prefixes.
 */
public interface NSResolver
{
  /**
   * @return the namespace URI bound to the prefix, or null
   */
  public String resolveNamespacePrefix(String prefix);
}
