package oracle.xdo.common.formula2.impl;

import java.util.Vector;

import oracle.xdo.common.formula2.FPContext;
import oracle.xdo.common.formula2.FPData;
import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.formula2.parser.SimpleNode;

/**
 * A formula parsed by DefaultParser: its text, its tree and its variables.
 */
public class ParsedFormula implements FPParsedFormula
{
  private String mSource;
  private SimpleNode mRoot;
  private FPVariable[] mVariables;

  public ParsedFormula(String source, SimpleNode root, FPVariable[] variables)
  {
    mSource = source;
    mRoot = root;
    mVariables = variables;
  }

  public FPVariable[] getVariables()
  {
    return mVariables.clone();
  }

  public boolean validate(FPContext context, int expectedReturnType, Vector errors)
  {
    return mRoot.validate(context, expectedReturnType, errors);
  }

  /** Computes the value; with the context's run log on, the formula and its value are logged. */
  public FPData computeValue(FPContext context)
  {
    FPData data = mRoot.computeValue(context);
    if (context.getEanbleRunLog())
      context.printlnLog("FP formula: '" + mSource + "' ==> '" + data + "'");
    return data;
  }
}
