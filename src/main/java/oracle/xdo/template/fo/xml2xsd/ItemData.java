package oracle.xdo.template.fo.xml2xsd;

import java.util.Enumeration;

import oracle.xdo.common.util.HashTable;
import oracle.xdo.common.util.XDOVector;

/**
 * Describes an element path in the data model of a parsed document.
 */
public class ItemData implements Comparable
{
  private String mQualifiedName;
  private String mNsUri;
  private String mQName;
  private String mLocalName;
  private Class mType = String.class;
  private HashTable mChildren = new HashTable ();
  private int mUsageCount = 0;
  private String mXPath;
  private ItemData mParent;
  private int mParentCount = 0;

  /**
   * Creates a new item descriptor with its qName, an Xpath string, a Class
   * and a pointer to the parent node. The root node has a null parent.
   */
  public ItemData (
    String nsUri, 
    String localName, 
    String qName, 
    ItemData parent)
  {
    mParent = parent;
    // The qualified name is built from URI and local name, but children and XPaths are keyed by
    // qName.
    mQualifiedName = Utils.getQualifiedName (nsUri, localName);
    // An empty namespace URI is stored as null.
    if (nsUri != null && nsUri.length() > 0) mNsUri = nsUri;
    else mNsUri = null;
    mLocalName = localName;
    mQName = qName;
    // XPath and depth are fixed at construction. Root has depth 0, top-level elements depth 1.
    mXPath = getXPath (parent, qName);
    if (parent != null) mParentCount = parent.mParentCount + 1;
  }
  
  public boolean isRoot ()
  {
    return mParent == null;
  }
  
  public void addChild (ItemData item)
  {
    // The first item under a qName wins. Later items with the same qName are ignored.
    if (mChildren.get (item.mQName) == null)
      mChildren.put (item.mQName, item);
  }
  
  public int countParent ()
  {
    return mParentCount;
  }
  
  /**
   * Returns a sequence of steps (as defined by Xpath) which 
   * describe the relation between the 'context' ItemData and
   * this ItemData (which does not have to be a descendant
   * [but must be an ItemData from the same document]).
   * If the context is the root, the absolute XPath is returned.
   * 
   * Examples are:
   * 
   *      descendant of context: "./a/b/c"
   *  no relation context: "../a/b/c", "../../a/b/c", etc.
   *  same as context: "."
   */
  public String getRelativePath (ItemData context, boolean allowAncestor, 
    int info[])
  {
    if (context.isRoot()) return getXPath (); 
    if (info != null)
    {
      // -1 in both slots is left when the result is ".", a descendant path, or null. Otherwise
      // info[0] is the number of "../" steps and info[1] the number of '/' in the remaining path.
      // info is not touched when the context is the root.
      info[1] = info[0] = -1;
    }
    if (this == context) return ".";
    String contextXPath = context.getXPath();
    // The trailing "/" stops "/a/bc" from matching context "/a/b". Context "/a/b" and this
    // "/a/b/c/d" give "./c/d".
    if (mXPath.startsWith (contextXPath + "/"))
      return "." + mXPath.substring (contextXPath.length());
    else if (allowAncestor && info != null)
    {
      int contextPCount = context.countParent ();
      int mePCount = countParent ();
      int minPCount = contextPCount > mePCount ? mePCount : contextPCount;
      // Both nodes are first lifted to the shallower depth, so the walk compares nodes on the same
      // level.
      ItemData ctxP = context.getParent (minPCount);
      ItemData meP = getParent (minPCount);
      // walk both up until the common ancestor is found
      while (ctxP != null && meP != null && ctxP != meP)
      {
        ctxP = ctxP.getParent ();
        meP = meP.getParent ();
        minPCount--;
      }
      if (ctxP == meP && ctxP != null)
      {
        String prefix = "";
        // For context /a/b/c (depth 3) and this /a/x (depth 2), the common ancestor is /a at depth
        // 1, so backByCount is 2, the result is "../../x" and info is {2, 0}.
        int backByCount = contextPCount - minPCount;
        if (info != null)
          info[0] = backByCount;
        for (int i = 0; i < backByCount; i++)
          prefix+="../";
        String ss = ctxP == this ? "" :
          mXPath.substring (ctxP.isRoot() ? 1 : ctxP.getXPath().length()+1);
        if (ss.length() == 0)
          prefix = prefix.substring (0, prefix.length() - 1);
        if (info != null)
          info[1] = countChar (ss, '/');
        return prefix + ss;
      }
    }
    return null;
  }

  private static int countChar (String s, char ch)
  {
    int count = 0;
    if (s != null)
      for (int next = 0, from = 0; (next=s.indexOf (ch, from)) >= 0; from = next + 1)
        count++;
    return count;
  }
  
  public ItemData getChild (String qName)
  {
    return (ItemData) mChildren.get (qName);
  }
  
  public ItemData[] getChildren ()
  {
    ItemData[] arr = new ItemData[mChildren.size()];
    int i = 0;
    for (Enumeration enm = mChildren.values(); enm.hasMoreElements(); )
    {
      arr[i++] = (ItemData) enm.nextElement();
    }
    return arr;
  }

  public void search (String qName, boolean deep, XDOVector arr) 
  {
    // A direct match at this level is added before descending. In deep mode, the order follows
    // hash enumeration.
    ItemData item = (ItemData) mChildren.get (qName); // perfect match
    if (item != null) 
      arr.addElement (item);
    if (deep)
    {
      ItemData child;
      for (Enumeration enm = mChildren.values(); enm.hasMoreElements(); )
      {
        child = (ItemData) enm.nextElement();
        child.search (qName, deep, arr);
      }
    }
  }
  
  public void getAllChildren (XDOVector arr) 
  {
    ItemData child;
    for (Enumeration enm = mChildren.values(); enm.hasMoreElements(); )
    {
      child = (ItemData) enm.nextElement();
      arr.addElement (child);
      child.getAllChildren (arr);
    }
  }
  
  public ItemData getParent ()
  {
    return mParent;
  }
  
  public ItemData getParent (int cnt)
  {
    ItemData p = this;
    // Climbs until depth is at most cnt. A cnt at or above this node's depth returns this node,
    // and a negative cnt returns null.
    while (p != null && (p.mParentCount > cnt))
    {
      p = p.getParent ();
    } 
    return p;
  }
  
  public String getLocalName ()
  {
    return mLocalName;
  }

  public String getQualifiedName ()
  {
    return mQualifiedName;
  }

  public String getNamespaceURI ()
  {
    return mNsUri;
  }

  public Class getType ()
  {
    return mType;
  }

  public int incUsageCount()
  {
    // Post-increment: returns the count from before this call.
    return mUsageCount++;
  }
  
  public int getUsageCount()
  {
    return mUsageCount;
  }
  
  public String getXPath ()
  {
    return mXPath;
  }
  
  public static String getXPath (ItemData parent, String qName)
  {
    String xPath = null;
    // Children of the root get "/" + qName, so the root's name never appears. The root itself gets
    // "/".
    if (parent != null && !parent.isRoot())
      xPath = parent.getXPath() + "/" + qName;
    else
      xPath = "/" + qName;
    return xPath;
  }
  
  public int compareTo (Object arg0)
  {
    try
    {
      // Orders by XPath string. A non-ItemData argument always compares as -1.
      return mXPath.compareTo (((ItemData) arg0).mXPath);
    }
    catch (ClassCastException ex)
    {
      return -1;
    }
  }

  public String getQName ()
  {
    return mQName;
  }
  
}
