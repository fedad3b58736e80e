package oracle.xdo.template.rtf;

import java.util.Vector;

/**
 * A paragraph of an RTF template as a list of lines: Strings and images (RTFImage).  Text is
 * collected with addText; setCallBack closes the pending text into the list when the paragraph
 * (or field result) ends.
 */
public class RTFParagraph extends RTFProperty
{
  protected Vector mFormerLines = new Vector(5);
  /** Pending text of the line being read. */
  protected StringBuffer mLastLine = new StringBuffer();
  /** The object this paragraph belongs to (for example the paragraph a field result goes to). */
  protected Object mExt;
  /** Left indent in twips. */
  protected int mLi;

  public RTFParagraph()
  {
    super();
  }

  public void addText(String text)
  {
    mLastLine.append(text);
  }

  public void addLine(Object line)
  {
    setCallBack();
    mFormerLines.addElement(line);
  }

  public void setLi(int li)
  {
    mLi = li;
  }

  /**
   * Called when the paragraph ends: the pending text becomes a line of its own.
   */
  protected void setCallBack()
  {
    if (mLastLine.length() > 0)
    {
      mFormerLines.addElement(mLastLine.toString());
      mLastLine.setLength(0);
    }
  }

  /**
   * Ends the paragraph (see setCallBack).
   */
  public void end()
  {
    setCallBack();
  }
}
