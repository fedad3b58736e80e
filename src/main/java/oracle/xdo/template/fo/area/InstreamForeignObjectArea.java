package oracle.xdo.template.fo.area;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * The area of an instream foreign object: the declared content size, shrunk to the available
 * width (layout count 1) and also to the available height (layout count 2 and more), keeping the
 * aspect ratio.
 */
public class InstreamForeignObjectArea extends AreaObject
{
  private static final long serialVersionUID = 1L;

  public InstreamForeignObjectArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    float availW = aInfo.mRectangle.width;
    float availH = aInfo.mRectangle.height;
    float w = prop.getLength(AttrKey.FO_CONTENT_WIDTH, availW);
    float h = prop.getLength(AttrKey.FO_CONTENT_HEIGHT, availH);
    if (w < 0)
      w = 0;
    if (h < 0)
      h = 0;
    int count = 0;
    try
    {
      String c = prop.getProperty(AttrKey.INTERNAL_LAYOUT_COUNT);
      count = (c == null) ? 0 : Integer.parseInt(c);
    }
    catch (NumberFormatException e)
    {
      count = 0;
    }
    if (count >= 1 && w > availW && w > 0)
    {
      h = h * availW / w;
      w = availW;
    }
    if (count >= 2 && h > availH && h > 0)
    {
      w = w * availH / h;
      h = availH;
    }
    mCombinedRect = new CombinedRect(w, h);
  }

  /**
   * Gives the area's rectangle its size; a vertical stacking direction (non-zero) turns it.
   */
  public void updateRectangle(byte stackDir)
  {
    int w = Math.round(mCombinedRect.getAreaWidth());
    int h = Math.round(mCombinedRect.getAreaHeight());
    if (stackDir == 0)
      mRectangle.setSize(w, h);
    else
      mRectangle.setSize(h, w);
  }
}
