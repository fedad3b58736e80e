package oracle.xdo.template.rtf.group;

import oracle.xdo.common.log.Logger;

/**
 * An RTF destination group read by an object of its own: the reader hands it the text, control
 * words and group starts and ends met inside the group.
 */
public abstract class RTFGroup
{
  /** Name of the destination (control word) this group reads. */
  protected String mPropertyName;
  /** Depth of the nested groups inside this one. */
  protected int mLevel;

  public RTFGroup(String propertyName)
  {
    mPropertyName = propertyName;
  }

  public String getPropertyName()
  {
    return mPropertyName;
  }

  protected void warning(String message)
  {
    Logger.log(this, mPropertyName + ": " + message, 4);
  }

  public abstract void handleText(String text);

  public abstract boolean handleKeyword(String keyword);

  public abstract boolean handleKeyword(String keyword, int parameter);

  public abstract void begingroup();

  public abstract void endgroup();
}
