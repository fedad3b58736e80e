package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.model.cube.XslTemplateFactory;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Formulas of a template. A formula is
 * <pre>
 *   &lt;formula [runningTotal="true"]&gt;
 *     &lt;func&gt;name&lt;/func&gt;  operands: &lt;parameter&gt;/data/path&lt;/parameter&gt;,
 *     &lt;parameter&gt;&lt;formula&gt;...&lt;/formula&gt;&lt;/parameter&gt; or &lt;literal type="number"&gt;2&lt;/literal&gt;
 *   &lt;/formula&gt;
 * </pre>
 * or a formula holding only a literal. The functions are the aggregates sum, count, average,
 * max, min, the arithmetic add, subtract, multiply, divide and position. A formula becomes
 * an &lt;expr&gt; element holding an xsl:value-of of its XPath; the evalExpr template gives its
 * value.
 */
public class XDOFormulaHelper
{
  /** the element a formula is evaluated into */
  public static String EXPR = "expr";
  /** parameter attribute: the aggregate runs over the context field */
  public static String BIND_TO_CONTEXT_FIELD = "bindToContextField";
  /** key of the current column in the column index maps */
  public static String BoundColumnIndex = "_BoundColumnIndex";

  /**
   * The functions of a formula.
   */
  public enum OP
  {
    SUM, COUNT, AVERAGE, MAX, MIN, ADD, SUBTRACT, MULTIPLY, DIVIDE, POSITION;

    boolean isAggregate()
    {
      return ordinal() <= MIN.ordinal();
    }
  }

  private XDOFormulaHelper()
  {
  }

