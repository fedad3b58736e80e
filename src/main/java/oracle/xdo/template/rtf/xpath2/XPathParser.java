/*
 * Parses one XPath 1.0 expression, read in full from a Reader, and hands its parts to a Compiler,
 * innermost first. tokenize() first turns the whole text into a list of tokens with their start
 * columns, ending in an EOF token, so a lexical error is thrown before the Compiler sees any part.
 * The grammar methods then go down from orExpr() to nodeTest(), consuming the list through the
 * shared index mPos, and each builds its result from what the Compiler returned for its sub-parts.
 * setCompiler() has to be called before Expression(), and ReInit() only swaps the reader, since
 * Expression() rebuilds every other field.
 */
package oracle.xdo.template.rtf.xpath2;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * A recursive-descent parser of XPath 1.0 expressions, with the XSLT functions current() and
 * current-group() read as node type tests. It reads the expression from a Reader and hands each
 * part to a Compiler, innermost first; Expression() returns what the Compiler built for the
 * whole expression.
 * <p/>
 * Location paths reach the Compiler as a list of steps in which '/' and '//' are separator
 * steps of their own (step(6 or 7, null, null)); '.' and '..' are step(28 or 29, null, null).
 * Before the predicates of a step, the path up to that step is given to locationPath(), so that
 * the Compiler knows the context of the predicates; the predicates of a step or of a filter
 * expression are parsed between intoPredicate() and outofPredicate().
 */
public class XPathParser
{
  /**
   * The token kinds, by index. Quoted entries are literal images; axis images end with "::" and
   * function images are the bare names.
   */
  private static final String[] sTokenImage =
  {
    "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"\\f\"",
    "\"/\"", "\"//\"", "\"|\"", "\"+\"", "\"-\"", "\"=\"", "\"!=\"", "\"<\"", "\"<=\"",
    "\">\"", "\">=\"", "\"$\"", "<Literal>", "<Digit>", "<Digits>", "<Number>", "\"*\"",
    "\"div\"", "\"mod\"", "\"(\"", "\")\"", "\"[\"", "\".\"", "\"..\"", "\"or\"", "\"and\"",
    "\"]\"", "\",\"",
    // 34 - 39: node type tests
    "\"node\"", "\"text\"", "\"comment\"", "\"processing-instruction\"", "\"current-group\"",
    "\"current\"",
    "<FunctionName>", "\"@\"", "\"::\"",
    // 43 - 55: axes
    "\"self::\"", "\"child::\"", "\"ancestor::\"", "\"attribute::\"", "\"descendant::\"",
    "\"descendant-or-self::\"", "\"following::\"", "\"following-sibling::\"",
    "\"ancestor-or-self::\"", "\"namespace::\"", "\"parent::\"", "\"preceding::\"",
    "\"preceding-sibling::\"",
    // 56 - 82: core functions
    "\"last\"", "\"position\"", "\"count\"", "\"id\"", "\"local-name\"", "\"namespace-uri\"",
    "\"name\"", "\"string\"", "\"concat\"", "\"starts-with\"", "\"contains\"",
    "\"substring-before\"", "\"substring-after\"", "\"substring\"", "\"string-length\"",
    "\"normalize-space\"", "\"translate\"", "\"boolean\"", "\"not\"", "\"true\"", "\"false\"",
    "\"lang\"", "\"number\"", "\"sum\"", "\"floor\"", "\"ceiling\"", "\"round\"",
    "<NCName>", "\":\"", "<QName>"
  };

