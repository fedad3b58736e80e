/*
 * Adapts a POI HSSF cell to the Cell interface. Typed getters read the POI value and fall back to
 * 0, false, null or "" when the cell holds another type, and setters pass values straight to POI.
 * Formulas are read and written as parsed tokens through the sheet's formula record. Spans go
 * through the sheet's merged regions, and conditional formats through the sheet's conditional
 * formatting.
 */
package oracle.xdo.excel.user;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormatting;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * A cell of a row, over a POI cell. Numbers and dates are both TYPE_NUMERIC.
 */
class CellImpl implements Cell
{
  private SheetImpl mSheet;
  private HSSFCell mCell;

  CellImpl(SheetImpl sheet, HSSFCell cell)
  {
    mSheet = sheet;
    mCell = cell;
  }

  public int getType()
  {
    // Each POI cell type maps to one interface constant; any other type gives TYPE_UNKNOWN.
    switch (mCell.getCellType())
    {
    case NUMERIC: return TYPE_NUMERIC;
    case STRING: return TYPE_STRING;
    case FORMULA: return TYPE_FORMULA;
    case BLANK: return TYPE_BLANK;
    case BOOLEAN: return TYPE_BOOLEAN;
    case ERROR: return TYPE_ERROR;
    default: return TYPE_UNKNOWN;
    }
  }

  /**
   * The type follows from the value set next; only TYPE_BLANK empties the cell at once.
   */
  public void setType(int type)
  {
    // Other types are ignored here, because each value setter sets the type.
    if (type == TYPE_BLANK)
      mCell.setBlank();
  }

  public CellStyle getStyle()
  {
    // A new wrapper over the POI style on each call.
    return new CellStyleImpl(mSheet.getWorkbook(), mCell.getCellStyle());
  }

  public void setStyle(CellStyle style)
  {
    // A null style leaves the current style unchanged.
    if (style != null)
      mCell.setCellStyle(mSheet.getWorkbook().toPOIStyle((CellStyleImpl) style));
  }

  public boolean getBooleanValue()
  {
    return mCell.getCellType() == CellType.BOOLEAN && mCell.getBooleanCellValue();
  }

  public void setBooleanValue(boolean value)
  {
    mCell.setCellValue(value);
  }

  public int getErrorValue()
  {
    return mCell.getCellType() == CellType.ERROR ? mCell.getErrorCellValue() : 0;
  }

  public void setErrorValue(int value)
  {
    mCell.setCellErrorValue(FormulaError.forInt(value));
  }

  /**
   * The text of a string cell; other types give their value as text ("" when blank).
   */
  public String getStringValue()
  {
    switch (mCell.getCellType())
    {
    case STRING: return mCell.getStringCellValue();
    // Plain Double text: 3 gives "3.0", unlike a formula result below.
    case NUMERIC: return String.valueOf(mCell.getNumericCellValue());
    case BOOLEAN: return String.valueOf(mCell.getBooleanCellValue());
    case FORMULA: return formulaText();
    default: return "";
    }
  }

  /**
   * The value of a formula, computed; "" when it cannot be.
   */
  private String formulaText()
  {
    try
    {
      // A new evaluator is created on every call, so nothing is cached between cells.
      CellValue v = mSheet.getWorkbook().getPOIWorkbook().getCreationHelper()
                          .createFormulaEvaluator().evaluate(mCell);
      if (v == null)
        return "";
      switch (v.getCellType())
      {
      case NUMERIC:
        double d = v.getNumberValue();
        // Whole numbers under 1e15 print without a fraction: 3.0 gives "3", 2.5 stays "2.5", and
        // 1e16 gives "1.0E16".
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
      case STRING: return v.getStringValue();
      case BOOLEAN: return String.valueOf(v.getBooleanValue());
      default: return "";
      }
    }
    catch (RuntimeException e)
    {
      // Evaluation errors, such as an unsupported function, give "" instead of propagating.
      return "";
    }
  }

  public void setStringValue(String value)
  {
    mCell.setCellValue(value);
  }

  public double getNumericValue()
  {
    return mCell.getCellType() == CellType.NUMERIC ? mCell.getNumericCellValue() : 0;
  }

  public void setNumericValue(double value)
  {
    mCell.setCellValue(value);
  }

  public Date getDateValue()
  {
    // Every numeric cell yields a Date, whether or not it is formatted as one.
    return mCell.getCellType() == CellType.NUMERIC ? mCell.getDateCellValue() : null;
  }

  public void setDateValue(Date value)
  {
    mCell.setCellValue(value);
  }

