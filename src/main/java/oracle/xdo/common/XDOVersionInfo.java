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
   *
   * @return true, so that a class can record itself in a static field's initializer.
   */
  public static boolean recordClassVersion(String rcsId, String pkg)
  {
    if (rcsId != null && pkg != null)
      sVersions.put(pkg, rcsId);
    return true;
  }
}
