package oracle.xdo.template.fo.datatype;

import java.util.Vector;

import oracle.xdo.template.fo.area.AreaObject;

/**
 * Result of a layout step. Codes: 0 complete, 1 height overflow, 2 width overflow, 4 needs a new
 * area, 12 end of a chunk.
 */
public class Status
{
  public byte mStatus;
  /** Areas made while fitting to a section (NormalFlowReferenceAreas), else null. */
  public Vector mAreaList;
  /** The area made by the step, or null. */
  public AreaObject mArea;

  public Status(byte status, Vector areaList)
  {
    mStatus = status;
    mAreaList = areaList;
  }

  public Status(byte status, AreaObject area)
  {
    mStatus = status;
    mArea = area;
  }

  public byte getStatus()
  {
    return mStatus;
  }
}
