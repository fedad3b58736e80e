package oracle.xdo.pdf2x.pdf.parser.objects;

import org.apache.pdfbox.cos.COSString;

/**
 * A PDF string. toString gives it as written in PDF syntax: a literal in parentheses with
 * "\", "(" and ")" escaped and the bytes as ISO-8859-1 characters, e.g. "(a\(b\))", or a
 * hexadecimal string "<48656C6C6F>" when it was read in that form.
 */
public class PDFString extends PDFObject
{
  private String mText;

  PDFString(COSString str)
  {
    mText = str.getForceHexForm() ? "<" + str.toHexString() + ">" : toLiteral(str.getBytes());
  }

  /**
   * @param text the string in PDF syntax, with its parentheses or angle brackets
   */
  public PDFString(String text)
  {
    mText = text;
  }

  private static String toLiteral(byte[] bytes)
  {
    StringBuffer sb = new StringBuffer("(");
    for (int i = 0; i < bytes.length; i++)
    {
      char c = (char)(bytes[i] & 0xFF);
      switch (c)
      {
      case '(': case ')': case '\\':
        sb.append('\\').append(c);
        break;
      case '\n':
        sb.append("\\n");
        break;
      case '\r':
        sb.append("\\r");
        break;
      default:
        sb.append(c);
      }
    }
    return sb.append(')').toString();
  }

  public String toString()
  {
    return mText;
  }
}
