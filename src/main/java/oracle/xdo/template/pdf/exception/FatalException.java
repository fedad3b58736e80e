package oracle.xdo.template.pdf.exception;

/**
 * Thrown when PDF-form data cannot be used at all, e.g. XML data that is missing or not XML.
 */
public class FatalException extends Exception {

  public FatalException(String message) {
    super(message);
  }
}
