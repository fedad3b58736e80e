/*
 * Converts between zero-based column and row indexes and A1-style references such as "B3". Columns
 * map to one or two letters: 0 is A, 25 is Z, 26 is AA, and any index of 256 or more gives IV.
 */
package oracle.xdo.excel.xlsx;

public class CellRef 
{
  public static String colString(int colNo)
  {
    if (colNo < 26)
    {
      return "" + (char) ('A' + colNo);
    }
    if (colNo < 256)
    {
      int firstLetter = colNo / 26 - 1;
      int secondLetter = colNo % 26;
      return "" + (char) ('A' + firstLetter) + (char) ('A' + secondLetter);
    }
    return "IV";
  }
  
  public static String toString(int colNo, int rowNo)
  {
    return colString(colNo)+(rowNo + 1);
  }
  
  public static int colNo(String s)
  {
    String rowStr = s.toUpperCase();
    for (int i = 0; i < s.length(); i++)
    {
      int ch = s.charAt(i);
      if (Character.isDigit((char) ch))
      {
        rowStr = s.substring(0, i).toUpperCase();
        break;
      }
    }
    
    int rowNo;
    if (rowStr.length() == 1)
    {
      rowNo = rowStr.charAt(0) - 'A';
    }
    else
    {
      int firstLetter = rowStr.charAt(0) - 'A';
      int secondLetter = rowStr.charAt(1) - 'A';
      // Two letters are read as (first+1)*26+second, so AA gives 26 and IV gives 255; any letters
      // after the second are ignored.
      rowNo = (firstLetter + 1) * 26 + secondLetter;
    }
    return rowNo;
  }
  
  public static int rowNo(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      int ch = s.charAt(i);
      if (Character.isDigit((char) ch))
      {
        // The digits give the 1-based row, so "C10" yields 9; a string with no digit yields 0.
        return Integer.parseInt(s.substring(i)) - 1;
      }
    }
    return 0;
  }
}
