package oracle.xdo.excel.xlsx.objects;

import java.io.IOException;

import oracle.xdo.common.util.AutoExpandVector;
import oracle.xdo.excel.xlsx.parts.SheetXml;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * One row of a sheet: its cells by column and its height in points (-1 when not set).
 */
public class Row
{
  private WorkbookXml mWorkbook;
  private SheetXml mSheet;
  private float mHeight = -1;

  public AutoExpandVector mCells = new AutoExpandVector();

  public Row(WorkbookXml wb, SheetXml sheet)
  {
    mWorkbook = wb;
    mSheet = sheet;
  }

  /**
   * Never returns null; a missing cell is created.
   */
  public Cell getCell(int colNo)
  {
    Cell c = (Cell) mCells.elementAt(colNo);
    if (c == null)
    {
      c = new Cell(mWorkbook);
      mCells.setAt(colNo, c);
    }
    return c;
  }

  public float getRowHeight()
  {
    return mHeight;
  }

  public void setRowHeight(float height)
  {
    mHeight = height;
  }

  public void outputTo(ZIPWriter out, int rowNo) throws IOException
  {
    String attrs = "";
    if (mHeight != -1)
      attrs = " ht=\"" + mHeight + "\" customHeight=\"1\"";
    if (mCells.maxIndex() < 0)
    {
      out.println("<row r=\"" + (rowNo + 1) + "\"" + attrs + "/>");
      return;
    }
    out.println("<row r=\"" + (rowNo + 1) + "\"" + attrs + ">");
    for (int col = mCells.minIndex(); col <= mCells.maxIndex(); col++)
    {
      Cell c = (Cell) mCells.elementAt(col);
      if (c != null)
        c.outputTo(out, col, rowNo);
    }
    out.println("</row>");
  }
}