  /**
   * Each constant is an index into sTokenImage, so reordering the table breaks the parser. The
   * range checks depend on the order too: LT..GE (13-16) are the relational operators, node type
   * tests run from 34 to 39, axes from 43 to 55 and core functions from 56 to 82.
   */
  private static final int EOF = 0;
  private static final int SLASH = 6;
  private static final int SLASHSLASH = 7;
  private static final int UNION = 8;
  private static final int PLUS = 9;
  private static final int MINUS = 10;
  private static final int EQ = 11;
  private static final int NE = 12;
  private static final int LT = 13;
  private static final int LE = 14;
  private static final int GT = 15;
  private static final int GE = 16;
  private static final int DOLLAR = 17;
  private static final int LITERAL = 18;
  private static final int NUMBER = 21;
  private static final int STAR = 22;
  private static final int DIV = 23;
  private static final int MOD = 24;
  private static final int LPAREN = 25;
  private static final int RPAREN = 26;
  private static final int LBRACKET = 27;
  private static final int DOT = 28;
  private static final int DOTDOT = 29;
  private static final int OR = 30;
  private static final int AND = 31;
  private static final int RBRACKET = 32;
  private static final int COMMA = 33;
  private static final int NODE = 34;
  private static final int PI = 37;
  private static final int CURRENT = 39;
  private static final int FUNCTION_NAME = 40;
  private static final int AT = 41;
  private static final int COLONCOLON = 42;
  private static final int FIRST_AXIS = 43;
  private static final int ATTRIBUTE_AXIS = 46;
  private static final int LAST_AXIS = 55;
  private static final int FIRST_FUNCTION = 56;
  private static final int LAST_FUNCTION = 82;
  private static final int QNAME = 85;

  private Compiler mCompiler;
  private Reader mReader;
  private String mText;
  /**
   * mTokens and mColumns are parallel lists, filled together by add(); mColumns holds the 0-based
   * start column of each token, which error messages use.
   */
  private ArrayList mTokens = new ArrayList();
  private ArrayList mColumns = new ArrayList();
  /**
   * Index of the next unread token; it never passes the final EOF token.
   */
  private int mPos;

  public XPathParser(Reader reader)
  {
    mReader = reader;
  }

  public void setCompiler(Compiler compiler)
  {
    mCompiler = compiler;
  }

  /**
   * Gives the parser the next expression to read.
   */
  public void ReInit(Reader reader)
  {
    mReader = reader;
  }

  /**
   * @param quotedImage a token image as in the token table, e.g. "\"(\""
   * @return the kind of the token, or -1 when there is no such token
   */
  public static int findTokenType(String quotedImage)
  {
    // Linear scan that needs the quoted image: findTokenType("\"and\"") gives 31, while
    // findTokenType("and") or an unknown axis such as "\"foo::\"" gives -1.
    for (int i = 0; i < sTokenImage.length; i++)
    {
      if (sTokenImage[i].equals(quotedImage))
        return i;
    }
    return -1;
  }

  /**
   * @return the image of a token kind without its quotes, or null for a kind not in the table
   */
  public static String getTokenImage(int kind)
  {
    if (kind < 0 || kind >= sTokenImage.length)
      return null;
    String image = sTokenImage[kind];
    // Strips the quotes of quoted entries, so kind 25 gives "(" and kind 46 gives "attribute::";
    // entries in angle brackets such as "<Literal>" come back unchanged.
    if (image.length() > 1 && image.charAt(0) == '"')
      return image.substring(1, image.length() - 1);
    return image;
  }

