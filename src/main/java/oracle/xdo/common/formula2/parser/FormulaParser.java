/*
 * Parses formula text into a tree of SimpleNode subclasses by recursive descent, with one method
 * per precedence level and one token of lookahead. next() scans the token at mPos into mKind,
 * mToken and mStart. Each grammar method records the offset of its first token, parses its
 * operands and passes the new node to finish, which attaches the children and stores the source
 * text the node spans. A name followed by "(" is looked up in Functions and its argument count is
 * checked. Any other name becomes a variable through the mapping given to the constructor, and
 * errors are ParseExceptions that give a 1-based column.
 */
package oracle.xdo.common.formula2.parser;

import java.util.function.Function;

import oracle.xdo.common.formula2.FPVariable;
import oracle.xdo.common.formula2.impl.Utils;

/**
 * A recursive-descent parser that turns formula text into a tree of nodes.
 *
 * Grammar, from the loosest binding to the tightest:
 * <pre>
 *   expr     := or ( '?' expr ':' expr )?
 *   or       := and ( '||' and )*
 *   and      := equality ( '&amp;&amp;' equality )*
 *   equality := relation ( ( '==' | '!=' ) relation )*
 *   relation := sum ( ( '&lt;' | '&gt;' | '&lt;=' | '&gt;=' ) sum )*
 *   sum      := product ( ( '+' | '-' ) product )*
 *   product  := unary ( ( '*' | '/' | '%' ) unary )*
 *   unary    := ( '-' | '+' | '!' ) unary | power
 *   power    := postfix ( '^' unary )?
 *   postfix  := primary ( '[' expr ']' )*
 *   primary  := number | string | null | true | false | name '(' args ')' | name
 *             | '(' expr ')' | '{' ( expr ( ',' expr )* )? '}'
 * </pre>
 * Numbers may carry an exponent and a Java suffix (L for a long, D or F); strings are in single
 * or double quotes; names are letters, digits, '_', '.' and '$', not starting with a digit.
 * Function names are matched without regard to case.
 */
public class FormulaParser
{
  /**
   * Node ids passed to each node constructor; NODE_NAMES lists one name per id in the same order,
   * so NODE_NAMES[INDEX] is "Index".
   */
  public static final int CONSTANT = 0;
  public static final int VARIABLE = 1;
  public static final int UNARY = 2;
  public static final int BINARY = 3;
  public static final int CONDITIONAL = 4;
  public static final int FUNCTION = 5;
  public static final int ARRAY = 6;
  public static final int INDEX = 7;

  static final String[] NODE_NAMES = {
    "Constant", "Variable", "UnaryOp", "BinaryOp", "Conditional", "Function", "Array", "Index"
  };

  private static final int EOF = 0;
  private static final int NUMBER = 1;
  private static final int STRING = 2;
  private static final int NAME = 3;
  private static final int OPERATOR = 4;

  /**
   * next() searches these in order and the first match wins, so each two-character operator comes
   * before its one-character prefix: "<=" is read whole, not as "<" and then "=".
   */
  private static final String[] OPERATORS = {
    "==", "!=", "<=", ">=", "&&", "||", "<", ">", "+", "-", "*", "/", "%", "^", "!", "?", ":",
    "(", ")", "{", "}", "[", "]", ","
  };

  /** A syntax error; the message tells where and what. */
  public static class ParseException extends Exception
  {
    public ParseException(String message)
    {
      super(message);
    }
  }

  /**
   * The formula source; finish cuts node text from it, and mVariables maps each plain name to the
   * variable its node reads and sets.
   */
  private String mText;
  private Function<String, FPVariable> mVariables;

  // the current token
  private int mKind;
  /**
   * Text of the current token: the operator itself, a number with any suffix, or a string with its
   * quotes still on.
   */
  private String mToken;
  /**
   * Offset where the current token begins, after blanks; it is used for error columns and as the
   * start of node text.
   */
  private int mStart;
  private int mPos;

