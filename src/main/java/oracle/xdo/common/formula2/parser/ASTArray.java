/*
 * Computes each child in order into one array value, and reports ARRAY as its only result type.
 */
package oracle.xdo.common.formula2.parser;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;

/**
 * An array literal such as {1, 2, 'a'}.
 */
public class ASTArray extends SimpleNode
{
  public ASTArray(FormulaParser p, int id)
  {
    super(p, id);
  }

  public FPData computeValue(FPContext context)
  {
    FPData[] items = new FPData[mChildren.size()];
    for (int i = 0; i < items.length; i++)
      items[i] = getChild(i).computeValue(context);
    // Items that are already FPData stay unchanged inside the array.
    return FPData.create(items);
  }

  public int getAllValidReturnTypes()
  {
    return FPData.ARRAY;
  }
}
