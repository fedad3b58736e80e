package oracle.xdo.template.pdf.util;

/**
 * Helpers for values that go into PDF form fields.
 */
public class FormUtil {

  /**
   * Returns the value with every line break ("\r\n", "\n" or "\r") as a single carriage return,
   * the line break of PDF text field values. A null value is returned as it is.
   */
  public static String adjustCR(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\r\n", "\r").replace('\n', '\r');
  }
}
