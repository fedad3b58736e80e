/*
 * Evaluates cond ? a : b by computing child 0 as a boolean and then only child 1 or child 2.
 */
package oracle.xdo.common.formula2.parser;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;

/**
 * cond ? a : b. Only the chosen branch is computed.
 */
public class ASTConditional extends SimpleNode
{
  public ASTConditional(FormulaParser p, int id)
  {
    super(p, id);
  }

  public FPData computeValue(FPContext context)
  {
    boolean cond = getChild(0).computeValue(context).toBoolean();
    return getChild(cond ? 1 : 2).computeValue(context);
  }

  public int getAllValidReturnTypes()
  {
    // Either branch can be chosen at run time, so the type mask is the union of both branches'
    // masks.
    return getChild(1).getAllValidReturnTypes() | getChild(2).getAllValidReturnTypes();
  }
}
