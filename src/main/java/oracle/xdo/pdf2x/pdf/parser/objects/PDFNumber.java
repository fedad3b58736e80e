/*
 * Holds an integer or real PDF number as a double.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 * A PDF integer or real number.
 */
public class PDFNumber extends PDFObject
{
  private double mValue;

  public PDFNumber(double value)
  {
    mValue = value;
  }

  public double getValue()
  {
    return mValue;
  }

  public String toString()
  {
    // Whole values print without a fraction, e.g. 12.0 as "12", while 0.5 prints as "0.5".
    return mValue == Math.rint(mValue) ? Long.toString((long)mValue) : Double.toString(mValue);
  }
}
