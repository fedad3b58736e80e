package oracle.xdo.template.excel.render.crosstab;

/**
 * A CrosstabData element: the XDO_CROSSTAB_? name whose template block lays the crosstab out.
 */
public class CrosstabData
{
  private String mName;

  public CrosstabData(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }
}
