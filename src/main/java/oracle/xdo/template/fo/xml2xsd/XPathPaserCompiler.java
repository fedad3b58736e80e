/*
 * Builds a compiled form of an XPath expression while checking its location steps against a data
 * model. The parser is driven by parse and calls back into the grammar methods here. Each callback
 * returns a CompilerObj that holds the tokens and child objects it was built from, plus a rebuilt
 * text. Step sequences are resolved from the context's current items into ItemData, and the
 * results are shared through mLatest, which intoPredicate also reads. Problems are collected in
 * mError rather than thrown, and any error makes parse return null. Names that match nothing in
 * the model build up in mMissingItem across calls.
 */
package oracle.xdo.template.fo.xml2xsd;

import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;

import oracle.xdo.common.lang.StringUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.HashTable;
import oracle.xdo.common.util.XDOVector;
import oracle.xdo.template.rtf.xpath2.ParseException;
import oracle.xdo.template.rtf.xpath2.Token;
import oracle.xdo.template.rtf.xpath2.XPathParser;

public class XPathPaserCompiler implements oracle.xdo.template.rtf.xpath2.Compiler {
    /**
     * Pseudo token kinds that this class adds to component lists. They mark where the primary
     * expression, the rewritten steps and the predicate count sit inside an expressionPath or
     * locationPath result.
     */
    private final static int XPATH_TOKEN = -2;
    private final static int STEPS_TOKEN = -3;
    private final static int PREDICATE_TOKEN = -4;

  private XPathParser mParser;
  private XSLContext mContext;

  private DataModel mModel;
  private XDOVector mError = new XDOVector();

  /**
   * Items reached by the last step sequence, one per current context item that resolved. Cleared
   * at the start of each parse; expressionPath, locationPath and intoPredicate read it.
   */
  private ItemData[] mLatest = null;
  private PrintWriter mLog;

    /**
     * Unresolved step names, each stored as both key and value so repeats collapse. parse never
     * clears it, so it covers every expression compiled by this instance.
     */
    private HashTable mMissingItem = new HashTable();

  public XPathPaserCompiler(DataModel dataModel) {
    // The parser is built once here; parse swaps in each new expression with ReInit, and
    // setCompiler sends the grammar callbacks back to this object.
    StringReader reader = new StringReader("0");
    mParser = new XPathParser(reader);
    mParser.setCompiler(this);
    mModel = dataModel;
    mLog = null;
  }

  public void setLog(PrintWriter log) {
    mLog = log;
  }

  public String[] getErrors() {
    return (String[])mError.toArray(new String[mError.size()]);
  }


  /**
   * Resets the per-call state, then runs the parser's Expression production, which calls the
   * methods below bottom-up and returns the top CompilerObj. A null expression gives null.
   * ParseException from the parser propagates. Any error recorded during the walk is logged, if a
   * log is set, and turns the result into null.
   */
  public CompilerObj parse(String exp, XSLContext context)
    throws ParseException {

    String s = exp;
    mLatest = null;
    mContext = context;
    mError.removeAllElements();

    CompilerObj result = null;
      if(s != null) {
          // For example, "a/.//node()" is parsed as "a/node()".
          s = StringUtil.replaceString(s, ".//node()", "node()");
          StringReader reader = new StringReader(s);
          this.mParser.ReInit(reader);
          result = (CompilerObj)mParser.Expression();
      }
    // Errors from step resolution or predicates do not stop the parser, so they are checked only
    // after it finishes.
    if (mError.size() > 0) {
      if (mLog != null) {
      mLog.println("Error parsing '"+s+"' caused by:");
      for (int i = 0; i < mError.size(); i++) {
        mLog.println("   "+mError.elementAt(i));
      }
      }
      result = null;
    }


    return result;
  }

  /**
   * The kind-31 token comes first, then the whole params array as one component. The text joins
   * the operands, for example ["x", "y"] gives "x and y", and null params give empty text.
   */
  public Object and(Object[] params) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();
    comobj.addObj(Token.newToken(31, "and"));


    comobj.addObj(params);

