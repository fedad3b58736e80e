package oracle.xdo.template.excel.util;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.ExcelConstants;

/**
 * Helpers of the Excel template processing on the workbook model.
 */
public class ExcelUtil
{
  /** the group that stands for a whole sheet; it gets no name in the output */
  private static final String SUPER_ROOT = ExcelConstants.XDO_GROUP_PREFIX + "XDO_SUPER_ROOT?";

  public String getSuperRootGroupName()
  {
    return SUPER_ROOT;
  }

  /**
   * Every sheet name of the book to "1" when an XDO field, group or crosstab name refers to it,
   * else to "0".
   */
  public Hashtable getAllSheetsWithXDOName(Workbook book)
  {
    Hashtable result = new Hashtable();
    for (int i = 0; i < book.getNumberOfSheets(); i++)
      result.put(book.getSheet(i).getSheetName(), "0");
    Vector names = book.getNames();
    for (int i = 0; i < names.size(); i++)
    {
      Name n = (Name) names.elementAt(i);
      if (isXDOName(n.getName()))
        result.put(n.getSheet().getSheetName(), "1");
    }
    return result;
  }

  public static boolean isXDOName(String name)
  {
    return name.startsWith(ExcelConstants.XDO_PREFIX) || name.startsWith(ExcelConstants.XDO_GROUP_PREFIX)
           || name.startsWith(ExcelConstants.XDO_CROSSTAB_PREFIX);
  }

  /**
   * Copies the widths of the 256 columns of a sheet.
   */
  public void copyColumnWidth(Sheet from, Sheet to)
  {
    for (int c = 0; c < 256; c++)
    {
      int w = from.getColumnWidth(c);
      if (w != to.getColumnWidth(c))
        to.setColumnWidth(c, w);
    }
  }

  /**
   * Widens parent (start row, start column, end row, end column) in place to hold child; -1 is
   * an unknown bound.
   */
  public void acumulateArea(int[] parent, int[] child)
  {
    for (int i = 0; i < 2; i++)
    {
      if (child[i] >= 0 && (parent[i] < 0 || child[i] < parent[i]))
        parent[i] = child[i];
      if (child[i + 2] > parent[i + 2])
        parent[i + 2] = child[i + 2];
    }
  }

  /**
   * The row, created when missing.
   */
  public Row getRowInSheet(Sheet sheet, int rowNo)
  {
    Row row = sheet.getRow(rowNo);
    return row != null ? row : sheet.createRow(rowNo);
  }

  /**
   * The cell, created when missing.
   */
  public Cell getColInRow(Row row, int colNo)
  {
    Cell cell = row.getCell(colNo);
    return cell != null ? cell : row.createCell(colNo);
  }

  /**
   * A copy of the template cell's formula with its relative references moved down by
   * toRow - fromRow rows.
   */
  public Formula copyFormula(Cell template, int fromRow, int toRow)
  {
    Formula f = (Formula) template.getFormula().clone();
    f.changeAddress(toRow - fromRow, 0);
    return f;
  }

  /**
   * Whether the text is a finite decimal number such as "10", "-2.5" or "1e3".
   */
  public static boolean isNumeric(String s)
  {
    if (s == null || s.trim().length() == 0)
      return false;
    try
    {
      double d = Double.parseDouble(s.trim());
      return !Double.isNaN(d) && !Double.isInfinite(d) && !s.trim().endsWith("d")
             && !s.trim().endsWith("f") && !s.trim().endsWith("D") && !s.trim().endsWith("F");
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }
}
