package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.Status;

/**
 * Block-level keep handling.
 */
public class FOBlock
{
  /**
   * When the child at index did not complete, a previous sibling that must keep with the next
   * one on the same page is set back to unrendered, so that it moves with it.
   * @param stat the child's status
   * @param index the child's index in the parent
   * @param parent the parent
   * @param aTree the area tree
   */
  public static void processKeepWithNext(Status stat, int index, FOObject parent, AreaTree aTree)
  {
    if (stat.mStatus == 0)
      return;
    for (int i = index - 1; i >= 0; i--)
    {
      Object prev = parent.mChildren.elementAt(i);
      if (!(prev instanceof FOLayoutable)
          || ((FOLayoutable) prev).getKeepWithNextPage() != FOLayoutable.KEEP_ALWAYS)
        return;
      ((FOLayoutable) prev).unsetRenderStatus();
    }
  }
}
