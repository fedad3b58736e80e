package oracle.xdo.template.fo.area;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.xdo.common.lang.Bidi;
import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.IDManager;

/**
 * A laid-out page: its regions by name, and the ids whose page numbers it cites.
 */
public class PageArea extends AreaObject implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int mPageNumber;
  private final Map<String, RegionArea> mRegions = new HashMap<String, RegionArea>();
  private final Vector<String> mCitations = new Vector<String>();

  public PageArea(int pageNumber, int width, int height)
  {
    super(0, 0, width, height);
    mPageNumber = pageNumber;
  }

  public int getPageNumber()
  {
    return mPageNumber;
  }

  public void addRegionArea(RegionArea region)
  {
    mRegions.put(region.getRegionName(), region);
    mChildren.addElement(region);
  }

  /**
   * @return the region of the flow name, or null when the page has none
   */
  public RegionArea getRegionArea(String flowName)
  {
    return mRegions.get(flowName);
  }

  /**
   * Records that the page shows the page number of an id.
   */
  public void addCitation(String id)
  {
    mCitations.addElement(id);
  }

  /**
   * @return true when every id the page cites has been placed, so its page numbers are known
   */
  public boolean readyToRender(IDManager idmgr, Generator gen, Bidi bidi)
  {
    for (String id : mCitations)
    {
      if (idmgr == null || idmgr.getPage(id) < 0)
        return false;
    }
    return true;
  }
}
