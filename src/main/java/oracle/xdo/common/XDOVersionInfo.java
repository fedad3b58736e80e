package oracle.xdo.common;

import java.util.Hashtable;

/**
 * Records the source revision of each class that registers itself.
 */
public class XDOVersionInfo
{
  private static final Hashtable<String, String> sVersions = new Hashtable<String, String>();

  /**
   * Records the revision id of a class (or package) name.
   */
  public static void recordClassVersion(String rcsId, String pkg)
  {
    if (rcsId != null && pkg != null)
      sVersions.put(pkg, rcsId);
  }
}
