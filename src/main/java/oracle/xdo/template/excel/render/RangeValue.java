package oracle.xdo.template.excel.render;

/**
 * The output area of an XDO name (or of one of its numbered copies) on a sheet.
 */
public class RangeValue
{
  private String mName;
  private String mSheetName;
  private int[] mPosition = { 0, 0, 0, 0 };

  public RangeValue(String name, String sheetName)
  {
    mName = name;
    mSheetName = sheetName;
  }

  public void setPosition(int startRow, int startCol, int endRow, int endCol)
  {
    mPosition[0] = startRow;
    mPosition[1] = startCol;
    mPosition[2] = endRow;
    mPosition[3] = endCol;
  }

  /**
   * start row, start column, end row, end column
   */
  public int[] getPosition()
  {
    return mPosition;
  }

  /**
   * The XDO name without the number of its copy: "XDO_?A?12" gives "XDO_?A?".
   */
  public String getRangeRoot()
  {
    int q = mName.lastIndexOf('?');
    if (q >= 0)
      return mName.substring(0, q + 1);
    int end = mName.length();
    while (end > 0 && Character.isDigit(mName.charAt(end - 1)))
      end--;
    return mName.substring(0, end);
  }

  /**
   * A formula text such as "'Sheet1'!$A$2:$C$9".
   */
  public String getRangeString()
  {
    return "'" + mSheetName.replace("'", "''") + "'!" + cell(mPosition[0], mPosition[1]) + ":"
           + cell(mPosition[2], mPosition[3]);
  }

  private static String cell(int row, int col)
  {
    StringBuffer letters = new StringBuffer();
    for (int c = col + 1; c > 0; c = (c - 1) / 26)
      letters.insert(0, (char) ('A' + (c - 1) % 26));
    return "$" + letters + "$" + (row + 1);
  }
}