  /**
   * Reads the whole expression from the reader and returns what the Compiler built for it.
   */
  public Object Expression() throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[256];
    try
    {
      for (int n; (n = mReader.read(buf)) > 0; )
        sb.append(buf, 0, n);
    }
    catch (IOException e)
    {
      throw new ParseException("Cannot read the expression: " + e.getMessage());
    }
    mText = sb.toString();
    tokenize(mText);
    mPos = 0;
    Object result = orExpr();
    // Rejects what is left after a complete expression: "a)" parses "a", then fails here with
    // "Encountered ')' at column 2".
    expect(EOF);
    return result;
  }

  // ------------------------------------------------------------------ tokens

  private Token peek()
  {
    return (Token) mTokens.get(mPos);
  }

  private int peekKind()
  {
    return peek().kind;
  }

  private Token next()
  {
    Token t = peek();
    // The last token is always EOF, and because it is never stepped past, peek() stays inside the
    // list however often the grammar reads at the end.
    if (t.kind != EOF)
      mPos++;
    return t;
  }

  private Token expect(int kind) throws ParseException
  {
    if (peekKind() != kind)
      throw unexpected("'" + getTokenImage(kind) + "'");
    return next();
  }

  private ParseException unexpected(String expected)
  {
    Token t = peek();
    String found = t.kind == EOF ? "end of expression" : "'" + t.image + "'";
    // The reported column is 1-based; for the EOF token it is the text length plus one.
    int col = ((Integer) mColumns.get(mPos)).intValue() + 1;
    return new ParseException("Encountered " + found + " at column " + col + " of '" + mText
                              + "'. Was expecting " + expected + ".");
  }

  private void add(int kind, String image, int column)
  {
    mTokens.add(Token.newToken(kind, image));
    mColumns.add(Integer.valueOf(column));
  }

  private static boolean isNameStart(char ch)
  {
    return Character.isLetter(ch) || ch == '_';
  }

  private static boolean isNameChar(char ch)
  {
    // '-' and '.' are name characters, so "a-b" is a single name; subtraction needs a space, as in
    // "a - b".
    return Character.isLetterOrDigit(ch) || ch == '.' || ch == '-' || ch == '_'
           || Character.getType(ch) == Character.NON_SPACING_MARK;
  }

  private static int skipSpace(String s, int i)
  {
    while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0)
      i++;
    return i;
  }

  private static int nameEnd(String s, int i)
  {
    while (i < s.length() && isNameChar(s.charAt(i)))
      i++;
    return i;
  }

  /**
   * After a token that is not one of @, ::, (, [, , $ or an operator, a '*' is the multiply
   * operator and a name is an operator name (XPath 1.0, 3.7).
   */
  private boolean operatorExpected()
  {
    // At the very start of the text an operand is expected.
    if (mTokens.isEmpty())
      return false;
    int k = ((Token) mTokens.get(mTokens.size() - 1)).kind;
    if ((k >= SLASH && k <= DOLLAR) || k == STAR || k == DIV || k == MOD || k == OR || k == AND
        || k == LPAREN || k == LBRACKET || k == COMMA || k == AT || k == COLONCOLON
        || (k >= FIRST_AXIS && k <= LAST_AXIS))
      return false;
    return true;
  }

  private void tokenize(String s) throws ParseException
  {
    mTokens.clear();
    mColumns.clear();
    int n = s.length();
    int i = skipSpace(s, 0);
    while (i < n)
    {
      char ch = s.charAt(i);
      // 0 stands for "no next character" at the end of the text.
      char ch2 = i + 1 < n ? s.charAt(i + 1) : 0;
      int start = i;
      switch (ch)
      {
      case '/':
        if (ch2 == '/')
          add(SLASHSLASH, "//", i++);
        else
          add(SLASH, "/", i);
        i++;
        break;
      case '|': add(UNION, "|", i++); break;
      case '+': add(PLUS, "+", i++); break;
      case '-': add(MINUS, "-", i++); break;
      case '=': add(EQ, "=", i++); break;
      case '$': add(DOLLAR, "$", i++); break;
      case '(': add(LPAREN, "(", i++); break;
      case ')': add(RPAREN, ")", i++); break;
      case '[': add(LBRACKET, "[", i++); break;
      case ']': add(RBRACKET, "]", i++); break;
      case ',': add(COMMA, ",", i++); break;
      case '@': add(AT, "@", i++); break;
      case '!':
        // A '!' that is not followed by '=' is not a token.
        if (ch2 != '=')
          throw new ParseException("Lexical error at column " + (i + 1) + " of '" + s + "'.");
        add(NE, "!=", i);
        i += 2;
        break;
      case '<':
      case '>':
        if (ch2 == '=')
        {
          add(ch == '<' ? LE : GE, s.substring(i, i + 2), i);
          i += 2;
        }
        else
          add(ch == '<' ? LT : GT, s.substring(i, i + 1), i++);
        break;
      case ':':
        // A lone ':' is only valid inside a prefixed name, and name() reads those, so here it is
        // an error.
        if (ch2 != ':')
          throw new ParseException("Lexical error at column " + (i + 1) + " of '" + s + "'.");
        add(COLONCOLON, "::", i);
        i += 2;
        break;
      case '*':
        add(operatorExpected() ? STAR : QNAME, "*", i++);
        break;
      case '"':
      case '\'':
      {
        // Literals have no escapes: the literal ends at the next quote of the same kind, so "it's"
        // is one literal. The image keeps both quotes.
        int end = s.indexOf(ch, i + 1);
        if (end < 0)
          throw new ParseException("Unterminated literal at column " + (i + 1) + " of '" + s
                                   + "'.");
        add(LITERAL, s.substring(i, end + 1), i);
        i = end + 1;
        break;
      }
      case '.':
        if (ch2 == '.')
        {
          add(DOTDOT, "..", i);
          i += 2;
          break;
        }
        // A '.' followed by a digit starts a number such as .5, and falls through to the number
        // branch.
        if (!Character.isDigit(ch2))
        {
          add(DOT, ".", i++);
          break;
        }
        // fall through: a number such as .5
      default:
        // Reads digits, then an optional '.' with more digits: "12" gives 12, "1." gives 1. and
        // ".5" gives .5.
        if (Character.isDigit(ch) || ch == '.')
        {
          while (i < n && Character.isDigit(s.charAt(i)))
            i++;
          if (i < n && s.charAt(i) == '.')
          {
            i++;
            while (i < n && Character.isDigit(s.charAt(i)))
              i++;
          }
          add(NUMBER, s.substring(start, i), start);
        }
        else if (isNameStart(ch))
          i = name(s, i);
        else
          throw new ParseException("Lexical error at column " + (i + 1) + " of '" + s + "'.");
      }
      // Whitespace between tokens is skipped and leaves no token.
      i = skipSpace(s, i);
    }
    // The EOF token sits at column n, so errors at the end of the text point just past the last
    // character.
    add(EOF, "", n);
  }

  /**
   * Reads a name at i: an operator name, an axis name with its "::", a node type or function
   * name (when '(' follows) or a name test, and returns the index after it.
   */
  private int name(String s, int i) throws ParseException
  {
    int start = i;
    int end = nameEnd(s, i);
    String name = s.substring(start, end);
    // After an operand, only and, or, div and mod are allowed as names: "a and b" gives AND, while
    // "a foo" is rejected here.
    if (operatorExpected())
    {
      int kind = findTokenType("\"" + name + "\"");
      if (kind != AND && kind != OR && kind != DIV && kind != MOD)
        throw new ParseException("Encountered '" + name + "' at column " + (start + 1) + " of '"
                                 + s + "'. Was expecting an operator.");
      add(kind, name, start);
      return end;
    }
    int after = skipSpace(s, end);
    // Whitespace may come between the axis name and "::", as in "child ::x". The returned index
    // skips the "::", and a name that is not one of the 13 axes, e.g. "node::x", is an error.
    if (s.startsWith("::", after))
    {
      int kind = findTokenType("\"" + name + "::\"");
      if (kind < FIRST_AXIS || kind > LAST_AXIS)
        throw new ParseException("Unknown axis '" + name + "' at column " + (start + 1)
                                 + " of '" + s + "'.");
      add(kind, name + "::", start);
      return after + 2;
    }
    boolean prefixed = false;
    // Reads a prefixed name ("p:x") or a prefixed wildcard ("p:*"); the check for a second ':'
    // leaves "p::" to the axis case above.
    if (end + 1 < s.length() && s.charAt(end) == ':' && s.charAt(end + 1) != ':')
    {
      prefixed = true;
      if (s.charAt(end + 1) == '*')
        end += 2;
      else if (isNameStart(s.charAt(end + 1)))
        end = nameEnd(s, end + 1);
      else
        throw new ParseException("Lexical error at column " + (end + 2) + " of '" + s + "'.");
      name = s.substring(start, end);
      after = skipSpace(s, end);
    }
    // A name counts as a function or node type only when '(' follows, possibly after spaces, so
    // "text()" gives kind 35 and a bare "text" is an element name test. "count(x)" gives 58, while
    // "foo(x)" and any prefixed name such as "p:count(x)" give FUNCTION_NAME.
    if (after < s.length() && s.charAt(after) == '(' && !name.endsWith("*"))
    {
      int kind = prefixed ? -1 : findTokenType("\"" + name + "\"");
      boolean known = (kind >= NODE && kind <= CURRENT)
                      || (kind >= FIRST_FUNCTION && kind <= LAST_FUNCTION);
      add(known ? kind : FUNCTION_NAME, name, start);
    }
    else
      add(QNAME, name, start);
    // Returns end rather than after, so the main loop tokenizes the '(' itself.
    return end;
  }

  // ------------------------------------------------------------------ grammar

  private static Object[] array(ArrayList list)
  {
    return list.toArray(new Object[list.size()]);
  }

  private Object qname(String image)
  {
    // Splits at the first colon: "p:x" gives prefix p, and "p:*" gives prefix p with local name
    // "*". A colon at 0 cannot happen, because names start with a letter or '_'.
    int colon = image.indexOf(':');
    if (colon > 0)
      return mCompiler.qname(image.substring(0, colon), image.substring(colon + 1));
    return mCompiler.qname(null, image);
  }

  private Object orExpr() throws ParseException
  {
    ArrayList list = new ArrayList();
    list.add(andExpr());
    while (peekKind() == OR)
    {
      next();
      list.add(andExpr());
    }
    // A single operand is passed through unwrapped; or() only ever receives two or more.
    return list.size() == 1 ? list.get(0) : mCompiler.or(array(list));
  }

  private Object andExpr() throws ParseException
  {
    ArrayList list = new ArrayList();
    list.add(equalityExpr());
    while (peekKind() == AND)
    {
      next();
      list.add(equalityExpr());
    }
    return list.size() == 1 ? list.get(0) : mCompiler.and(array(list));
  }

  private Object equalityExpr() throws ParseException
  {
    Object left = relationalExpr();
    while (peekKind() == EQ || peekKind() == NE)
    {
      Token op = next();
      // Left-associative: "a = b != c" yields binaryOper(!=, binaryOper(=, a, b), c).
      left = mCompiler.binaryOper(op, left, relationalExpr());
    }
    return left;
  }

  private Object relationalExpr() throws ParseException
  {
    Object left = additiveExpr();
    while (peekKind() >= LT && peekKind() <= GE)
    {
      Token op = next();
      left = mCompiler.binaryOper(op, left, additiveExpr());
    }
    return left;
  }

  /**
   * A run of '+' becomes one sum(); a '-' is a binary operation on what stands to its left.
   */
  private Object additiveExpr() throws ParseException
  {
    ArrayList terms = new ArrayList();
    terms.add(multiplicativeExpr());
    while (peekKind() == PLUS || peekKind() == MINUS)
    {
      Token op = next();
      Object right = multiplicativeExpr();
      if (op.kind == PLUS)
        terms.add(right);
      else
      {
        // For "a + b - c + d", terms is [a, b] when '-' arrives, which becomes binaryOper(-,
        // sum([a, b]), c). Adding d then gives the result sum([that, d]).
        Object left = terms.size() == 1 ? terms.get(0) : mCompiler.sum(array(terms));
        terms.clear();
        terms.add(mCompiler.binaryOper(op, left, right));
      }
    }
    return terms.size() == 1 ? terms.get(0) : mCompiler.sum(array(terms));
  }

  private Object multiplicativeExpr() throws ParseException
  {
    Object left = unaryExpr();
    while (peekKind() == STAR || peekKind() == DIV || peekKind() == MOD)
    {
      Token op = next();
      left = mCompiler.binaryOper(op, left, unaryExpr());
    }
    return left;
  }

  private Object unaryExpr() throws ParseException
  {
    if (peekKind() == MINUS)
    {
      next();
      // The minus sign applies to the whole union that follows: "-a|b" yields minus(union(a, b)),
      // and "--x" yields minus(minus(x)).
      return mCompiler.minus(unaryExpr());
    }
    return unionExpr();
  }

  private Object unionExpr() throws ParseException
  {
    ArrayList list = new ArrayList();
    list.add(pathExpr());
    while (peekKind() == UNION)
    {
      next();
      list.add(pathExpr());
    }
    return list.size() == 1 ? list.get(0) : mCompiler.union(array(list));
  }

  private Object pathExpr() throws ParseException
  {
    int k = peekKind();
    // Node type names such as text or current are not listed here, so "text()" and "current()" are
    // parsed as steps of a location path, not as function calls.
    if (k == DOLLAR || k == LPAREN || k == LITERAL || k == NUMBER || k == FUNCTION_NAME
        || (k >= FIRST_FUNCTION && k <= LAST_FUNCTION))
      return filterExpr();
    return locationPath();
  }

  private Object filterExpr() throws ParseException
  {
    Object primary = primaryExpr();
    Object[] preds = null;
    if (peekKind() == LBRACKET)
    {
      // The status returned by intoPredicate() goes back unchanged to outofPredicate(), which
      // brackets the parsing of the predicates.
      Object status = mCompiler.intoPredicate();
      preds = predicates();
      mCompiler.outofPredicate(status);
    }
    Object[] steps = null;
    if (peekKind() == SLASH || peekKind() == SLASHSLASH)
    {
      ArrayList list = new ArrayList();
      // The '/' or '//' after the primary becomes the leading separator step of the filter
      // expression's steps.
      list.add(mCompiler.step(next().kind, null, null));
      relativeLocationPath(list, false);
      steps = array(list);
    }
    // Without predicates or steps, the primary is returned unwrapped.
    if (preds == null && steps == null)
      return primary;
    return mCompiler.expressionPath(primary, preds, steps);
  }

  private Object primaryExpr() throws ParseException
  {
    Token t = peek();
    switch (t.kind)
    {
    case DOLLAR:
      next();
      // Only a plain or prefixed name can follow '$'; "$*" and "$p:*" are rejected.
      if (peekKind() != QNAME || peek().image.endsWith("*"))
        throw unexpected("a variable name");
      return mCompiler.variableReference(qname(next().image));
    case LPAREN:
    {
      next();
      Object e = orExpr();
      expect(RPAREN);
      return mCompiler.braket(e);
    }
    case LITERAL:
      return mCompiler.literal(next().image);
    case NUMBER:
      return mCompiler.number(next().image);
    default:
      // pathExpr() sends only FUNCTION_NAME and core function tokens to this branch; "count(x)"
      // goes to function(58, ...).
      next();
      Object[] args = arguments();
      if (t.kind == FUNCTION_NAME)
        return mCompiler.function(qname(t.image), args);
      return mCompiler.function(t.kind, args);
    }
  }

  private Object[] arguments() throws ParseException
  {
    expect(LPAREN);
    ArrayList args = new ArrayList();
    // "f()" yields an empty argument array, not null.
    if (peekKind() != RPAREN)
    {
      args.add(orExpr());
      while (peekKind() == COMMA)
      {
        next();
        args.add(orExpr());
      }
    }
    expect(RPAREN);
    return array(args);
  }

  private Object locationPath() throws ParseException
  {
    ArrayList steps = new ArrayList();
    boolean absolute = false;
    int k = peekKind();
    if (k == SLASH || k == SLASHSLASH)
    {
      absolute = true;
      steps.add(mCompiler.step(next().kind, null, null));
      // A lone "/" is a complete path, locationPath(true, [step(6)]). "//" always needs a step
      // after it, so "//" alone fails with "Was expecting a node test".
      if (k == SLASHSLASH || startsStep(peekKind()))
        relativeLocationPath(steps, true);
    }
    else
      relativeLocationPath(steps, false);
    return mCompiler.locationPath(absolute, array(steps));
  }

  private static boolean startsStep(int k)
  {
    // QNAME includes the wildcards "*" and "p:*".
    return k == DOT || k == DOTDOT || k == AT || k == QNAME || (k >= NODE && k <= CURRENT)
           || (k >= FIRST_AXIS && k <= LAST_AXIS);
  }

  private void relativeLocationPath(ArrayList steps, boolean absolute) throws ParseException
  {
    step(steps, absolute);
    while (peekKind() == SLASH || peekKind() == SLASHSLASH)
    {
      steps.add(mCompiler.step(next().kind, null, null));
      step(steps, absolute);
    }
  }

  private void step(ArrayList steps, boolean absolute) throws ParseException
  {
    int k = peekKind();
    if (k == DOT || k == DOTDOT)
    {
      // Abbreviated steps take no predicates, so a '[' after '.' or '..' is left unread and then
      // reported as unexpected.
      steps.add(mCompiler.step(next().kind, null, null));
      return;
    }
    int axis = -1;
    if (k == AT)
    {
      next();
      // '@x' gives the same step as 'attribute::x', with axis 46.
      axis = ATTRIBUTE_AXIS;
    }
    else if (k >= FIRST_AXIS && k <= LAST_AXIS)
      axis = next().kind;
    Object node = nodeTest();
    Object[] preds = null;
    if (peekKind() == LBRACKET)
    {
      // The path up to this step, without its predicates, is their context.
      ArrayList upToHere = new ArrayList(steps);
      upToHere.add(mCompiler.step(axis, node, null));
      mCompiler.locationPath(absolute, array(upToHere));
      Object status = mCompiler.intoPredicate();
      preds = predicates();
      mCompiler.outofPredicate(status);
    }
    steps.add(mCompiler.step(axis, node, preds));
  }

  private Object nodeTest() throws ParseException
  {
    Token t = peek();
    if (t.kind == QNAME)
    {
      next();
      return mCompiler.nodeNameTest(qname(t.image));
    }
    // Only the node type kinds 34 to 39 may stand here; anything else is reported as "Was
    // expecting a node test".
    if (t.kind < NODE || t.kind > CURRENT)
      throw unexpected("a node test");
    next();
    expect(LPAREN);
    Object node;
    // processing-instruction('x') passes the literal with its quotes; processing-instruction()
    // without a literal, and every other node type, go to nodeTypeTest.
    if (t.kind == PI && peekKind() == LITERAL)
      node = mCompiler.processingInstructionTest(next().image);
    else
      node = mCompiler.nodeTypeTest(t.kind);
    expect(RPAREN);
    // A null from the Compiler rejects that node type; the error is raised only after the closing
    // ')' has been read.
    if (node == null)
      throw new ParseException("The node test '" + t.image + "()' is not supported, in '"
                               + mText + "'.");
    return node;
  }

  private Object[] predicates() throws ParseException
  {
    ArrayList preds = new ArrayList();
    // Consecutive predicates such as "[1][2]" are collected in order into one array.
    while (peekKind() == LBRACKET)
    {
      next();
      preds.add(orExpr());
      expect(RBRACKET);
    }
    return array(preds);
  }
}
