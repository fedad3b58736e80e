/*
 * Exercises the formula engine end to end. FPParserFactory creates a parser, and parse turns text
 * into an FPParsedFormula, or into null with messages from getParseErrors. computeValue then
 * evaluates the formula against a DefaultContext. The tests cover precedence, conversions,
 * built-in functions, variables shared or not among formulas, parse and validation errors, the
 * demo main and the run log. A null result prints as an empty string, which many assertions rely
 * on.
 */
package oracle.xdo.common.formula2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.formula2.impl.DefaultContext;
import oracle.xdo.common.log.Logger;

import org.junit.jupiter.api.Test;

class FormulaEngineTest
{
  /**
   * One context serves every formula here; runLog switches its log on and back off.
   */
  private final DefaultContext mContext = new DefaultContext("en-US", "UTC");

  /**
   * Uses a fresh parser, fails the test if any parse error was reported, and returns the computed
   * value's text.
   */
  private String eval(String formula)
  {
    FPParser parser = FPParserFactory.createFormulaParser();
    FPParsedFormula f = parser.parse(formula);
    assertEquals(0, parser.getParseErrors().length, formula);
    return f.computeValue(mContext).toString();
  }

  /**
   * A failed parse returns null; only the first error message is returned.
   */
  private String parseError(String formula)
  {
    FPParser parser = FPParserFactory.createFormulaParser();
    assertNull(parser.parse(formula));
    return parser.getParseErrors()[0];
  }

