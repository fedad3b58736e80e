package oracle.xdo.common.formula2.parser;

import java.math.BigDecimal;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;

/**
 * An array item, x[i], counted from 1. An index outside the array gives FPData.NULL; a value
 * that is not an array is taken as an array of itself.
 */
public class ASTIndex extends SimpleNode
{
  public ASTIndex(FormulaParser p, int id)
  {
    super(p, id);
  }

  public FPData computeValue(FPContext context)
  {
    FPData array = getChild(0).computeValue(context);
    BigDecimal index = getChild(1).computeValue(context).toBigDecimal();
    if (array.isNull() || index == null)
      return FPData.NULL;
    FPData[] items = array.toArray();
    int i = index.intValue();
    return i >= 1 && i <= items.length ? items[i - 1] : FPData.NULL;
  }

  public int getAllValidReturnTypes()
  {
    return FPData.ALL;
  }
}
