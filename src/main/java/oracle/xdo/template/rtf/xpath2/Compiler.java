package oracle.xdo.template.rtf.xpath2;

/**
 * Receives the parts of an XPath expression from XPathParser, innermost first, and builds the
 * result of each part from the results of its sub-parts. Token kinds are those of
 * XPathParser.getTokenImage(int).
 */
public interface Compiler
{
  /** An 'and' of two or more operands. */
  public Object and(Object[] params);

  /** An equality, relational, subtraction or multiplicative operation. */
  public Object binaryOper(Token oper, Object param1, Object param2);

  /** A parenthesized expression. */
  public Object braket(Object obj);

  /**
   * A filter expression: a primary expression with its predicates (or null) and the steps that
   * follow it (or null), the first of them a '/' or '//' separator step.
   */
  public Object expressionPath(Object primaryExpr, Object[] predicates, Object[] steps);

  /** A call of a function named by a qname() result. */
  public Object function(Object name, Object[] params);

  /** A call of a core XPath function, given by its token kind. */
  public Object function(int code, Object[] params);

  /** A string literal, quotes included. */
  public Object literal(String strVal);

  /**
   * A location path. '/' and '//' come as separator steps (step(6 or 7, null, null)) between
   * the other steps, and first when the path is absolute.
   */
  public Object locationPath(boolean isAbsolute, Object[] steps);

  /** A unary minus. */
  public Object minus(Object ex);

  /** A name test, from a qname() result. */
  public Object nodeNameTest(Object name);

  /** A node type test (node(), text(), processing-instruction(), current-group(), current()). */
  public Object nodeTypeTest(int ntype);

  /** A number. */
  public Object number(String strVal);

  /** An 'or' of two or more operands. */
  public Object or(Object[] params);

  /** processing-instruction(literal). */
  public Object processingInstructionTest(String instruction);

  /** A qualified name; prefix is null when there is none. */
  public Object qname(String prefix, String localName);

  /**
   * A step: its axis token kind (-1 when no axis is written), its node test (null for separator
   * and abbreviated steps) and its predicates (or null).
   */
  public Object step(int axis, Object node, Object[] predicates);

  /** A sum of two or more operands. */
  public Object sum(Object[] params);

  /** A union of two or more paths. */
  public Object union(Object[] params);

  /** A variable reference, from a qname() result. */
  public Object variableReference(Object name);

  /**
   * Called before the predicates of a step or filter expression are parsed; the result is
   * passed back to outofPredicate after them.
   */
  public Object intoPredicate();

  /** Called after predicates, with what intoPredicate returned. */
  public void outofPredicate(Object status);
}
