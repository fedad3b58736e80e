package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.Status;

/**
 * Marks the end of a chunk of the flow: layout stops there (status 12) and goes on later.
 */
public class FOChunkEnd extends FOLayoutableObject implements FOBlockLevel
{
  private static final long serialVersionUID = 1L;

  public FOChunkEnd()
  {
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    setRenderingStatus((byte) 1);
    return createResultStatus((byte) 12, (AreaObject) null);
  }
}