  private FormulaRecordAggregate formulaRecord()
  {
    // Scans the sheet's cell value records until it finds the one at this cell's row and column;
    // returns null when none is there or when that record is not a formula.
    Iterator it = mSheet.getPOISheet().getSheet().getRowsAggregate().getCellValueIterator();
    while (it.hasNext())
    {
      CellValueRecordInterface r = (CellValueRecordInterface) it.next();
      if (r.getRow() == mCell.getRowIndex() && r.getColumn() == mCell.getColumnIndex())
        return (r instanceof FormulaRecordAggregate) ? (FormulaRecordAggregate) r : null;
    }
    return null;
  }

  /**
   * null unless the cell holds a formula.
   */
  public Formula getFormula()
  {
    if (mCell.getCellType() != CellType.FORMULA)
      return null;
    FormulaRecordAggregate r = formulaRecord();
    // A formula cell without a matching formula record also gives null.
    return r == null ? null : new FormulaImpl(mSheet.getWorkbook(), r.getFormulaTokens());
  }

  /**
   * The formula is set as tokens, so names that a formula text could not hold ('?') stay valid.
   */
  public void setFormula(Formula formula)
  {
    // Setting a placeholder formula first creates the formula record that formulaRecord finds; the
    // tokens then replace its parsed expression.
    mCell.setCellFormula("0");
    // The argument must be a FormulaImpl.
    formulaRecord().setParsedExpression(((FormulaImpl) formula).getTokens());
  }

  public Hyperlink createHyperlink()
  {
    HSSFHyperlink link = mSheet.getWorkbook().getPOIWorkbook().getCreationHelper()
                              .createHyperlink(HyperlinkType.URL);
    return new HyperlinkImpl(mCell, link);
  }

  public int getColumnSpan()
  {
    CellRangeAddress r = mSheet.getMergedRegionAt(mCell.getRowIndex(), mCell.getColumnIndex());
    // The span is the merged region's width, or 1 when the cell is not merged; a region over
    // columns 2 to 4 gives 3.
    return r == null ? 1 : r.getLastColumn() - r.getFirstColumn() + 1;
  }

  public void setColumnSpan(int colSpan)
  {
    // The row span is kept; setRowSpan likewise keeps the column span.
    mSheet.setMergedRegionAt(mCell.getRowIndex(), mCell.getColumnIndex(), colSpan, getRowSpan());
  }

  public int getRowSpan()
  {
    CellRangeAddress r = mSheet.getMergedRegionAt(mCell.getRowIndex(), mCell.getColumnIndex());
    return r == null ? 1 : r.getLastRow() - r.getFirstRow() + 1;
  }

  public void setRowSpan(int rowSpan)
  {
    mSheet.setMergedRegionAt(mCell.getRowIndex(), mCell.getColumnIndex(), getColumnSpan(), rowSpan);
  }

  /**
   * The rules of the conditional formats that cover the cell, or null when none does.
   */
  public ConditionalFormat getConditionalFormat()
  {
    HSSFSheetConditionalFormatting scf = mSheet.getPOISheet().getSheetConditionalFormatting();
    Vector rules = new Vector();
    for (int i = 0; i < scf.getNumConditionalFormattings(); i++)
    {
      HSSFConditionalFormatting cf = scf.getConditionalFormattingAt(i);
      CellRangeAddress[] ranges = cf.getFormattingRanges();
      for (int j = 0; j < ranges.length; j++)
      {
        if (ranges[j].isInRange(mCell.getRowIndex(), mCell.getColumnIndex()))
        {
          for (int k = 0; k < cf.getNumberOfRules(); k++)
            rules.addElement(cf.getRule(k));
          // Once a formatting covers the cell, its rules are added and the loop moves to the next
          // formatting, so a second covering range adds no duplicates.
          break;
        }
      }
    }
    if (rules.isEmpty())
      return null;
    HSSFConditionalFormattingRule[] r = new HSSFConditionalFormattingRule[rules.size()];
    rules.copyInto(r);
    return new ConditionalFormatImpl(r);
  }

  public void setConditionalFormat(ConditionalFormat format)
  {
    // A null format, or one equal to the current rules, changes nothing.
    if (format == null || format.equals(getConditionalFormat()))
      return;
    HSSFConditionalFormattingRule[] rules = ((ConditionalFormatImpl) format).getRules();
    CellRangeAddress here = new CellRangeAddress(mCell.getRowIndex(), mCell.getRowIndex(),
                                                 mCell.getColumnIndex(), mCell.getColumnIndex());
    // Adds a new formatting over this single cell; formattings that already cover it are left in
    // place.
    mSheet.getPOISheet().getSheetConditionalFormatting()
          .addConditionalFormatting(new CellRangeAddress[] { here }, rules);
  }
}
