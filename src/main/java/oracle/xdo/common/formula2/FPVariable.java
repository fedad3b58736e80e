package oracle.xdo.common.formula2;

/**
 * A named variable of a formula.
 */
public interface FPVariable
{
  String getName();

  FPData getValue();

  void setValue(FPData data);

  int getAllValidReturnTypes();
}
