package oracle.xdo.template.fo.elements;

/**
 * A block-level formatting object, child of a flow.
 */
public interface FOBlockLevel extends FOLayoutable
{
  public boolean isFinishedRendering();

  public byte getRenderingStatus();
}
