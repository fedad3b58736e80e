package oracle.xdo.common.formula2;

/**
 * Parses formula text. The errors of the last parse are kept until the next one.
 */
public interface FPParser
{
  /** Returns the parsed formula, or null when the text has errors (see getParseErrors). */
  FPParsedFormula parse(String formula);

  /** The errors of the last parse; an empty array when it succeeded. */
  String[] getParseErrors();

  FPVariable getOrCreateVariable(String name);

  /** Every variable the parser knows. */
  FPVariable[] getVariables();

  /** When true, a name means the same variable in every formula this parser parses. */
  void setShareVariablesAmongFormula(boolean share);

  /** When true, "$g2.abc" names the variable "g2.abc". */
  void setRemovePrefixDollarVariableName(boolean remove);
}
