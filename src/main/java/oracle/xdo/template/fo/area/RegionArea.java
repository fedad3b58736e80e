package oracle.xdo.template.fo.area;

/**
 * A region of a page (body, before, after, start, end), known by its region name.
 */
public class RegionArea extends AreaObject
{
  private static final long serialVersionUID = 1L;

  private final String mRegionName;

  public RegionArea(String regionName, int x, int y, int width, int height)
  {
    super(x, y, width, height);
    mRegionName = regionName;
  }

  public String getRegionName()
  {
    return mRegionName;
  }
}
