package oracle.xdo.excel.xlsx;

/**
 * A1-style range strings from zero-based column and row numbers.
 */
public class CellRange
{
  /** (1, 0, 3, 1) gives "B1:D2". */
  public static String rangeString(int startColNo, int startRowNo, int endColNo, int endRowNo)
  {
    return CellRef.toString(startColNo, startRowNo) + ":" + CellRef.toString(endColNo, endRowNo);
  }

  /** (1, 0, 3, 1) gives "$B$1:$D$2". */
  public static String absRangeString(int startColNo, int startRowNo, int endColNo, int endRowNo)
  {
    return "$" + CellRef.colString(startColNo) + "$" + (startRowNo + 1) + ":$"
           + CellRef.colString(endColNo) + "$" + (endRowNo + 1);
  }
}
