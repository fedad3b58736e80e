package oracle.xdo.pdf2x.common.options;

import java.util.Vector;

/**
 * A list of 1-based page ranges, written like "1,3-5,8" ("7-" runs to the last page).
 */
public class PageRanges
{
  private int[][] mMembers;

  /**
   * @throws IllegalArgumentException (or NumberFormatException) for a malformed list
   */
  public PageRanges(String ranges)
  {
    Vector list = new Vector();
    String[] parts = ranges.split(",");
    for (int i = 0; i < parts.length; i++)
    {
      String part = parts[i].trim();
      int dash = part.indexOf('-');
      int first, last;
      if (dash < 0)
      {
        first = last = Integer.parseInt(part);
      }
      else
      {
        first = Integer.parseInt(part.substring(0, dash).trim());
        String end = part.substring(dash + 1).trim();
        last = end.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(end);
      }
      if (first < 1 || last < first)
        throw new IllegalArgumentException("Invalid page range: " + part);
      list.add(new int[] {first, last});
    }
    mMembers = (int[][])list.toArray(new int[list.size()][]);
  }

  public boolean contains(int page)
  {
    for (int i = 0; i < mMembers.length; i++)
    {
      if (page >= mMembers[i][0] && page <= mMembers[i][1])
        return true;
    }
    return false;
  }

  /** The ranges in the order given, each {first, last}. */
  public int[][] getMembers()
  {
    return mMembers;
  }
}
