package oracle.xdo.template.excel.render.crosstab;

/**
 * A FieldSection element: the header fields of one axis, "col" (across) or "row" (down).
 */
public class FieldSection
{
  private String mAxis;

  public FieldSection(String axis)
  {
    mAxis = axis;
  }

  public String getAxis()
  {
    return mAxis;
  }
}
