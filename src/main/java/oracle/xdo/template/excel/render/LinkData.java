package oracle.xdo.template.excel.render;

/**
 * A Link element of a cell: the target URL and the font style of the linked text.
 */
public class LinkData
{
  private String mValue;
  private String mStyle;

  public LinkData(String value, String style)
  {
    mValue = value;
    mStyle = style;
  }

  public String getValue()
  {
    return mValue;
  }

  public String getStyle()
  {
    return mStyle;
  }
}
