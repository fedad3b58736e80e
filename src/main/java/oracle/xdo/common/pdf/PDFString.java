package oracle.xdo.common.pdf;

/**
 * PDF string syntax.
 */
public class PDFString
{
  /**
   * Resolves the escapes of a PDF literal string (\n \r \t \b \f \( \) \\, \ddd octal, and a
   * backslash before an end of line, which joins the lines). The outer parentheses are kept:
   * "(a\(b\))" gives "(a(b))".
   */
  public static String unescape(String literal)
  {
    StringBuffer sb = new StringBuffer(literal.length());
    int len = literal.length();
    for (int i = 0; i < len; i++)
    {
      char c = literal.charAt(i);
      if (c != '\\' || i + 1 >= len)
      {
        sb.append(c);
        continue;
      }
      char n = literal.charAt(++i);
      switch (n)
      {
      case 'n': sb.append('\n'); break;
      case 'r': sb.append('\r'); break;
      case 't': sb.append('\t'); break;
      case 'b': sb.append('\b'); break;
      case 'f': sb.append('\f'); break;
      case '\r':
        if (i + 1 < len && literal.charAt(i + 1) == '\n')
          i++;
        break;
      case '\n':
        break;
      default:
        if (n >= '0' && n <= '7')
        {
          int v = 0;
          int end = Math.min(i + 3, len);
          for (; i < end && literal.charAt(i) >= '0' && literal.charAt(i) <= '7'; i++)
            v = v * 8 + (literal.charAt(i) - '0');
          i--;
          sb.append((char)(v & 0xFF));
        }
        else
        {
          sb.append(n);
        }
      }
    }
    return sb.toString();
  }
}
