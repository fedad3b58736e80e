package oracle.xdo.flowgenerator.html;

/**
 * A bookmark (or a link target) of the paged HTML output and the page it is on.
 */
public class PagedHTMLBookmark
{
  private int mPagenum;
  private final String mID;
  private final String mParentID;
  private final String mInternalDest;
  private final String mTitle;

  public PagedHTMLBookmark(int pagenum, String id, String parentId, String internalDest, String title)
  {
    mPagenum = pagenum;
    mID = id;
    mParentID = parentId;
    mInternalDest = internalDest;
    mTitle = title;
  }

  public int getPagenum()
  {
    return mPagenum;
  }

  public void setPagenum(int pagenum)
  {
    mPagenum = pagenum;
  }

  public String getID()
  {
    return mID;
  }

  public String getParentID()
  {
    return mParentID;
  }

  public String getInternalDest()
  {
    return mInternalDest;
  }

  public String getTitle()
  {
    return mTitle;
  }
}
