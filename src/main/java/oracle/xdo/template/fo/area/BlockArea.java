package oracle.xdo.template.fo.area;

/**
 * A block of lines or of nested blocks.
 */
public class BlockArea extends AreaObject
{
  private static final long serialVersionUID = 1L;

  public BlockArea()
  {
  }

  public BlockArea(int x, int y, int width, int height)
  {
    super(x, y, width, height);
  }
}
