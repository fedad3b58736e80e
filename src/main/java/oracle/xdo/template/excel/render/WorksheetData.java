package oracle.xdo.template.excel.render;

/**
 * The attributes of a Worksheet element: the template sheet and the name of the sheet to write.
 */
public class WorksheetData
{
  private String mSrcSheetName;
  private String mTargetSheetName;

  public WorksheetData(String srcSheetName, String targetSheetName)
  {
    mSrcSheetName = srcSheetName;
    mTargetSheetName = targetSheetName;
  }

  public String getSrcSheetName()
  {
    return mSrcSheetName;
  }

  public String getTargetSheetName()
  {
    return mTargetSheetName;
  }
}
