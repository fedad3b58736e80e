package oracle.xdo.template.fo.xml2xsd;

/**
 * The data model items an XSL expression is evaluated on, with the context it is nested in. The
 * type says what opened the context: 1 a template or a predicate, 2 a for-each, 4 a
 * for-each-group.
 */
public class XSLContext
{
  private XSLContext mParent;
  private ItemData[] mItems;
  private int mType;

  public XSLContext(XSLContext parent, ItemData[] items, int type)
  {
    mParent = parent;
    mItems = items == null ? new ItemData[0] : items;
    mType = type;
  }

  /**
   * @return the items of this context, never null
   */
  public ItemData[] getCurrentItems()
  {
    return mItems;
  }

  /**
   * @return the first item of this context, or null when it has none
   */
  public ItemData getCurrentItem()
  {
    return mItems.length > 0 ? mItems[0] : null;
  }

  /**
   * @return the current item of the nearest for-each or for-each-group context (this one or an
   *         enclosing one), which is what current() selects, or null
   */
  public ItemData getForEachItem()
  {
    for (XSLContext c = this; c != null; c = c.mParent)
    {
      if ((c.mType & (2 | 4)) != 0)
        return c.getCurrentItem();
    }
    return null;
  }

  /**
   * @return the current item of the nearest for-each-group context, which is what
   *         current-group() selects, or null
   */
  public ItemData getForEachGroupItem()
  {
    for (XSLContext c = this; c != null; c = c.mParent)
    {
      if ((c.mType & 4) != 0)
        return c.getCurrentItem();
    }
    return null;
  }
}