    if (params != null) {

        int len = params.length - 1;
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if (i < len) {
                sb.append(" and ");
            }
        }
    }

    comobj.setText(sb.toString());
    return comobj;

  }

  public Object binaryOper(Token oper, Object param1, Object param2) {
    // Text is the operands around the operator image with single spaces, for example "a = b". Both
    // params must be non-null.
    CompilerObj comobj = new CompilerObj(param1.toString()+" "+oper.image+" "+param2.toString());
    comobj.addObj(oper);
    comobj.addObj(param1);
    comobj.addObj(param2);
    return comobj;
  }

  /**
   * Wraps the expression in open and close tokens whose kinds are looked up from the quoted
   * images, so the component list reads paren, expression, paren.
   */
  public Object braket(Object obj) {
    String s = "("+obj.toString()+")";
    CompilerObj comobj = new CompilerObj(s);

    comobj.addObj(Token.newToken(XPathParser.findTokenType("\"(\""), "("));
    comobj.addObj(obj);
    comobj.addObj(Token.newToken(XPathParser.findTokenType("\")\""), ")"));
    return comobj;
  }

  /**
   * Component order is the XPATH_TOKEN carrying the primary text, the primary itself, then a
   * PREDICATE_TOKEN with the predicate count followed by each predicate, then a STEPS_TOKEN
   * followed by each step. The text is primary, bracketed predicates and raw steps concatenated.
   */
  public Object expressionPath(Object primaryExpr, Object[] predicates, Object[] steps) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();

    sb.append(primaryExpr.toString());

      // XPATH token
      comobj.addObj(Token.newToken(XPATH_TOKEN, primaryExpr.toString()));
    comobj.addObj(primaryExpr);

    if (predicates != null && predicates.length > 0 ) {
        comobj.addObj(Token.newToken(PREDICATE_TOKEN, String.valueOf(predicates.length)));
        for (int i = 0; i < predicates.length; i++) {
            sb.append("[");
            comobj.addObj(predicates[i]);
            sb.append(predicates[i].toString());
            sb.append("]");
        }
    } // if

    // process on current context
    if (steps != null && steps.length > 0) {
        // Resolving the steps also replaces mLatest. That becomes this object's item data only
        // when none is found on what has been added so far.
        String newVal = processStepsOnContext(steps);
        if ( comobj.getItemData(true) == null ) {
            comobj.setItemData(mLatest);
        }
        // STEPS token
        comobj.addObj(Token.newToken(STEPS_TOKEN, newVal));

        StringBuffer stepStr = new StringBuffer();
        for (int i = 0; i < steps.length; i++) {
            stepStr.append(steps[i]);
            comobj.addObj(steps[i]);
        }

        // The steps go on from the primary expression, not from the context the path was
        // rewritten against, so their own text is kept.
        sb.append(stepStr.toString());
    }

    comobj.setText(sb.toString());
    return comobj;

  }

  /**
   * Function named by an expression. Its kind-40 token carries the name, and the args array is
   * added as a single component. Text is, for example, "f(a, b)", or "f()" with no params.
   */
  public Object function(Object obj, Object[] params) {
     CompilerObj comobj = new CompilerObj(null);
    String fname = obj.toString();

    StringBuilder sb = new StringBuilder();
    sb.append(fname);
    sb.append("(");
    if (params != null && params.length > 0 ) {
        int len = params.length - 1;
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if ( i < len ) {
                sb.append(", ");
            }
        }
    }
    sb.append(")");

    comobj.addObj(Token.newToken(40, fname));
    comobj.addObj(params);
    comobj.setText(sb.toString());
    return comobj;

  }

  /**
   * Same shape as the named form, but the name is the parser's image for the token code.
   */
  public Object function(int code, Object[] params) {
     CompilerObj comobj = new CompilerObj(null);
    String fname = XPathParser.getTokenImage(code);
    Token t = Token.newToken(code, fname);
    StringBuilder sb = new StringBuilder();
    sb.append(fname);
    sb.append("(");
    if (params != null && params.length > 0 ) {
        int len = params.length - 1;
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if ( i < len ) {
                sb.append(", ");
            }
        }
    }
    sb.append(")");

    comobj.addObj(t);
    comobj.addObj(params);
    comobj.setText(sb.toString());

    return comobj;

  }

  /**
   * Literal and number results carry their raw text as both the text and the image of a kind-18 or
   * kind-21 token.
   */
  public Object literal(String strVal) {
    CompilerObj comobj = new CompilerObj(strVal);
    comobj.addObj(Token.newToken(18, strVal));
    return comobj;
  }

  /**
   * Steps must be non-null. They are resolved against every current item, and mLatest becomes the
   * item data even when it is empty. The text is the rewritten path when one was found, otherwise
   * the raw steps joined, so "a/b" can come out shorter or as a full path.
   */
  public Object locationPath(boolean isAbsolute, Object[] steps) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();

    String newVal = processStepsOnContext(steps);

        comobj.setItemData(mLatest);

    // STEPS token
    comobj.addObj(Token.newToken(STEPS_TOKEN, newVal));
    for (int i = 0; i < steps.length; i++) {
      sb.append(steps[i]);
      comobj.addObj(steps[i]);
    }

    if(newVal != null) {
        comobj.setText(newVal);
    }else {
        comobj.setText(sb.toString());
    }


    return comobj;
  }

  public Object minus(Object ex) {
    // Text is "-" put directly in front of the operand, with a kind-10 token before it.
    CompilerObj comobj = new CompilerObj("-"+ex.toString());
    comobj.addObj(Token.newToken(10, "-"));
    comobj.addObj(ex);
    return comobj;
  }

  public Object nodeNameTest(Object name) {
    // The kind-85 token made here is what doSteps treats as a name to search in the model.
    CompilerObj comobj = new CompilerObj(name.toString());
    comobj.addObj(Token.newToken(85, name.toString()));
    return comobj;
  }

  /**
   * Only the five kinds listed give a result. Any other kind returns null. For kind 37 the token
   * image has no parentheses, while the text does.
   */
  public Object nodeTypeTest(int ntype) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();
    switch (ntype) {
    case 34: {
      sb.append("node()");
      comobj.addObj(Token.newToken(ntype, "node()"));
      break;
    }
    case 35: {
        sb.append("text()");
        comobj.addObj(Token.newToken(ntype, "text()"));
        break;
    }
    case 37: {
        sb.append("processing-instruction()");
        comobj.addObj(Token.newToken(ntype, "processing-instruction"));
        break;
    }
    case 38: {
        sb.append("current-group()");
        comobj.addObj(Token.newToken(ntype, "current-group()"));
        break;
    }
    case 39: {
        sb.append("current()");
        comobj.addObj(Token.newToken(ntype, "current()"));
        break;
    }
    default:
      return null;
    }
    comobj.setText(sb.toString());
    return comobj;
  }

  public Object number(String strVal) {
    CompilerObj comobj = new CompilerObj(strVal);
    comobj.addObj(Token.newToken(21, strVal));
    return comobj;
  }

  /**
   * Same layout as and, with a kind-30 token and " or " between operands.
   */
  public Object or(Object[] params) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();
    comobj.addObj(Token.newToken(30, "or"));
    comobj.addObj(params);

    if (params != null) {
        int len = params.length - 1;
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if ( i < len ) {
                sb.append(" or ");
            }

        }
    }

    comobj.setText(sb.toString());
    return comobj;
  }

  public Object processingInstructionTest(String instruction) {
    // The argument appears only in the text. The token image is always the bare
    // "processing-instruction".
    CompilerObj comobj = new CompilerObj("processing-instruction(" + (instruction != null ? instruction : "") + ")");
    comobj.addObj(Token.newToken(37, "processing-instruction"));
    return comobj;
  }

  public Object qname(String name1, String name2) {
    CompilerObj comobj = new CompilerObj(null);
    String s = null;
    // With both parts the name becomes "prefix:local". Otherwise only name2 is used, and it must
    // then be non-null.
    if (name1 != null && name2 != null) {
        s = name1+":"+name2;
        comobj.addObj(Token.newToken(85, s.toString()));
    } else {
        s = name2;
        comobj.addObj(Token.newToken(85, name2.toString()));
    }

    comobj.setText(s);
    return comobj;
  }

  public Object step(int axis, Object node, Object[] predicates) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();

    if ( axis >= 0 ) {
        String axisName = XPathParser.getTokenImage(axis);
        // attribute axis is written in its short form
        if (axis == 46) {
            axisName = "@";
        }
        comobj.addObj(Token.newToken(axis, axisName));
        sb.append(axisName);
    }

    if (node != null) {
        sb.append(node.toString());
        comobj.addObj(node);
    }

    if (predicates != null && predicates.length > 0) {
        for (int i = 0; i < predicates.length; i++) {
            sb.append("[");
            comobj.addObj(predicates[i]);
            sb.append(predicates[i].toString());
            sb.append("]");
        }
    }
    comobj.setText(sb.toString());
    return comobj;
  }

  /**
   * The kind-9 token goes first, then the params array as one component. The text joins operands
   * with " + ".
   */
  public Object sum(Object[] params) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();
    comobj.addObj(Token.newToken(9, "+"));
    comobj.addObj(params);

    if (params != null) {
        int len = params.length - 1;
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if ( i < len ) {
                sb.append(" + ");
            }
        }
    }
    comobj.setText(sb.toString());
    return comobj;
  }

  /**
   * Kind-8 token, then the params array, with operands joined by " | ".
   */
  public Object union(Object[] params) {
    CompilerObj comobj = new CompilerObj(null);
    StringBuilder sb = new StringBuilder();
    comobj.addObj(Token.newToken(8, "|"));
    comobj.addObj(params);

    if (params != null) {
        int len = params.length - 1;
        for (int i = 0; i < params.length; i++) {
            sb.append(params[i]);
            if ( i < len ) {
                sb.append(" | ");
            }
        }
    }
    comobj.setText(sb.toString());
    return comobj;
  }

  public Object variableReference(Object ex) {
    // Text is "$" followed by the name, for example "$x".
    CompilerObj comobj = new CompilerObj("$"+ex.toString());
    comobj.addObj(Token.newToken(17, "$"));
    comobj.addObj(ex);
    return comobj;
  }

  /**
   * Walks the steps from one source item, moving itd through the model. It returns a rewritten
   * path, or null when the steps' own text should be kept, and appends the final item to arr when
   * one was reached.
   */
  private String doSteps(Object[] steps, XDOVector arr, ItemData source) {

    ItemData itd = null;

    int prevKind = -1;
    Token token = null;
    int kind = -1;
    // Cleared whenever a step cannot be tied to exactly one item, for example node(), current(),
    // an ambiguous name or a failed search.
    boolean canShorten = true;
    AxisInfo axis = null;

    StringBuffer axisXPath = null;
    String relativePath = null;
    // Stays true only while every step so far has kind 6 or 7.
    boolean absolute = true;
    boolean startAbsolute = false;
    boolean hasPredicate = false;


    for (int i = 0; i < steps.length; i++) {
      CompilerObj co = (CompilerObj)steps[i];
      token = co.getFirstToken();
      kind = token.kind;
      // Set when any step's text ends with a predicate.
      hasPredicate |= co.toString().endsWith("]");

      if (i == 0 && (kind == 6 ||
             kind == 7)) {
        //don't shorten steps
        startAbsolute = true;
    }

      // Once an axis has been resolved, the text of each later step is appended to its path.
      if (axisXPath != null) {
          axisXPath.append(co.toString());
      }

      // Sets the start item: the root for a kind 6 or 7 step, otherwise the source or, without
      // one, the context's current item. Because this runs whenever itd is null, a step after a
      // failed name search starts again from here.
      if (itd == null) {
        switch (kind) {
        case 6:
        case 7:
            itd = mModel.getRootItem();
            break;
        default:
            if (source != null) {
                itd = source;
            } else {
                itd = mContext.getCurrentItem();
            }

        } // switch first token
      }
     // With no start item the walk stops with null and arr unchanged.
     if (itd == null) { return null; }

      // normal handling
      switch (kind) {
      case 6:
      case 7:
      case 28:
        prevKind = kind;
        break;
      // Moves to the parent item, and to the root if there is none.
      case 29:
          if (itd != null) {
              itd = itd.getParent();
          }
        if (itd == null) {
          itd = mModel.getRootItem();
        }
        prevKind = kind;
        break;
      // node() keeps the current item but turns off both the absolute start and shortening.
      case 34:
          startAbsolute = false;
        canShorten = false;
        break;
      // Without an enclosing group the error is recorded and itd becomes null, so the next step
      // picks a new start item.
      case 38: {
        ItemData currentGroup = mContext.getForEachGroupItem();
        if (currentGroup == null) {
            String msg = "ERROR: missing for-each-group for current-group()";
            mError.addElement(msg);
        }
        itd = currentGroup;
        canShorten = false;
        break;
      }
      case 39: {
        ItemData current = mContext.getForEachItem();
        if (current == null) {
            String msg = "ERROR: missing for-each for current()";
            mError.addElement(msg);
        }
        itd = current;
        canShorten = false;
        break;
      }
      // These axis kinds need a kind-85 name test as the step's second component. That name and
      // the current item start an AxisInfo. A second axis before completion, or a missing name, is
      // an error.
      case 45:
      case 51:
        // check next nodetest is ok
        XDOVector components = co.getComponents();
        CompilerObj node = null;
        Token nodeToken = null;

        if (components.size() >= 2) {
            node = (CompilerObj)components.elementAt(1);
        }

        if (node != null) {
            nodeToken = node.getFirstToken();
        }
        if (axis == null && (nodeToken != null) && (nodeToken.kind == 85)) {
            axis = new AxisInfo(mModel.getRootItem(), itd, token.kind, nodeToken.image, prevKind);
        } else {
           String msg = "ERROR: missing test node for '"+(nodeToken != null ? nodeToken.image : co.toString())+"'.";
           mError.addElement(msg);
           canShorten = false;
        }
        break;
      // While an axis is pending, the name finishes it. Otherwise the name is searched in the
      // model, with prevKind == 7 passed as the search flag.
      case 85:
        if (axis != null) {
            axis.setTestNode2(token.image);
        } else {
            XDOVector elms = new XDOVector();

            // After a leading run of kind 6 or 7 steps, the name is searched from the root.
            // Otherwise (the first step included), it is searched from the current item.
            if (absolute && i > 0) {
                mModel.getRootItem().search(token.image,
                        prevKind == 7,
                        elms);
            } else {
                itd.search(token.image,
                       (prevKind == 7), 
                       elms);
            }
            // The first match is used. More than one match keeps the item but stops shortening,
            // because the path is not unique.
            if (elms.size() > 0) {
              itd = (ItemData)elms.elementAt(0);
              if (elms.size() > 1) {
                canShorten = false;
              }
            } else {
                canShorten = false;
                itd = null;
                // missingItem Map
                mMissingItem.put(token.image, token.image);
            }
        }
        break;
      default:
        String errStr = "Unable to handle token='"+XPathParser.getTokenImage(kind)+"'.";
        mError.addElement(errStr);
        Logger.log(this, errStr, 5);
      }

      // check if axis needs to be resolved
      if (axis != null && axis.isComplete()) {
        String[] axisXPaths = axis.process();
        if (axisXPaths != null && axisXPaths.length > 0) {
            if (axisXPath == null) {
                axisXPath = new StringBuffer(128);
            }
            axisXPath.append(axisXPaths[0]); // only use the first one
        }
        itd = axis.getItem();
        axis = null;
      }

      if ((kind != 6) && (kind != 7)) {
          absolute = false;
      }

    } // foreach steps

    // Order of choice: axis path, then full XPath for absolute starts, then a path relative to
    // source. A path built from the item has no predicates, so steps with any keep their text.
    if (hasPredicate) {
        relativePath = null;
    } else if (axisXPath != null) {
        relativePath = axisXPath.toString();
    } else if (startAbsolute && itd != null) {
        relativePath = itd.getXPath();
    } else if (canShorten && itd != null) {
        relativePath = itd.getRelativePath(source, false, null);
        // With no relative path, an item used only once falls back to its full XPath.
        if (relativePath == null && itd.getUsageCount() == 1) {
            relativePath = itd.getXPath();

        } else if (".".equals(relativePath)) {
            relativePath = null;
        }
    }

    if (itd != null) {
        arr.addElement(itd);
    }

    return relativePath;
  } // doSteps()


  /**
   * Runs doSteps once for each current context item. It collects every final item into mLatest and
   * returns the first non-null path. For example, with two items where the first gives null and
   * the second "../b", the result is "../b". getCurrentItems must not return null.
   */
  private String processStepsOnContext(Object[] steps) {

    ItemData[] sources = mContext.getCurrentItems();

    XDOVector arr = new XDOVector();

    XDOVector arrPaths = new XDOVector();

    String xpath = null;

    for (int i = 0; i < sources.length; i++) {
      ItemData itd = sources[i];
      xpath = doSteps(steps, arr, itd);

      if(xpath != null) {
          arrPaths.addElement(xpath);
      }

    }

    mLatest = (ItemData[])arr.toArray(new ItemData[arr.size()]);

    if (arrPaths.size() > 0) {
        return (String)arrPaths.elementAt(0);
    } else {
        return null;
    }

  } // processStepsOnContext()

    /**
     * Enters a predicate by making the context a new XSLContext over mLatest, built with the
     * argument 1. The old context is returned and must be handed to outofPredicate to restore it.
     * Without mLatest the context stays as it was, and the warning recorded here still makes parse
     * return null.
     */
    public Object intoPredicate() {
        XSLContext oldContext = mContext;
        if (mLatest != null) {
            mContext = new XSLContext(oldContext, mLatest, 1);
        } else {
            String msg = "WARNING: Going into predicate without XPath";
            mError.addElement(msg);
        }
        return oldContext;
    }

    public void outofPredicate(Object status) {
        mContext = (XSLContext)status;
    }

    /**
     * Returns each distinct unresolved name recorded by any parse on this instance, in the map's
     * key enumeration order.
     */
    public String[] getMissingItems() {
        String[] result = null;
        XDOVector arr = new XDOVector(this.mMissingItem.size());

        Enumeration e = this.mMissingItem.keys();
        for (; e.hasMoreElements(); ) {
           arr.addElement(e.nextElement());
        }

        result = (String[])arr.toArray(new String[arr.size()]);
        return result;
    }
}
