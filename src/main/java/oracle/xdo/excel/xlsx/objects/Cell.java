package oracle.xdo.excel.xlsx.objects;

import java.io.IOException;

import oracle.xdo.excel.xlsx.CellRef;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * One cell of a sheet: a number, a string (plain or rich text) or blank, a style and the spans of
 * a merged block anchored here.
 */
public class Cell
{
  private static final int TYPE_BLANK = 0;
  private static final int TYPE_NUMERIC = 1;
  private static final int TYPE_STRING = 2;

  private WorkbookXml mWorkbook;
  private int mType = TYPE_BLANK;
  private double mNumber;
  private String mString;
  private boolean mRich;
  private CellStyle mStyle = null;
  private int mColSpan = 1;
  private int mRowSpan = 1;

  public Cell(WorkbookXml wb)
  {
    mWorkbook = wb;
  }

  public void setStyle(CellStyle s)
  {
    mStyle = s;
  }

  /**
   * A cell with no style set gives a default style.
   */
  public CellStyle getStyle()
  {
    return mStyle != null ? mStyle : new CellStyle();
  }

  public void setNumericValue(double val)
  {
    mType = TYPE_NUMERIC;
    mNumber = val;
  }

  /**
   * rich: the text is SpreadsheetML run markup rather than plain text.
   */
  public void setStringValue(String val, boolean rich)
  {
    mType = TYPE_STRING;
    mString = val;
    mRich = rich;
  }

  public void setBlank()
  {
    mType = TYPE_BLANK;
    mString = null;
  }

  /**
   * The text of the cell: the string, the number in its shortest form, or null when blank.
   */
  public String getStringValue()
  {
    if (mType == TYPE_STRING)
      return mString;
    if (mType == TYPE_NUMERIC)
      return numberText();
    return null;
  }

  private String numberText()
  {
    if (mNumber == Math.rint(mNumber) && Math.abs(mNumber) < 1e15)
      return String.valueOf((long) mNumber);
    return String.valueOf(mNumber);
  }

  public void setSpans(int colSpan, int rowSpan)
  {
    mColSpan = colSpan;
    mRowSpan = rowSpan;
  }

  public boolean isMerged()
  {
    return mColSpan > 1 || mRowSpan > 1;
  }

  public int getColSpan()
  {
    return mColSpan;
  }

  public int getRowSpan()
  {
    return mRowSpan;
  }

  public void outputTo(ZIPWriter out, int colNo, int rowNo) throws IOException
  {
    StringBuilder sb = new StringBuilder("<c r=\"" + CellRef.toString(colNo, rowNo) + "\"");
    int xf = mWorkbook.getStyles().getStyleIndex(mStyle);
    if (xf != 0)
      sb.append(" s=\"" + xf + "\"");
    if (mType == TYPE_STRING)
    {
      int idx = mWorkbook.getSharedStrings().add(mString == null ? "" : mString, mRich);
      sb.append(" t=\"s\"><v>" + idx + "</v></c>");
    }
    else if (mType == TYPE_NUMERIC && !Double.isNaN(mNumber) && !Double.isInfinite(mNumber))
    {
      sb.append("><v>" + numberText() + "</v></c>");
    }
    else
    {
      sb.append("/>");
    }
    out.println(sb.toString());
  }
}
