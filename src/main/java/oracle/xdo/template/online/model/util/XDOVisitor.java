package oracle.xdo.template.online.model.util;

import java.io.Writer;

import oracle.xdo.template.online.model.api.IModelStateManager;

/**
 * Base of the visitors that walk the model.
 */
public abstract class XDOVisitor
{
  protected IModelStateManager mModelStateManager;

  /**
   * Where debug output of the walk may go; null when none.
   */
  protected Writer mFileWriter;

  /**
   * Depth of the walk.
   */
  protected int mLevel = 0;

  private int mIndent = 2;

  protected XDOVisitor()
  {
  }

  protected XDOVisitor(IModelStateManager model)
  {
    mModelStateManager = model;
  }

  /**
   * @param indent number of spaces per level
   */
  public void setIndent(int indent)
  {
    mIndent = indent;
  }

  /**
   * @return text preceded by mLevel times the indent in spaces
   */
  public String indentation(String text)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mLevel * mIndent; i++)
      sb.append(' ');
    return sb.append(text).toString();
  }
}
