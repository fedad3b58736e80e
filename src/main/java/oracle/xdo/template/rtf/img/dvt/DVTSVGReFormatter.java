package oracle.xdo.template.rtf.img.dvt;

import java.util.regex.Pattern;

/**
 * Removes parts of an SVG text that do not belong in an SVG embedded in another document.
 */
public class DVTSVGReFormatter {

  private static final Pattern SCRIPT =
    Pattern.compile("<script\\b[^>]*?(/>|>.*?</script\\s*>)\\s*", Pattern.DOTALL);

  /**
   * Removes the DOCTYPE declaration (internal subset included) and the line break after it.
   */
  public static String removeTag_DOCTYPE(String s) {
    int start = s.indexOf("<!DOCTYPE");
    if (start < 0) {
      return s;
    }
    int depth = 0;
    int end = start;
    for (; end < s.length(); end++) {
      char c = s.charAt(end);
      if (c == '[') {
        depth++;
      } else if (c == ']') {
        depth--;
      } else if (c == '>' && depth <= 0) {
        break;
      }
    }
    end++;
    while (end < s.length() && (s.charAt(end) == '\r' || s.charAt(end) == '\n')) {
      end++;
    }
    return s.substring(0, start) + s.substring(Math.min(end, s.length()));
  }

  /**
   * Keeps only the content of the root svg element: everything up to and including its start tag
   * (so the XML declaration too) and its end tag with what follows are removed.
   */
  public static String removeTag_SVG(String s) {
    int start = indexOfSVGStart(s);
    if (start < 0) {
      return s;
    }
    int contentStart = s.indexOf('>', start) + 1;
    int end = s.lastIndexOf("</svg");
    if (contentStart <= 0 || end < contentStart) {
      return s;
    }
    return s.substring(contentStart, end);
  }

  /**
   * Removes every script element.
   */
  public static String removeTag_SCRIPT(String s) {
    return SCRIPT.matcher(s).replaceAll("");
  }

  /**
   * Returns the index of the root svg start tag ("<svg" followed by a space, "/" or ">"), or -1.
   */
  static int indexOfSVGStart(String s) {
    int i = s.indexOf("<svg");
    while (i >= 0) {
      char c = (i + 4 < s.length()) ? s.charAt(i + 4) : ' ';
      if (Character.isWhitespace(c) || c == '>' || c == '/') {
        return i;
      }
      i = s.indexOf("<svg", i + 4);
    }
    return -1;
  }
}