  private static XMLElement child(XMLElement e, String name)
  {
    if (e == null)
      return null;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
        return (XMLElement)n;
    }
    return null;
  }

  private static OP op(String name)
  {
    if (name == null)
      return null;
    try
    {
      return OP.valueOf(name.trim().toUpperCase());
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  /**
   * @return true when the formula has neither function nor literal
   */
  public static boolean isEmptyFormula(XMLElement formula)
  {
    return formula == null || (child(formula, "func") == null && child(formula, "literal") == null);
  }

  /**
   * @return the element holding the function and its parameters (the formula itself), null when
   *         the formula has no function
   */
  public static XMLElement getFormulaFunctor(XMLElement formula)
  {
    return child(formula, "func") == null ? null : formula;
  }

  /**
   * @return the function of the formula, null when none or unknown
   */
  public static OP getFormulaOperatror(XMLElement formula)
  {
    XMLElement f = child(formula, "func");
    return f == null ? null : op(f.getText());
  }

  /**
   * @return the literal of a formula that is only a literal, else null
   */
  public static XMLElement getFormulaLiteral(XMLElement formula)
  {
    if (formula == null || child(formula, "func") != null)
      return null;
    return child(formula, "literal");
  }

  public static boolean isPositionalFunction(XMLElement formula)
  {
    return getFormulaOperatror(formula) == OP.POSITION;
  }

  /**
   * @return true when the formula computes a value per row (arithmetic), not an aggregate
   */
  public static boolean isRealValuedFunction(XMLElement formula)
  {
    OP op = getFormulaOperatror(formula);
    return op != null && !op.isAggregate() && op != OP.POSITION;
  }

  public static boolean isRealValuedFunction(XDOElement formula)
  {
    return isRealValuedFunction((XMLElement)formula);
  }

  /**
   * @return the aggregates over one field in the formula and its nested formulas
   */
  public static List<XMLElement> getSimpleFunctors(XMLElement formula)
  {
    List<XMLElement> l = new ArrayList<XMLElement>();
    collectFunctors(formula, l);
    return l;
  }

  private static void collectFunctors(XMLElement formula, List<XMLElement> l)
  {
    OP op = getFormulaOperatror(formula);
    if (op != null && op.isAggregate() && fieldOf(formula) != null)
      l.add(formula);
    for (Node n = formula.getFirstChild(); n != null; n = n.getNextSibling())
    {
      XMLElement nested = "parameter".equals(n.getNodeName()) ?
        child((XMLElement)n, "formula") : null;
      if (nested != null)
        collectFunctors(nested, l);
    }
  }

  private static String fieldOf(XMLElement functor)
  {
    XMLElement p = child(functor, "parameter");
    if (p == null || child(p, "formula") != null)
      return null;
    String t = p.getText().trim();
    return t.startsWith("/") ? t : null;
  }

  /**
   * @return the key of an aggregate over a field: function(path)
   */
  public static String getFunctorKey(XMLElement functor)
  {
    return child(functor, "func").getText().trim().toLowerCase() + "(" + fieldOf(functor) + ")";
  }

  /**
   * @return the function of a functor key
   */
  public static String getFunctionName(String key)
  {
    return key.substring(0, key.indexOf('('));
  }

  /**
   * @return the field path of a functor key
   */
  public static String getFieldPath(String key)
  {
    return key.substring(key.indexOf('(') + 1, key.lastIndexOf(')'));
  }

  /**
   * @param ctxPath the data path the formula's field paths are bound to
   * @param relCtx what replaces ctxPath in them (".", current-group(), $ctxSet...)
   * @param indexMap unused by the translation (the operands are computed in place)
   * @return &lt;expr&gt; holding an xsl:value-of of the formula's XPath, null for an empty
   *         formula
   */
  public static Element evaluateFormulaExpression(XMLDocument doc, XMLElement formula,
                                                  String ctxPath, String relCtx,
                                                  Object indexMap)
  {
    if (isEmptyFormula(formula))
      return null;
    addEvalExpressionTemplate(doc);
    Element expr = doc.createElement(EXPR);
    Element v = doc.createElementNS(XslTemplateFactory.XSL_NS, "xsl:value-of");
    v.setAttribute("select", toXPath(formula, ctxPath, relCtx));
    expr.appendChild(v);
    return expr;
  }

  /**
   * @return the XPath of a field's formula, its paths bound to the context of the field's
   *         select (the parent of path)
   */
  static String fieldXPath(XMLElement formula, String fieldPath, String path)
  {
    String ctx = fieldPath != null && fieldPath.lastIndexOf('/') > 0 ?
      fieldPath.substring(0, fieldPath.lastIndexOf('/')) : null;
    String rel = path != null && path.lastIndexOf('/') > 0 ?
      path.substring(0, path.lastIndexOf('/')) : ".";
    return toXPath(formula, ctx, rel);
  }

  static String toXPath(XMLElement formula, String ctxPath, String relCtx)
  {
    XMLElement lit = getFormulaLiteral(formula);
    if (lit != null)
      return literal(lit);
    OP op = getFormulaOperatror(formula);
    List<String> args = new ArrayList<String>();
    for (Node n = formula.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if ("parameter".equals(n.getNodeName()))
      {
        XMLElement nested = child((XMLElement)n, "formula");
        if (nested != null)
          args.add(toXPath(nested, ctxPath, relCtx));
        else
          args.add(operand(((XMLElement)n).getText().trim(), ctxPath, relCtx));
      }
      else if ("literal".equals(n.getNodeName()))
        args.add(literal((XMLElement)n));
    }
    if (op == null)
      return args.isEmpty() ? "''" : args.get(0);
    switch (op)
    {
    case POSITION:
      return "position()";
    case AVERAGE:
      return "avg(" + String.join(" | ", args) + ")";
    case SUM: case COUNT: case MAX: case MIN:
      return op.name().toLowerCase() + "(" + String.join(" | ", args) + ")";
    case ADD:
      return "(" + String.join(" + ", args) + ")";
    case SUBTRACT:
      return "(" + String.join(" - ", args) + ")";
    case MULTIPLY:
      return "(" + String.join(" * ", args) + ")";
    default:
      return "(" + String.join(" div ", args) + ")";
    }
  }

  private static String operand(String text, String ctxPath, String relCtx)
  {
    if (text.startsWith("/"))
    {
      if (ctxPath == null || relCtx == null)
        return text;
      String p = XDOUtil.deriveContextBoundPath(text, ctxPath, relCtx);
      return p.startsWith("./") ? p.substring(2) : p;
    }
    try
    {
      Double.parseDouble(text);
      return "number(" + text + ")";
    }
    catch (NumberFormatException e)
    {
      return "'" + text.replace("'", "''") + "'";
    }
  }

  private static String literal(XMLElement lit)
  {
    String t = lit.getText();
    if ("number".equals(lit.getAttribute("type")))
      return "number(" + t + ")";
    return "'" + t.replace("'", "''") + "'";
  }

  /**
   * Adds the template evalExpr to the stylesheet doc is (when it is one and has none yet): the
   * expressions are read through it.
   */
  private static void addEvalExpressionTemplate(XMLDocument doc)
  {
    Element sheet = doc.getDocumentElement();
    if (sheet == null || !XslTemplateFactory.XSL_NS.equals(sheet.getNamespaceURI())
        || !"stylesheet".equals(sheet.getLocalName()))
      return;
    for (Node n = sheet.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && "evalExpr".equals(((Element)n).getAttribute("name"))
          && "template".equals(n.getLocalName()))
        return;
    }
    sheet.appendChild(createEvalExpressionTemplate(new XslTemplateFactory(doc)));
  }

  /**
   * The template evalExpr(exprNode): the value of an &lt;expr&gt; made by
   * evaluateFormulaExpression.
   */
  public static Element createEvalExpressionTemplate(Object factory)
  {
    XslTemplateFactory fac = (XslTemplateFactory)factory;
    Element t = fac.createElement("template");
    t.setAttribute("name", "evalExpr");
    Element p = fac.createElement("param");
    p.setAttribute("name", "exprNode");
    t.appendChild(p);
    Element v = fac.createElement("value-of");
    v.setAttribute("select", "string($exprNode)");
    t.appendChild(v);
    return t;
  }
}
