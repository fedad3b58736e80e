package oracle.xdo.template.excel.render;

/**
 * The attributes of the Workbook element of the action-language XML.
 */
public class WorkbookData
{
  private String mMarkup;
  private boolean mNewsheet;

  public WorkbookData(String markup, boolean newsheet)
  {
    mMarkup = markup;
    mNewsheet = newsheet;
  }

  /**
   * "true" to name the output areas of the XDO names; null when not given.
   */
  public String getMarkup()
  {
    return mMarkup;
  }

  public boolean getNewsheet()
  {
    return mNewsheet;
  }
}
