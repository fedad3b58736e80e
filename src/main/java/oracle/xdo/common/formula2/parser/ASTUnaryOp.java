/*
 * Computes a prefix operator node from its one child: ! negates the child's boolean value, while -
 * and + convert the child with toBigDecimal and then negate it or return it as is. The type mask
 * follows the operator: boolean for !, numeric otherwise.
 */
package oracle.xdo.common.formula2.parser;

import java.math.BigDecimal;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;

/**
 * -x, +x and !x. A null stays null under - and +; !null is true.
 */
public class ASTUnaryOp extends SimpleNode
{
  private String mOp;

  public ASTUnaryOp(FormulaParser p, int id, String op)
  {
    super(p, id);
    mOp = op;
  }

  public FPData computeValue(FPContext context)
  {
    FPData v = getChild(0).computeValue(context);
    if ("!".equals(mOp))
      return FPData.create(Boolean.valueOf(!v.toBoolean()));
    BigDecimal n = v.toBigDecimal();
    if (n == null)
      return FPData.NULL_NUMERIC;
    return FPData.create("-".equals(mOp) ? n.negate() : n);
  }

  public int getAllValidReturnTypes()
  {
    return "!".equals(mOp) ? FPData.BOOLEAN : FPData.NUMERIC;
  }

  public String toString()
  {
    return super.toString() + " " + mOp;
  }
}
