package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.Status;

/**
 * An inline-level formatting object.
 */
public class FOInline extends FOLayoutableObject
{
  private static final long serialVersionUID = 1L;

  /** How many times the object has been shrunk to fit. */
  public int mLayoutCount = 0;

  public FOInline()
  {
  }

  /**
   * Gives the area the width and height the object declares (points or a percentage of the
   * available area), where it declares them.
   */
  public void updatePredefinedLength(AreaObject area, AreaInfo aInfo)
  {
    float w = mProperties.getLength(AttrKey.FO_WIDTH, aInfo.mRectangle.width);
    float h = mProperties.getLength(AttrKey.FO_HEIGHT, aInfo.mRectangle.height);
    if (w < 0 && h < 0)
      return;
    area.mCombinedRect.setAreaSize(w < 0 ? area.mCombinedRect.getAreaWidth() : w,
                                   h < 0 ? area.mCombinedRect.getAreaHeight() : h);
  }

  /**
   * Places the inline children one after the other on one line of the available area.
   */
  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    if (isFinishedRendering())
      return createResultStatus((byte) 0, (AreaObject) null);
    AreaObject area = createAreaObject(aTree, aInfo, mProperties);
    float width = 0f;
    float height = 0f;
    for (Object c : mChildren)
    {
      if (!(c instanceof FOLayoutable))
        continue;
      Status s = ((FOLayoutable) c).doLayout(aTree, new AreaInfo(aInfo.mRectangle.x + (int) width,
        aInfo.mRectangle.y, aInfo.mRectangle.width - (int) width, aInfo.mRectangle.height));
      if (s.mStatus != 0)
        return s;
      if (s.mArea != null)
      {
        area.mChildren.addElement(s.mArea);
        width += s.mArea.mCombinedRect.getAreaWidth();
        height = Math.max(height, s.mArea.mCombinedRect.getAreaHeight());
      }
    }
    area.mCombinedRect.setAreaSize(width, height);
    setRenderingStatus((byte) 1);
    return createResultStatus((byte) 0, area);
  }
}
