package oracle.xdo.template.fo.area;

/**
 * The part of a region the normal flow fills.
 */
public class NormalFlowReferenceArea extends AreaObject
{
  private static final long serialVersionUID = 1L;

  public NormalFlowReferenceArea()
  {
  }

  public NormalFlowReferenceArea(int x, int y, int width, int height)
  {
    super(x, y, width, height);
  }
}
