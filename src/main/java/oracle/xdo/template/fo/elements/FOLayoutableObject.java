/*
 * Base class of the layoutable formatting objects, holding six keep settings (all starting at
 * KEEP_AUTO) and the stacking direction. Layout code such as FOInline builds its area with
 * createAreaObject and reports with createResultStatus. FOBlock.processKeepWithNext reads
 * getKeepWithNextPage and calls unsetRenderStatus on earlier siblings so they are laid out again
 * with the child that did not complete.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * The keep properties, stacking direction and result status shared by the layoutable
 * formatting objects.
 */
public abstract class FOLayoutableObject extends FOObject implements FOLayoutable
{
  private static final long serialVersionUID = 1L;

  /** 0: areas stack top to bottom; non-zero: vertical writing. */
  public byte mStackDir = 0;
  private byte mKeepWithLine = KEEP_AUTO;
  private byte mKeepWithColumn = KEEP_AUTO;
  private byte mKeepWithPage = KEEP_AUTO;
  private byte mKeepWithNextLine = KEEP_AUTO;
  private byte mKeepWithNextColumn = KEEP_AUTO;
  /**
   * When this is KEEP_ALWAYS and the next sibling does not complete, FOBlock.processKeepWithNext
   * sets this object back to unrendered.
   */
  private byte mKeepWithNextPage = KEEP_AUTO;

  public byte getStackDir() { return mStackDir; }
  public byte getKeepWithLine() { return mKeepWithLine; }
  public byte getKeepWithColumn() { return mKeepWithColumn; }
  public byte getKeepWithPage() { return mKeepWithPage; }
  public void setKeepWithLine(byte v) { mKeepWithLine = v; }
  public void setKeepWithColumn(byte v) { mKeepWithColumn = v; }
  public void setKeepWithPage(byte v) { mKeepWithPage = v; }
  public byte getKeepWithNextLine() { return mKeepWithNextLine; }
  public byte getKeepWithNextColumn() { return mKeepWithNextColumn; }
  public byte getKeepWithNextPage() { return mKeepWithNextPage; }
  public void setKeepWithNextLine(byte v) { mKeepWithNextLine = v; }
  public void setKeepWithNextColumn(byte v) { mKeepWithNextColumn = v; }
  public void setKeepWithNextPage(byte v) { mKeepWithNextPage = v; }

  /**
   * Marks this object and its layoutable children as not rendered.
   */
  public void unsetRenderStatus()
  {
    setRenderingStatus((byte) 0);
    for (Object c : mChildren)
    {
      // Children that are not layoutable, such as character data, are skipped and keep their
      // rendering status.
      if (c instanceof FOLayoutable)
        ((FOLayoutable) c).unsetRenderStatus();
    }
  }

  /**
   * @return a plain area of the available size
   */
  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    // The area's CombinedRect starts at the full available size. For example, FOInline then
    // resizes it to its children's total width: children 30 and 40 wide give 70.
    return new AreaObject(aInfo.mRectangle.x, aInfo.mRectangle.y, aInfo.mRectangle.width,
                          aInfo.mRectangle.height);
  }

  public Status createResultStatus(byte stat, AreaObject area)
  {
    // The area may be null, as FOChunkEnd passes; mAreaList stays null.
    return new Status(stat, area);
  }
}
