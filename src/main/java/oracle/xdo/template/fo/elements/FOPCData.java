package oracle.xdo.template.fo.elements;

/**
 * Character data inside a formatting object, and how much of it has been rendered.
 */
public class FOPCData extends FOObject
{
  private static final long serialVersionUID = 1L;

  public StringBuffer mCDATA = new StringBuffer();
  /** Number of leading characters already placed on a page. */
  public int mRenderedLength = 0;

  public FOPCData()
  {
    mChildren = null;
  }

  /**
   * Drops the characters already placed, so that layout goes on with the rest.
   */
  public void removeRenderedText()
  {
    int n = Math.min(mRenderedLength, mCDATA.length());
    mCDATA.delete(0, n);
    mRenderedLength = 0;
  }
}