  /**
   * @param text the formula
   * @param variables gives the variable for a name
   */
  public FormulaParser(String text, Function<String, FPVariable> variables)
  {
    mText = text;
    mVariables = variables;
  }

  /** Parses the whole text. */
  public SimpleNode parse() throws ParseException
  {
    // Rewinding mPos lets parse run again on the same text; the first next() loads the lookahead
    // token that every grammar method inspects before consuming anything.
    mPos = 0;
    next();
    SimpleNode node = expression();
    // Anything left after a complete expression, such as the second number in "1 2", is rejected
    // here.
    if (mKind != EOF)
      throw error("unexpected " + describe());
    return node;
  }

  /////////////////////// grammar ///////////////////////

  private SimpleNode expression() throws ParseException
  {
    int start = mStart;
    SimpleNode cond = binary(0);
    if (!isOp("?"))
      return cond;
    next();
    // Both branches recurse into expression, so conditionals nest to the right: "a ? b : c ? d :
    // e" is read as "a ? b : (c ? d : e)".
    SimpleNode a = expression();
    expect(":");
    SimpleNode b = expression();
    return finish(new ASTConditional(this, CONDITIONAL), start, cond, a, b);
  }

  /**
   * Binary operator levels, index 0 binding loosest; binary(level) parses its operands at level +
   * 1, and past the last level control drops to unary.
   */
  private static final String[][] LEVELS = {
    { "||" }, { "&&" }, { "==", "!=" }, { "<", ">", "<=", ">=" }, { "+", "-" }, { "*", "/", "%" }
  };

  private SimpleNode binary(int level) throws ParseException
  {
    if (level == LEVELS.length)
      return unary();
    int start = mStart;
    SimpleNode left = binary(level + 1);
    String op;
    // Operators at one level fold to the left and reuse start: "8 - 3 - 2" becomes
    // BinaryOp(BinaryOp(8, 3), 2), giving 3, and the outer node's text is "8 - 3 - 2".
    while ((op = matchOp(LEVELS[level])) != null)
    {
      next();
      SimpleNode right = binary(level + 1);
      left = finish(new ASTBinaryOp(this, BINARY, op), start, left, right);
    }
    return left;
  }

  private SimpleNode unary() throws ParseException
  {
    int start = mStart;
    // A prefix operator recurses into unary, so "--x" and "!-x" stack; without one, parsing falls
    // through to power.
    String op = matchOp(new String[] { "-", "+", "!" });
    if (op == null)
      return power();
    next();
    SimpleNode operand = unary();
    return finish(new ASTUnaryOp(this, UNARY, op), start, operand);
  }

  private SimpleNode power() throws ParseException
  {
    int start = mStart;
    SimpleNode base = postfix();
    if (!isOp("^"))
      return base;
    next();
    // The exponent goes through unary, which reaches power again, so "2 ^ 3 ^ 2" groups as 2 ^ (3
    // ^ 2) and "2 ^ -1" is accepted. Because unary sits above power, "-2 ^ 2" means -(2 ^ 2).
    SimpleNode exponent = unary();
    return finish(new ASTBinaryOp(this, BINARY, "^"), start, base, exponent);
  }

  private SimpleNode postfix() throws ParseException
  {
    int start = mStart;
    SimpleNode node = primary();
    // Indexes chain: "x[1][2]" nests two Index nodes, and the outer one takes the inner as its
    // array.
    while (isOp("["))
    {
      next();
      SimpleNode index = expression();
      expect("]");
      node = finish(new ASTIndex(this, INDEX), start, node, index);
    }
    return node;
  }

