package oracle.xdo.template.excel.render.crosstab;

/**
 * A header value of a crosstab.
 */
public class Field
{
  private String mValue;

  public Field(String value)
  {
    mValue = value;
  }

  public String getValue()
  {
    return mValue;
  }
}