  @Test
  void demoPrintsEachFormulaAndTheVariables() throws Exception
  {
    // System.out is swapped for a UTF-8 buffer to capture what main prints, and it is restored in
    // finally even if main throws; Logger.init is then called again.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      DefaultContext.main(new String[0]);
    }
    finally
    {
      System.setOut(out);
      Logger.init();
    }
    String text = buf.toString("UTF-8");
    assertTrue(text.contains("TST: '11 ^ 3' is valid ==> '1331'"));
    assertTrue(text.contains("TST: 'format_number(34567.32345, \"9G990D000\")' is valid ==> '34,567.323'"));
    assertTrue(text.contains("ERROR: 'Column 37: expected ')' but found the end of the formula'"));
    assertTrue(text.contains("ERROR: 'Column 18: unknown function 'bad''"));
    assertTrue(text.contains("v1 is '9'.\nv2 is '3.1415'."));
    assertTrue(text.contains("g2.abc is '1'."));
  }

  @Test
  void operatorsAndPrecedence()
  {
    assertEquals("1331", eval("11 ^ 3"));
    assertEquals("2", eval("11 % 3"));
    assertEquals("-30", eval("1+2-33"));
    // 4 ^ 2 is taken first, then 3 * 16, so 2 + 48 = 50.
    assertEquals("50", eval("2 + 3 * 4 ^ 2"));
    // Power groups from the right: 2 ^ 9 = 512, not 8 ^ 2 = 64.
    assertEquals("512", eval("2 ^ 3 ^ 2"));
    // Unary minus applies after the power: -(2 ^ 2).
    assertEquals("-4", eval("-2 ^ 2"));
    // Left to right: 78 * -2 = -156, / -2 = 78, * 2.0 = 156, shown without trailing zeros.
    assertEquals("156", eval("78 * -2 /-2*2.0"));
    assertEquals("46", eval("45 + (1 < 2 ? 1 : 2)"));
    // The left side of || is already true, so the null from 1/0 does not change the answer.
    assertEquals("true", eval("3 < 4 && !(1 > 2) || 1/0"));
    assertEquals("false", eval("(6>7)&&(1/0)"));
    assertEquals("0.6666666666666666666666666666666667", eval("2 / 3"));
  }

  @Test
  void typesAndConversions()
  {
    // A string operand makes + concatenate, and a string compared with a number is converted, so
    // '12' equals 12.
    assertEquals("def346", eval("\"def\"+ 346"));
    assertEquals("true", eval("'12' == 12"));
    assertEquals("true", eval("\"a\" > 56.32"));
    assertEquals("true", eval("1.0 == 1.00"));
    assertEquals("100", eval("57L + 43l"));
    assertEquals("314.15", eval("3.1415e2"));
    // The product needs more digits than a long or double holds and is kept exact.
    assertEquals("2469135782469135782469134.22222222246912",
                 eval("string(1234567891234567891234567.11111111123456 * 2)"));
    assertEquals("true", eval("null == null"));
    assertEquals("false", eval("null < 1"));
    // Division by zero gives null, printed as empty, so nvl picks its second argument.
    assertEquals("", eval("1 / 0"));
    assertEquals("3.1415", eval("nvl(3.0/0.0, 3.1415)"));
    // Adding a number to a date adds milliseconds: 3600000 ms is one hour.
    assertEquals("2008-03-04T01:00:00.000+00:00", eval("date(\"3/4/2008\", \"SHORT\") + 3600000"));
    assertEquals("true", eval("date('2008-03-04') < date('2008-04-03T00:00:00Z')"));
    // An ISO date with a one-digit month is not read and gives null.
    assertEquals("", eval("date('2008-4-3')"));
  }

  @Test
  void dateWithAMaskGivesNullForTextThatDoesNotFit()
  {
    // With a mask, an impossible day such as 2/30 or trailing text makes the result null.
    assertEquals("", eval("date(\"2/30/2008\", \"SHORT\")"));
    assertEquals("", eval("date(\"3/4/2008 junk\", \"SHORT\")"));
  }

  @Test
  void functions()
  {
    // Arrays are flattened into the argument list: 1+2+3+4+5+6+7 = 28.
    assertEquals("28", eval("sum(1, 2, 3, {4, 5, 6}, 7)"));
    // length counts array elements: 1 + 2 + 3.45 + 4 = 10.45.
    assertEquals("10.45", eval("sum(1, 2, 3.45, length({1, 2, 4, 4}))"));
    assertEquals("4.666666666666666666666666666666667", eval("avg(3, 4, 7)"));
    assertEquals("1", eval("min(3, null, 1, 2)"));
    // round(3.45) = 3, ceiling(3.223) = 4, floor(6.5) = 6, so 13.
    assertEquals("13", eval("round(3.45) + ceiling(3.223) + floor(6.5)"));
    // A negative digit count rounds left of the point, here to thousands; floor with 3 digits
    // moves a negative value down to -7654321.346.
    assertEquals("9877000", eval("round(9876543.34567, -3)"));
    assertEquals("-7654321.346", eval("floor(-7654321.34567, 3)"));
    // substring counts from 1 and takes a length, so position 5 is the blank before "is"; a
    // negative start counts back from the end.
    assertEquals(" is a t", eval("substring(\"this is a test\", 5, 7)"));
    assertEquals("test", eval("substring(\"this is a test\", -4)"));
    // instr gives the 1-based position of the match, or 0 when there is none.
    assertEquals("6", eval("instr(\"this is a test\", \"is a\")"));
    assertEquals("0", eval("instr(\"this is a test\", \"junk\")"));
    assertEquals("black and blue", eval("replace('jack and jue', 'j', 'bl')"));
    assertEquals("ack and ue", eval("replace('jack and jue', 'j', null)"));
    assertEquals("jack  ", eval("ltrim('  jack  ')"));
    assertEquals("abcdef", eval("CoNcAt('abc',null,'def')"));
    assertEquals("123ABC47", eval("concat(1, 2, 3, {'A', 'B', 'C', 4}, 7)"));
    // decode pairs each search value with a result and falls back to a trailing default; with no
    // match and no default the result is null.
    assertEquals("20", eval("decode('b', 'a', 10, 'b', 20, 'c', 30, -1)"));
    assertEquals("-1", eval("decode('d', 'a', 10, 'b', 20, 'c', 30, -1)"));
    assertEquals("", eval("decode('f', 'a', 10, 'b', 20)"));
    // With arrays, the match's position picks the result: 2 is second in {3, 2, 1}, giving 'B';
    // with one array and a default, decode returns the 1-based position itself.
    assertEquals("B", eval("decode(2, {3, 2, 1}, {'A', 'B', 'C'}, 'FF')"));
    assertEquals("2", eval("decode('B', {'A', 'B', 'C'}, -1)"));
    assertEquals("OK2", eval("if(2 < 1, 'OK1', 'OK2')"));
    assertEquals("true", eval("and(3> 2, not(2 < 1))"));
    assertEquals("", eval("number(\"34aa.34\")"));
    assertEquals("C", eval("{'A', 'B', 'C'}[3]"));
  }

  @Test
  void variables()
  {
    FPParser parser = FPParserFactory.createFormulaParser();
    // With sharing on, every parse reuses the parser's variables, so values set here and by setv
    // carry over to later formulas.
    parser.setShareVariablesAmongFormula(true);
    parser.getOrCreateVariable("v1").setValue(FPData.createFromObject(Integer.valueOf(0)));
    parser.getOrCreateVariable("v2").setValue(FPData.createFromString("65.43"));
    assertEquals("20", parser.parse("if(v2 > 100, 10, 20)").computeValue(mContext).toString());
    // setv stores 9 in v1 and returns it; the next formula reads 9 / 3.0 = 3.
    assertEquals("9", parser.parse("setv(v1, 3*3)").computeValue(mContext).toString());
    assertEquals("3", parser.parse("v1 / 3.0").computeValue(mContext).toString());

    FPParsedFormula f = parser.parse("$g.a * $g.b + v1");
    // By default the $ stays part of the name; setRemovePrefixDollarVariableName drops it.
    assertEquals("$g.a", f.getVariables()[0].getName());
    parser.setRemovePrefixDollarVariableName(true);
    f = parser.parse("$g.a * $g.b + v1");
    assertEquals("g.a", f.getVariables()[0].getName());
    assertEquals(3, f.getVariables().length);
    f.getVariables()[0].setValue(FPData.create(Long.valueOf(2)));
    f.getVariables()[1].setValue(FPData.create(Long.valueOf(5)));
    // 2 * 5 + v1, still 9, gives 19.
    assertEquals("19", f.computeValue(mContext).toString());
    // The shared list holds v1, v2, $g.a, $g.b, g.a and g.b: six.
    assertEquals(6, parser.getVariables().length);

    // Without sharing, the parser keeps only the variables of its last formula.
    FPParser own = FPParserFactory.createFormulaParser();
    own.parse("x + 1");
    own.parse("y + 1");
    assertEquals("y", own.getVariables()[0].getName());
    assertEquals(1, own.getVariables().length);
  }

  @Test
  void errors()
  {
    // The end of the 36-character formula is reported as column 37.
    assertEquals("Column 37: expected ')' but found the end of the formula",
                 parseError("sum(1, 2, 3.45, length({1, 2, 4, 4})"));
    assertEquals("Column 18: unknown function 'bad'", parseError("number(string(bad(3))) + 4"));
    assertEquals("Column 1: function substring takes 2 to 3 argument(s), not 1",
                 parseError("substring('a')"));
    assertEquals("Column 1: the first argument of setv must be a variable", parseError("setv(1, 2)"));
    assertEquals("Column 3: the string is not closed", parseError("1+'abc"));
    assertEquals("Column 5: unexpected '*'", parseError("1 * * 2"));

    FPParser parser = FPParserFactory.createFormulaParser();
    parser.setShareVariablesAmongFormula(true);
    // A formula that fails to parse adds no variable to the shared list.
    parser.parse("newvar + (");
    assertEquals(0, parser.getVariables().length);

    FPParsedFormula f = parser.parse("concat('a', 'b') + string(43.45)");
    Vector errors = new Vector();
    // validate compares the result type with the expected one, adds a message to the vector and
    // returns false.
    assertFalse(f.validate(mContext, FPData.NUMERIC, errors));
    assertEquals("'concat('a', 'b') + string(43.45)' gives STRING where NUMERIC is expected",
                 errors.elementAt(0));
    assertTrue(parser.parse("unset * 2").validate(mContext, FPData.NUMERIC, new Vector()));
    FPParsedFormula bad = parser.parse("'abc' * 2");
    // At compute time a string that is not a number throws with this message.
    assertEquals("'abc' is not a number",
                 assertThrows(XDORuntimeException.class, () -> bad.computeValue(mContext)).getMessage());
    // Nested inside substring and length, the same product does not throw and the result prints as
    // empty.
    assertEquals("", eval("length(substring('abc' * 2, 1))"));
  }

  @Test
  void runLog()
  {
    FPParsedFormula f = FPParserFactory.createFormulaParser().parse("sum(1, 2)");
    f.computeValue(mContext);
    // The log is null until it is enabled.
    assertNull(mContext.getRunLog());
    mContext.setEnableRunLog(true);
    f.computeValue(mContext);
    // With the log on, one run of sum(1, 2) appends two compute entries and then a line with the
    // formula and its result.
    assertEquals("FP compute: ????FP compute: ????FP formula: 'sum(1, 2)' ==> '3'\n",
                 mContext.getRunLog());
    mContext.setEnableRunLog(false);
    assertFalse(mContext.getEanbleRunLog());
  }
}
