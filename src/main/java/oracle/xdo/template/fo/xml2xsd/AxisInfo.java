package oracle.xdo.template.fo.xml2xsd;

/**
 * Resolves a step on the ancestor axis (token kind 45) or the ancestor-or-self axis (kind 51)
 * followed by a child name, as in "ancestor::ROW/NAME", over the data model. From the first step
 * of a path the result is a path relative to the context item, e.g. "../../NAME".
 */
public class AxisInfo
{
  private static final int ANCESTOR_OR_SELF = 51;

  private ItemData mRoot;
  private ItemData mContext;
  private int mAxisKind;
  private String mTestNode1;
  private String mTestNode2;
  private int mPrevKind;
  private ItemData mItem;

  /**
   * @param root the root of the data model
   * @param ctx the item the axis step starts from
   * @param axisKind the axis token kind, 45 or 51
   * @param test1 the name test of the axis step
   * @param prevKind the kind of the separator or abbreviated step before the axis step, -1 when
   *        the axis step opens the path
   */
  public AxisInfo(ItemData root, ItemData ctx, int axisKind, String test1, int prevKind)
  {
    mRoot = root;
    mContext = ctx;
    mAxisKind = axisKind;
    mTestNode1 = test1;
    mPrevKind = prevKind;
  }

  /**
   * Sets the name of the child step that follows the axis step.
   */
  public void setTestNode2(String test2)
  {
    mTestNode2 = test2;
  }

  public boolean isComplete()
  {
    return mTestNode2 != null;
  }

  /**
   * Finds the ancestor and its child. Returns the path to the child relative to the context
   * item when the axis step opens the path, else no path (the item found still counts).
   * @return the paths found, empty when there is none
   */
  public String[] process()
  {
    ItemData anc = mAxisKind == ANCESTOR_OR_SELF ? mContext : mContext.getParent();
    while (anc != null && anc != mRoot && !mTestNode1.equals(anc.getQName()))
    {
      anc = anc.getParent();
    }
    mItem = null;
    if (anc == null || anc == mRoot)
      return new String[0];
    mItem = anc.getChild(mTestNode2);
    if (mItem == null || mPrevKind != -1)
      return new String[0];

    StringBuilder sb = new StringBuilder();
    int up = mContext.countParent() - anc.countParent();
    if (up == 0)
      sb.append("./");
    for (int i = 0; i < up; i++)
    {
      sb.append("../");
    }
    sb.append(mTestNode2);
    return new String[] { sb.toString() };
  }

  /**
   * @return the item process() found, or null
   */
  public ItemData getItem()
  {
    return mItem;
  }
}
