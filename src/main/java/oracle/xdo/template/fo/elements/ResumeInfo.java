package oracle.xdo.template.fo.elements;

import java.io.Serializable;

import oracle.xdo.template.fo.area.AreaObject;

/**
 * Where a formatting object's layout stopped, so that it can go on there.
 */
public class ResumeInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private AreaObject mCurrentArea;

  public void setCurrentArea(AreaObject area)
  {
    mCurrentArea = area;
  }

  public AreaObject getCurrentArea()
  {
    return mCurrentArea;
  }
}
