package oracle.xdo.template.rtf.xpath2;

/**
 * One token of an XPath expression: its kind (an index into the parser's token table) and the
 * text it was read from.
 */
public class Token
{
  /** The kind of the token, see XPathParser.getTokenImage(int). */
  public int kind;

  /** The text of the token as it stands in the expression. */
  public String image;

  /**
   * Makes a token of any kind, including kinds that are not in the parser's table.
   */
  public static Token newToken(int kind, String image)
  {
    Token t = new Token();
    t.kind = kind;
    t.image = image;
    return t;
  }

  public String toString()
  {
    return image;
  }
}
