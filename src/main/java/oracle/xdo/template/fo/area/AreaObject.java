package oracle.xdo.template.fo.area;

import java.util.Vector;

/**
 * An area of the area tree: its rectangle, its children and the ids of the objects placed in it.
 */
public class AreaObject extends AreaInfo
{
  private static final long serialVersionUID = 1L;

  public Vector mChildren = new Vector();
  public CombinedRect mCombinedRect;
  public Vector<String> mIds = new Vector<String>();

  public AreaObject()
  {
    mCombinedRect = new CombinedRect(0, 0);
  }

  public AreaObject(int x, int y, int width, int height)
  {
    super(x, y, width, height);
    mCombinedRect = new CombinedRect(width, height);
  }

  /**
   * Forgets the ids placed in this area and in its children, when the area is dropped.
   */
  public void clearId(AreaTree aTree)
  {
    for (String id : mIds)
      aTree.getIDManager().removeId(id);
    mIds.clear();
    for (Object c : mChildren)
    {
      if (c instanceof AreaObject)
        ((AreaObject) c).clearId(aTree);
    }
  }
}
