package oracle.xdo.template.pdf.util;

import java.nio.charset.StandardCharsets;

import oracle.xml.parser.v2.DTD;

/**
 * Helpers for reading PDF-form data.
 */
public class FPUtil {

  /**
   * Returns a DTD without declarations, for the parser to use for documents that have no DOCTYPE:
   * with it no DTD of the form data is looked up, and the data is read without validation.
   */
  public static DTD getDummyDTD() {
    return new DTD("");
  }

  /**
   * Returns the index of the first occurrence of the pattern (as ISO-8859-1 bytes) in the data at
   * or after the start index, or -1 if it does not occur.
   */
  public static int indexOf(String pattern, byte[] data, int from) {
    byte[] pat = pattern.getBytes(StandardCharsets.ISO_8859_1);
    int last = data.length - pat.length;
    for (int i = Math.max(from, 0); i <= last; i++) {
      int j = 0;
      while (j < pat.length && data[i + j] == pat[j]) {
        j++;
      }
      if (j == pat.length) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the name without its namespace prefix ("xfdf:field" gives "field").
   */
  public static String removeNamespacePrefix(String name) {
    if (name == null) {
      return null;
    }
    return name.substring(name.indexOf(':') + 1);
  }
}
