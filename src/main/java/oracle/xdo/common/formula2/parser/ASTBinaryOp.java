/*
 * Computes a binary operator node from its two children: && and || first, then comparisons through
 * isEqual and compare, then arithmetic on BigDecimal values. getAllValidReturnTypes predicts the
 * result types from the children's type masks without computing anything.
 */
package oracle.xdo.common.formula2.parser;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.log.Logger;

/**
 * A binary operator: + - * / % ^, the comparisons == != < > <= >=, and && || (which compute their
 * right side only when needed).
 *
 * Arithmetic with a null gives null, and division by zero gives null. + joins the texts when
 * either side is a string; a date plus or minus a number moves it by that many milliseconds.
 * Comparisons: == is true for two nulls, any other comparison with a null is false; a string and
 * a number compare as numbers when the string is one, else as texts.
 */
public class ASTBinaryOp extends SimpleNode
{
  /**
   * Every type but ARRAY; used to ask whether a side can be anything other than a string.
   */
  private static final int SCALAR = FPData.NUMERIC | FPData.STRING | FPData.BOOLEAN | FPData.DATE;

  private String mOp;

  public ASTBinaryOp(FormulaParser p, int id, String op)
  {
    super(p, id);
    mOp = op;
  }

  public FPData computeValue(FPContext context)
  {
    // The left side is always computed first; the right child of && or || is skipped when the left
    // already decides, so false && x never computes x.
    FPData left = getChild(0).computeValue(context);
    if ("&&".equals(mOp))
      return FPData.create(Boolean.valueOf(left.toBoolean()
                                           && getChild(1).computeValue(context).toBoolean()));
    if ("||".equals(mOp))
      return FPData.create(Boolean.valueOf(left.toBoolean()
                                           || getChild(1).computeValue(context).toBoolean()));
    // Every other operator computes both sides, left before right.
    FPData right = getChild(1).computeValue(context);
    switch (mOp)
    {
      case "==":
        return FPData.create(Boolean.valueOf(isEqual(left, right)));
      case "!=":
        return FPData.create(Boolean.valueOf(!isEqual(left, right)));
      case "<":
      case ">":
      case "<=":
      case ">=":
        return FPData.create(Boolean.valueOf(compareOrdered(left, right)));
      default:
        // Any operator not matched above ends in arithmetic.
        return arithmetic(left, right);
    }
  }

  private boolean compareOrdered(FPData left, FPData right)
  {
    // A null side makes every ordered comparison false, so both null < 1 and null >= 1 are false.
    if (left.isNull() || right.isNull())
      return false;
    int c = compare(left, right);
    switch (mOp)
    {
      case "<":
        return c < 0;
      case ">":
        return c > 0;
      case "<=":
        return c <= 0;
      default:
        return c >= 0;
    }
  }

  private FPData arithmetic(FPData left, FPData right)
  {
    // A + where either side may be a string gives NULL_STRING; NULL + 5 does too, since NULL's
    // mask is ALL.
    if (left.isNull() || right.isNull())
      return "+".equals(mOp) && (isString(left) || isString(right)) ? FPData.NULL_STRING
                                                                     : FPData.NULL_NUMERIC;
    Object lv = left.getValue();
    Object rv = right.getValue();
    // Joining comes before numbers and dates, so "2" + 3 gives "23", not 5.
    if ("+".equals(mOp) && (lv instanceof String || rv instanceof String))
      return FPData.create(left.toString() + right.toString());
    if (("+".equals(mOp) || "-".equals(mOp)) && lv instanceof Date && !(rv instanceof Date))
    {
      // A right side that is a non-numeric string throws here; a date minus 86400000 moves back
      // one day.
      long ms = right.toBigDecimal().longValue();
      return FPData.create(new Date(((Date) lv).getTime() + ("+".equals(mOp) ? ms : -ms)));
    }
    // Only + accepts a number on the left of a date; number - date subtracts the date's
    // milliseconds as numbers.
    if ("+".equals(mOp) && rv instanceof Date && !(lv instanceof Date))
      return FPData.create(new Date(((Date) rv).getTime() + left.toBigDecimal().longValue()));
    // Two dates reach this point as milliseconds, so date - date gives the gap in milliseconds.
    BigDecimal a = left.toBigDecimal();
    BigDecimal b = right.toBigDecimal();
    switch (mOp)
    {
      case "+":
        return FPData.create(a.add(b));
      case "-":
        return FPData.create(a.subtract(b));
      case "*":
        return FPData.create(a.multiply(b));
      case "/":
        if (b.signum() == 0)
        {
          // The failure is logged with the node's text and the result becomes null instead of an
          // exception.
          Logger.log("Division by zero in '" + mText + "'", 4);
          return FPData.NULL_NUMERIC;
        }
        // DECIMAL128 caps the quotient at 34 digits, so 1 / 3 gives a rounded value instead of
        // throwing.
        return FPData.create(a.divide(b, MathContext.DECIMAL128));
      case "%":
        if (b.signum() == 0)
        {
          Logger.log("Division by zero in '" + mText + "'", 4);
          return FPData.NULL_NUMERIC;
        }
        // The remainder keeps the dividend's sign: -7 % 3 gives -1.
        return FPData.create(a.remainder(b));
      default: // "^"
        // Whole exponents from 0 to 9999 are exact (2 ^ 10 gives 1024); others such as 2 ^ 0.5 use
        // doubles, and a NaN or infinite result becomes NULL_NUMERIC.
        if (b.signum() >= 0 && b.stripTrailingZeros().scale() <= 0 && b.intValue() <= 9999)
          return FPData.create(a.pow(b.intValue()));
        return FPData.create(Double.valueOf(Math.pow(a.doubleValue(), b.doubleValue())));
    }
  }

