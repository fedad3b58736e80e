/*
 * Wraps an array of POI conditional formatting rules and compares two such arrays value by value,
 * so a caller can tell whether a cell already has the same rules. Rules are compared in order by
 * their formulas, operator, condition type, font formatting and pattern formatting.
 */
package oracle.xdo.excel.user;

import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFFontFormatting;
import org.apache.poi.hssf.usermodel.HSSFPatternFormatting;

/**
 * The conditional format rules of a cell.
 */
class ConditionalFormatImpl implements ConditionalFormat
{
  private HSSFConditionalFormattingRule[] mRules;

  ConditionalFormatImpl(HSSFConditionalFormattingRule[] rules)
  {
    // The array is kept as given, not copied.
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
    // Rules are matched by position, so the same rules in another order count as different.
    if (r.length != mRules.length)
      return false;
    for (int i = 0; i < r.length; i++)
    {
      if (!Objects.equals(r[i].getFormula1(), mRules[i].getFormula1())
          || !Objects.equals(r[i].getFormula2(), mRules[i].getFormula2())
          || r[i].getComparisonOperation() != mRules[i].getComparisonOperation()
          || !sameFormat(r[i], mRules[i]))
        return false;
    }
    return true;
  }

  private static boolean sameFormat(HSSFConditionalFormattingRule a, HSSFConditionalFormattingRule b)
  {
    if (!Objects.equals(a.getConditionType(), b.getConditionType()))
      return false;
    HSSFFontFormatting fa = a.getFontFormatting();
    HSSFFontFormatting fb = b.getFontFormatting();
    // A rule with font formatting never equals one without it; when both have it, colour, height,
    // bold, italic, strike, underline and escapement must all match.
    if ((fa == null) != (fb == null))
      return false;
    if (fa != null
        && (!Objects.equals(fa.getFontColorIndex(), fb.getFontColorIndex())
            || !Objects.equals(fa.getFontHeight(), fb.getFontHeight())
            || fa.isBold() != fb.isBold()
            || fa.isItalic() != fb.isItalic()
            || fa.isStruckout() != fb.isStruckout()
            || !Objects.equals(fa.getUnderlineType(), fb.getUnderlineType())
            || !Objects.equals(fa.getEscapementType(), fb.getEscapementType())))
      return false;
    HSSFPatternFormatting pa = a.getPatternFormatting();
    HSSFPatternFormatting pb = b.getPatternFormatting();
    if ((pa == null) != (pb == null))
      return false;
    // Pattern formatting follows the same null rule; when both rules have it, the pattern and both
    // fill colours must match.
    return pa == null
        || (Objects.equals(pa.getFillPattern(), pb.getFillPattern())
            && Objects.equals(pa.getFillForegroundColor(), pb.getFillForegroundColor())
            && Objects.equals(pa.getFillBackgroundColor(), pb.getFillBackgroundColor()));
  }

  public int hashCode()
  {
    // Equal objects always have arrays of equal length, so the length is a hash consistent with
    // equals.
    return mRules.length;
  }
}
