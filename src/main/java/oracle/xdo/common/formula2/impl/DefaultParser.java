package oracle.xdo.common.formula2.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.formula2.FPParser;
import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.formula2.parser.FormulaParser;
import oracle.xdo.common.formula2.parser.SimpleNode;

/**
 * The default formula parser. It keeps a table of variables: shared by every formula it parses
 * when sharing is on, else started anew for each formula. A formula with errors adds no variable
 * to the table.
 */
public class DefaultParser implements FPParser
{
  private Map<String, Variable> mVariables = new LinkedHashMap<String, Variable>();
  private boolean mShareVariables = false;
  private boolean mRemovePrefixDollar = false;
  private String[] mErrors = new String[0];

  public FPParsedFormula parse(String formula)
  {
    if (!mShareVariables)
      mVariables = new LinkedHashMap<String, Variable>();
    // variables of this formula, in the order they first appear; new ones join the table only
    // when the formula parses
    final Map<String, Variable> used = new LinkedHashMap<String, Variable>();
    FormulaParser parser = new FormulaParser(formula, name -> {
      String n = mRemovePrefixDollar && name.startsWith("$") ? name.substring(1) : name;
      Variable v = used.get(n);
      if (v == null)
      {
        v = mVariables.containsKey(n) ? mVariables.get(n) : new Variable(n);
        used.put(n, v);
      }
      return v;
    });
    try
    {
      SimpleNode root = parser.parse();
      mErrors = new String[0];
      mVariables.putAll(used);
      return new ParsedFormula(formula, root, used.values().toArray(new FPVariable[0]));
    }
    catch (FormulaParser.ParseException e)
    {
      mErrors = new String[] { e.getMessage() };
      return null;
    }
  }

  public String[] getParseErrors()
  {
    return mErrors.clone();
  }

  public FPVariable getOrCreateVariable(String name)
  {
    Variable v = mVariables.get(name);
    if (v == null)
    {
      v = new Variable(name);
      mVariables.put(name, v);
    }
    return v;
  }

  public FPVariable[] getVariables()
  {
    return mVariables.values().toArray(new FPVariable[0]);
  }

  public void setShareVariablesAmongFormula(boolean share)
  {
    mShareVariables = share;
  }

  public void setRemovePrefixDollarVariableName(boolean remove)
  {
    mRemovePrefixDollar = remove;
  }
}
