package oracle.xdo.common.formula2;

import java.util.Vector;

/**
 * A parsed formula, ready to be validated and computed.
 */
public interface FPParsedFormula
{
  /** The variables the formula uses, in the order they first appear. */
  FPVariable[] getVariables();

  /**
   * True when the formula can give a value of one of the types in expectedReturnType (an OR of
   * the FPData type codes); otherwise the reasons are added to errors.
   */
  boolean validate(FPContext context, int expectedReturnType, Vector errors);

  FPData computeValue(FPContext context);
}
