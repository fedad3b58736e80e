package oracle.xdo.template.excel.object;

/**
 * The value of a template cell: its text, and its number when it holds one.
 */
public class CellValue
{
  public String mStr;
  public double mNumber;

  public CellValue(String str, double number)
  {
    mStr = str;
    mNumber = number;
  }
}
