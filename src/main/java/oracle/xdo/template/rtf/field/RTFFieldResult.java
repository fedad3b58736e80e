/*
 * A paragraph that exposes its finished lines and can drop a trailing image from them. Its
 * callback also passes mLi on to mExt when mExt is an RTFParagraph.
 */
package oracle.xdo.template.rtf.field;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFParagraph;
import oracle.xdo.template.rtf.img.RTFImage;

public class RTFFieldResult extends RTFParagraph
{

    protected void removeLastImage()
    {
      // Expects at least one line; on an empty list elementAt(-1) throws.
      int size=mFormerLines.size();
      if(mFormerLines.elementAt(size-1) instanceof RTFImage)
        mFormerLines.removeElementAt(size-1);
    }

  public Vector getFormerLines()
  {
    return mFormerLines;
  }


  protected void setCallBack()
  {
    super.setCallBack();

    if(mExt != null && mExt instanceof RTFParagraph)
      ((RTFParagraph)mExt).setLi(mLi);
  }

}
