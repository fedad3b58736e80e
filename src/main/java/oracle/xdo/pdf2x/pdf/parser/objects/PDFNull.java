package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 * The PDF null object, as it appears among content stream operands.
 */
public class PDFNull extends PDFObject
{
  public String toString()
  {
    return "null";
  }
}
