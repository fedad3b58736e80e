package oracle.xdo.template.fo.area;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.xdo.template.fo.IDManager;

/**
 * The area tree being built: the stack of reference areas that lengths are taken against, and the
 * ids placed so far.
 */
public class AreaTree
{
  private final Deque<CombinedRect> mReferenceAreas = new ArrayDeque<CombinedRect>();
  private final IDManager mIDManager;

  public AreaTree(IDManager idManager)
  {
    mIDManager = idManager;
  }

  public IDManager getIDManager()
  {
    return mIDManager;
  }

  public void pushReferenceArea(CombinedRect r)
  {
    mReferenceAreas.push(r);
  }

  public CombinedRect popReferenceArea()
  {
    return mReferenceAreas.pop();
  }

  /**
   * @return the innermost reference area, or null
   */
  public CombinedRect getReferenceArea()
  {
    return mReferenceAreas.peek();
  }
}
