package oracle.xdo.common.formula2;

import java.util.Vector;

import oracle.xdo.XDORuntimeException;

/**
 * An argument of a function call; it is computed only when the function asks for its value.
 */
public interface FPParameter
{
  FPData computeValue(FPContext context) throws XDORuntimeException;

  boolean validate(FPContext context, int expectedReturnType, Vector errors)
    throws XDORuntimeException;

  int getAllValidReturnTypes();

  /** The variable this argument names, or null when it is not a plain variable. */
  FPVariable getVariable();
}
