package oracle.xdo.template.excel.render.crosstab;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.render.RangeValue;
import oracle.xdo.template.excel.util.ExcelUtil;

/**
 * Writes a crosstab on the output sheet. Its XDO_CROSSTAB_? name covers a block of the template
 * whose top-left cell is the corner, the rest of the first row the column header, the rest of the
 * first column the row header, and the cell below and right of the corner the data cell; their
 * formats are given to the cells written. The column headers go across the first row, each data
 * row below with its row header first.
 */
public class CrosstabDataWriter
{
  private Workbook mTemplate;
  private Sheet mTemplateSheet;
  private Sheet mOutputSheet;
  private ExcelUtil mExcelUtil = new ExcelUtil();

  private String mName;
  private int[] mTemplatePos;
  private int mStartRow;
  private int mStartCol;
  private int mCurRow;
  private int mCols;

  public CrosstabDataWriter(Workbook template)
  {
    mTemplate = template;
  }

  public void setWorksheetContent(Sheet template, Sheet output)
  {
    mTemplateSheet = template;
    mOutputSheet = output;
  }

  /**
   * Starts the crosstab on the row after the given one; returns its name.
   */
  public String startCrosstabData(CrosstabData data, int row, int col)
  {
    mName = data.getName();
    mTemplatePos = null;
    Vector names = mTemplate.getNames();
    for (int i = 0; i < names.size(); i++)
    {
      Name n = (Name) names.elementAt(i);
      if (n.getName().equals(mName))
        mTemplatePos = new int[] { n.getFirstRowNo(), n.getFirstColNo(), n.getLastRowNo(), n.getLastColNo() };
    }
    mStartRow = row + 1;
    mStartCol = mTemplatePos != null ? mTemplatePos[1] : col;
    mCurRow = mStartRow;
    mCols = 0;
    write(mStartRow, mStartCol, 0, 0, null);
    return mName;
  }

  /**
   * The axis of the fields comes with each of them (finishField), so nothing is kept here.
   */
  public void startFieldSection(FieldSection section)
  {
  }

  public void finishField(String axis, Field field)
  {
    if ("col".equals(axis))
    {
      mCols++;
      write(mStartRow, mStartCol + mCols, 0, 1, field.getValue());
    }
    else
    {
      write(mCurRow, mStartCol, 1, 0, field.getValue());
    }
  }

  public void startDataRow(boolean newRow)
  {
    mCurRow++;
  }

  public void finishDataRow(CrosstabRowData row)
  {
    Vector values = row.getValues();
    for (int i = 0; i < values.size(); i++)
      write(mCurRow, mStartCol + 1 + i, 1, 1, (String) values.elementAt(i));
  }

  /**
   * name to output area, for the crosstab just written
   */
  public Hashtable finishCrosstabData()
  {
    Hashtable result = new Hashtable();
    RangeValue range = new RangeValue(mName, mOutputSheet.getSheetName());
    range.setPosition(mStartRow, mStartCol, mCurRow, mStartCol + mCols);
    result.put(mName, range);
    return result;
  }

  /**
   * Writes a value with the format of the template cell at the given offset in the block.
   */
  private void write(int row, int col, int tRowOff, int tColOff, String value)
  {
    Row out = mExcelUtil.getRowInSheet(mOutputSheet, row);
    Cell cell = mExcelUtil.getColInRow(out, col);
    if (mTemplatePos != null)
    {
      Row tRow = mExcelUtil.getRowInSheet(mTemplateSheet, mTemplatePos[0] + Math.min(tRowOff, mTemplatePos[2] - mTemplatePos[0]));
      Cell t = mExcelUtil.getColInRow(tRow, mTemplatePos[1] + Math.min(tColOff, mTemplatePos[3] - mTemplatePos[1]));
      cell.setStyle(t.getStyle());
      if (value == null && t.getType() == Cell.TYPE_STRING)
        value = t.getStringValue();
    }
    if (value == null)
      return;
    if (ExcelUtil.isNumeric(value))
      cell.setNumericValue(Double.parseDouble(value));
    else
      cell.setStringValue(value);
  }
}
