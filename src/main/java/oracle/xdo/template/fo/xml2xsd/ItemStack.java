package oracle.xdo.template.fo.xml2xsd;

import java.util.ArrayList;

/**
 * The stack of the items of the elements open while a document is parsed.
 */
public class ItemStack
{
  private ArrayList mItems = new ArrayList ();

  public void push (ItemData item)
  {
    mItems.add (item);
  }

  /**
   * Pops the top item, which is the item of the element that ends.
   */
  public void pop (ItemData item)
  {
    if (!mItems.isEmpty ())
      mItems.remove (mItems.size () - 1);
  }

  /**
   * @return the item on top, or null when no element is open
   */
  public ItemData getCurrentItem ()
  {
    return mItems.isEmpty () ? null : (ItemData) mItems.get (mItems.size () - 1);
  }
}
