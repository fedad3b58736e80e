/*
 * Holds a PDF true or false read by the parser, and toString writes it back as the keyword true or
 * false.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 * A PDF boolean.
 */
public class PDFBoolean extends PDFObject
{
  private boolean mValue;

  public PDFBoolean(boolean value)
  {
    mValue = value;
  }

  public boolean getValue()
  {
    return mValue;
  }

  public String toString()
  {
    return Boolean.toString(mValue);
  }
}