  private SimpleNode primary() throws ParseException
  {
    int start = mStart;
    // Saved because next() overwrites mToken and mStart with the lookahead.
    String token = mToken;
    if (mKind == NUMBER)
    {
      next();
      ASTConstant c = new ASTConstant(this, CONSTANT);
      // Only a trailing L, in either case, selects a long; every other number token, including one
      // ending in D or F, goes to Utils.toBigDecimal.
      char last = Character.toUpperCase(token.charAt(token.length() - 1));
      try
      {
        if (last == 'L')
          c.setValue(Utils.toLong(token));
        else
          c.setValue(Utils.toBigDecimal(token));
      }
      catch (NumberFormatException e)
      {
        // The column comes from start, because mStart already points past the number.
        throw new ParseException("Column " + (start + 1) + ": '" + token + "' is not a number");
      }
      return finish(c, start);
    }
    if (mKind == STRING)
    {
      next();
      ASTConstant c = new ASTConstant(this, CONSTANT);
      // Drops the opening and closing quote. The scanner ends a string at the next matching quote,
      // so there are no escapes and a string can hold only the other kind of quote.
      c.setValue(token.substring(1, token.length() - 1));
      return finish(c, start);
    }
    if (mKind == NAME)
    {
      next();
      // A name followed by "(" is always a call and is checked before the keywords, so "true()" is
      // looked up as a function.
      if (isOp("("))
        return call(token, start);
      // null, true and false match in any case, so "TRUE" is a constant and not a variable.
      if ("null".equalsIgnoreCase(token) || "true".equalsIgnoreCase(token)
          || "false".equalsIgnoreCase(token))
      {
        ASTConstant c = new ASTConstant(this, CONSTANT);
        if ("null".equalsIgnoreCase(token))
          c.setValue((String) null);
        else
          c.setValue(Boolean.valueOf(token.toLowerCase()));
        return finish(c, start);
      }
      // Every other name is resolved through the mapping once, at parse time; the node then reads
      // and sets that FPVariable.
      return finish(new ASTVariable(this, VARIABLE, mVariables.apply(token)), start);
    }
    if (isOp("("))
    {
      next();
      SimpleNode inner = expression();
      expect(")");
      // Parentheses add no node: the inner node is returned as is, and its text, set when it was
      // finished, excludes the brackets.
      return inner;
    }
    if (isOp("{"))
    {
      next();
      ASTArray array = new ASTArray(this, ARRAY);
      // "{}" gives an array with no children; "{1,}" fails because expression meets "}".
      if (!isOp("}"))
      {
        array.addChild(expression());
        while (isOp(","))
        {
          next();
          array.addChild(expression());
        }
      }
      expect("}");
      return finish(array, start);
    }
    throw error("unexpected " + describe());
  }

  private SimpleNode call(String name, int start) throws ParseException
  {
    // Looked up while the current token is "(", so an unknown-function error gives the column of
    // the bracket.
    Functions.Function f = Functions.get(name);
    if (f == null)
      throw error("unknown function '" + name + "'");
    next();
    ASTFunction node = new ASTFunction(this, FUNCTION, f);
    if (!isOp(")"))
    {
      node.addChild(expression());
      while (isOp(","))
      {
        next();
        node.addChild(expression());
      }
    }
    expect(")");
    // The count is checked only after every argument has parsed, and the message uses start, the
    // column of the function name.
    String countError = f.checkArgumentCount(node.getChildCount());
    if (countError != null)
      throw new ParseException("Column " + (start + 1) + ": " + countError);
    // setv's body calls getVariable on its first parameter, so only a bare variable is accepted
    // there; child 0 exists because setv takes exactly two arguments.
    if ("setv".equals(f.getName()) && !(node.getChild(0) instanceof ASTVariable))
      throw new ParseException("Column " + (start + 1) + ": the first argument of setv must be a variable");
    return finish(node, start);
  }

  private SimpleNode finish(SimpleNode node, int start, SimpleNode... children)
  {
    for (SimpleNode child : children)
      node.addChild(child);
    // Node text runs from start to the start of the lookahead token, or to the end of the text at
    // EOF, and is trimmed: in "(a + b) * c" the sum's text is "a + b". Math.max keeps the end from
    // falling before start.
    int end = mKind == EOF ? mText.length() : mStart;
    node.setText(mText.substring(start, Math.max(start, end)).trim());
    return node;
  }

