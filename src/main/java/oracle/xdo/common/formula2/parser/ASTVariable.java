package oracle.xdo.common.formula2.parser;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPVariable;

/**
 * A node naming a variable; the value lives in the variable, which formulas may share.
 */
public class ASTVariable extends SimpleNode implements FPVariable
{
  private FPVariable mVariable;

  public ASTVariable(FormulaParser p, int id, FPVariable variable)
  {
    super(p, id);
    mVariable = variable;
  }

  public String getName()
  {
    return mVariable.getName();
  }

  public FPData getValue()
  {
    return mVariable.getValue();
  }

  public void setValue(FPData data)
  {
    mVariable.setValue(data);
  }

  /** A variable that has no value yet gives FPData.NULL. */
  public FPData computeValue(FPContext context)
  {
    FPData data = mVariable.getValue();
    return data == null ? FPData.NULL : data;
  }

  public int getAllValidReturnTypes()
  {
    return mVariable.getAllValidReturnTypes();
  }

  public String toString()
  {
    return super.toString() + " : " + getName();
  }
}
