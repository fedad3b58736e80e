/*
 * Each call returns a new DefaultParser with its own variables and errors.
 */
package oracle.xdo.common.formula2;

import oracle.xdo.common.formula2.impl.DefaultParser;

/**
 * Creates formula parsers.
 */
public class FPParserFactory
{
  public static FPParser createFormulaParser()
  {
    return new DefaultParser();
  }
}