  /////////////////////// tokens ///////////////////////

  private boolean isOp(String op)
  {
    return mKind == OPERATOR && mToken.equals(op);
  }

  private String matchOp(String[] ops)
  {
    if (mKind != OPERATOR)
      return null;
    for (String op : ops)
      if (mToken.equals(op))
        return op;
    return null;
  }

  private void expect(String op) throws ParseException
  {
    if (!isOp(op))
      throw error("expected '" + op + "' but found " + describe());
    next();
  }

  private String describe()
  {
    return mKind == EOF ? "the end of the formula" : "'" + mToken + "'";
  }

  private ParseException error(String message)
  {
    // Columns are 1-based offsets of the current token's start, so an error at the first character
    // reports column 1.
    return new ParseException("Column " + (mStart + 1) + ": " + message);
  }

  /** Reads the next token into mKind, mToken and mStart. */
  private void next() throws ParseException
  {
    // Blanks are skipped before mStart is recorded, so mStart and error columns point at the token
    // itself.
    while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
      mPos++;
    mStart = mPos;
    if (mPos >= mText.length())
    {
      mKind = EOF;
      mToken = "";
      return;
    }
    char c = mText.charAt(mPos);
    // A digit, or a '.' directly followed by a digit as in ".5", starts a number; a lone '.' falls
    // through to the operator search and fails there.
    if (Character.isDigit(c) || (c == '.' && mPos + 1 < mText.length()
                                 && Character.isDigit(mText.charAt(mPos + 1))))
    {
      mPos = scanNumber(mPos);
      mKind = NUMBER;
    }
    else if (c == '"' || c == '\'')
    {
      // The string ends at the next occurrence of the same quote character, and mToken keeps both
      // quotes.
      int end = mText.indexOf(c, mPos + 1);
      if (end < 0)
        throw error("the string is not closed");
      mPos = end + 1;
      mKind = STRING;
    }
    else if (Character.isLetter(c) || c == '_' || c == '$')
    {
      // The first character was checked above, so digits and '.' are allowed only after it: "a.b1"
      // is one name.
      mPos++;
      while (mPos < mText.length() && isNamePart(mText.charAt(mPos)))
        mPos++;
      mKind = NAME;
    }
    else
    {
      mKind = OPERATOR;
      for (String op : OPERATORS)
      {
        if (mText.startsWith(op, mPos))
        {
          mToken = op;
          mPos += op.length();
          return;
        }
      }
      throw error("unexpected character '" + c + "'");
    }
    mToken = mText.substring(mStart, mPos);
  }

  private static boolean isNamePart(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
  }

  /**
   * Reads digits, an optional fraction, an optional exponent and one optional suffix letter, and
   * returns the offset just after them.
   */
  private int scanNumber(int p)
  {
    int n = mText.length();
    while (p < n && Character.isDigit(mText.charAt(p)))
      p++;
    if (p < n && mText.charAt(p) == '.')
    {
      p++;
      while (p < n && Character.isDigit(mText.charAt(p)))
        p++;
    }
    // The exponent is taken only when a digit follows the e and its optional sign; in "2e"
    // scanning stops before the e, which then starts a name token.
    if (p < n && (mText.charAt(p) == 'e' || mText.charAt(p) == 'E'))
    {
      int q = p + 1;
      if (q < n && (mText.charAt(q) == '+' || mText.charAt(q) == '-'))
        q++;
      if (q < n && Character.isDigit(mText.charAt(q)))
      {
        p = q;
        while (p < n && Character.isDigit(mText.charAt(p)))
          p++;
      }
    }
    // At most one suffix letter is consumed, so "1LL" reads "1L" and then a name "L".
    if (p < n && "lLdDfF".indexOf(mText.charAt(p)) >= 0)
      p++;
    return p;
  }
}
