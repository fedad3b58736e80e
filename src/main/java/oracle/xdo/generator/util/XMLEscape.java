package oracle.xdo.generator.util;

/**
 * Escapes text for XML element content and attribute values.
 */
public class XMLEscape
{
  /**
   * Replaces &amp; &lt; &gt; &quot; and &apos; with their entity references. null gives "".
   */
  public static String escape(String s)
  {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&apos;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
