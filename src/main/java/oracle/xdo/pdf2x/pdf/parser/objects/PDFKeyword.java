package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 * A content stream operator, e.g. "Tj". toString gives the operator text.
 */
public class PDFKeyword extends PDFObject
{
  private String mKeyword;

  public PDFKeyword(String keyword)
  {
    mKeyword = keyword;
  }

  public String toString()
  {
    return mKeyword;
  }
}
