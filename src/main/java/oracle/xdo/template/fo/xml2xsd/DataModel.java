/*
 * Records a document's element structure as a tree of ItemData under a synthetic root with empty
 * names. Callers look up or create nodes with getOrCreate, track the open element with a push/pop
 * stack, and use getAllItems to flatten the tree for output.
 */
package oracle.xdo.template.fo.xml2xsd;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;

import oracle.xdo.common.util.XDOVector;

public class DataModel
{
  private ItemStack mStack = new ItemStack (); 
  private ItemData[] mAllItems;
  private ItemData mRoot = new ItemData ("", "", "", null);

  public DataModel()
  {
    
  }
  
  /**
   * A null parent means a top-level element under the root; an existing child with the same qName
   * is reused, so repeated elements share one node.
   */
  public ItemData getOrCreate (String nsUri, String localName, String qName, 
    ItemData parent)
  {
    ItemData item = null;
    if (parent == null)
    {
      item = mRoot.getChild (qName);
      if (item == null)
      {
        item = new ItemData (nsUri, localName, qName, mRoot); 
        mRoot.addChild (item);
      }
    }
    else
    {
      item = parent.getChild (qName);
      if (item == null)
      {
        item = new ItemData (nsUri, localName, qName, parent);
        parent.addChild (item);
      }
    }
    return item;
  }
  
  public void pushItem (ItemData item)
  {
    mStack.push (item);
  }

  public void popItem (ItemData item)
  {
    mStack.pop (item);
  }
  
  public ItemData getCurrentItem ()
  {
    return mStack.getCurrentItem ();
  }

  public ItemData[] getAllItems ()
  {
    // The array is built once, on the first call, and then returned as is.
    if (mAllItems != null) return mAllItems;
    XDOVector allItems = new XDOVector (100);
    allItems.addElement (mRoot);
    mRoot.getAllChildren (allItems);
    int i = 0;
    mAllItems = new ItemData[allItems.size()];
    for (Enumeration enm = allItems.elements(); enm.hasMoreElements(); )
    {
      mAllItems[i++] = (ItemData) enm.nextElement ();
    }
    return mAllItems;
  }
  
  public ItemData getRootItem() 
  {
    return mRoot;
  }
  
  public void printXPath (PrintStream out)
  {
    ItemData[] items = getAllItems ();
    // Sorts the cached array itself by XPath; the root is counted in the total but not printed,
    // e.g. a root plus /a and /a/b reports 3 items and prints two lines.
    Arrays.sort (items);
    out.println ("There are " + items.length + " items.");
    for (int i = 0; i < items.length; i++)
    {
      if (!items[i].isRoot())
        out.println (items[i].getXPath ()+" ["+items[i].getUsageCount()+"]");
    }
  }
}
