package oracle.xdo.template.fo;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids of formatting objects and the pages they were placed on, so that page citations can
 * be resolved.
 */
public class IDManager
{
  private final Map<String, Integer> mPages = new HashMap<String, Integer>();

  /**
   * Records the page an id was placed on.
   */
  public void setPage(String id, int page)
  {
    mPages.put(id, page);
  }

  /**
   * @return the page of the id, or -1 when it was not placed yet
   */
  public int getPage(String id)
  {
    Integer p = mPages.get(id);
    return (p == null) ? -1 : p;
  }

  /**
   * Forgets an id whose area was dropped.
   */
  public void removeId(String id)
  {
    mPages.remove(id);
  }
}
