package oracle.xdo.common.formula2.parser;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPParameter;
import oracle.xdo.common.formula2.impl.Parameter;

/**
 * A function call; the arguments are handed to the function as parameters that it computes when
 * it needs them.
 */
public class ASTFunction extends SimpleNode
{
  private Functions.Function mFunction;

  public ASTFunction(FormulaParser p, int id, Functions.Function function)
  {
    super(p, id);
    mFunction = function;
  }

  public FPData computeValue(FPContext context)
  {
    FPParameter[] args = new FPParameter[mChildren.size()];
    for (int i = 0; i < args.length; i++)
      args[i] = new Parameter(getChild(i));
    return mFunction.compute(args, context);
  }

  public int getAllValidReturnTypes()
  {
    return mFunction.getReturnTypes(mChildren);
  }

  public String toString()
  {
    return super.toString() + " " + mFunction.getName();
  }
}