  private static boolean isString(FPData d)
  {
    // Reads the type mask, not the value, so a null of type STRING counts as a string.
    return (d.getAllValidReturnTypes() & FPData.STRING) != 0;
  }

  /** Equality as == sees it: two nulls are equal, a null and a value are not. */
  static boolean isEqual(FPData left, FPData right)
  {
    if (left.isNull() || right.isNull())
      return left.isNull() && right.isNull();
    return compare(left, right) == 0;
  }

  /** Orders two non-null values. */
  static int compare(FPData left, FPData right)
  {
    Object lv = left.getValue();
    Object rv = right.getValue();
    // Two strings compare by character code, so "10" sorts before "9".
    if (lv instanceof String && rv instanceof String)
      return ((String) lv).compareTo((String) rv);
    if (lv instanceof String || rv instanceof String)
    {
      try
      {
        // With one string side, "10" against 9 compares as numbers; "abc" against 5 fails
        // conversion and compares "abc" with "5".
        return left.toBigDecimal().compareTo(right.toBigDecimal());
      }
      catch (XDORuntimeException e)
      {
        return left.toString().compareTo(right.toString());
      }
    }
    // Arrays compare by their {a, b} text.
    if (lv instanceof FPData[] || rv instanceof FPData[])
      return left.toString().compareTo(right.toString());
    // Numbers, booleans (1 or 0) and dates (milliseconds) compare numerically, so true == 1 is
    // true.
    return left.toBigDecimal().compareTo(right.toBigDecimal());
  }

  public int getAllValidReturnTypes()
  {
    switch (mOp)
    {
      case "==":
      case "!=":
      case "<":
      case ">":
      case "<=":
      case ">=":
      case "&&":
      case "||":
        return FPData.BOOLEAN;
      default:
        break;
    }
    int l = getChild(0).getAllValidReturnTypes();
    int r = getChild(1).getAllValidReturnTypes();
    // Arithmetic starts as NUMERIC and may gain STRING or DATE below.
    int types = FPData.NUMERIC;
    if ("+".equals(mOp))
    {
      if (((l | r) & FPData.STRING) != 0)
        types |= FPData.STRING;
      if (((l | r) & FPData.DATE) != 0)
        types |= FPData.DATE;
      // NUMERIC is dropped when a side can only be a string or array: a STRING left and NUMERIC
      // right give STRING.
      if ((l & SCALAR & ~FPData.STRING) == 0 || (r & SCALAR & ~FPData.STRING) == 0)
        types &= ~FPData.NUMERIC;
    }
    else if ("-".equals(mOp) && (l & FPData.DATE) != 0)
    {
      // Date - number can be a date while date - date is a number, so both types are kept.
      types |= FPData.DATE;
    }
    return types;
  }

  public String toString()
  {
    return super.toString() + " " + mOp;
  }
}
