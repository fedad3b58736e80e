package oracle.xdo.excel.user;

import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;

/**
 * The conditional format rules of a cell.
 */
class ConditionalFormatImpl implements ConditionalFormat
{
  private HSSFConditionalFormattingRule[] mRules;

  ConditionalFormatImpl(HSSFConditionalFormattingRule[] rules)
  {
    mRules = rules;
  }

  HSSFConditionalFormattingRule[] getRules()
  {
    return mRules;
  }

  /**
   * Equal when both hold the same rule records, so a cell that has the rules already keeps them.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof ConditionalFormatImpl))
      return false;
    HSSFConditionalFormattingRule[] r = ((ConditionalFormatImpl) o).mRules;
    if (r.length != mRules.length)
      return false;
    for (int i = 0; i < r.length; i++)
    {
      if (!Objects.equals(r[i].getFormula1(), mRules[i].getFormula1())
          || !Objects.equals(r[i].getFormula2(), mRules[i].getFormula2())
          || r[i].getComparisonOperation() != mRules[i].getComparisonOperation())
        return false;
    }
    return true;
  }

  public int hashCode()
  {
    return mRules.length;
  }
}
