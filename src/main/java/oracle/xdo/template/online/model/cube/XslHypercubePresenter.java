package oracle.xdo.template.online.model.cube;

import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the presenters of a table or crosstab model: it makes, in the modeler's XSL document,
 * the named templates that write the model's cells (their decoration, formatting, conditional
 * formatting and properties) and the XSL elements the presenters are built of.
 * <p>
 * The decoration the templates read is the modeler's: a decorator holds a tile of
 * &lt;property key= value=/&gt;, optionally url/main-link, text-decoration, formatter
 * (number mask) or date-formatter, and conditionalFormatting of disjunctions
 * (op= EQ, NE, GT, GE, LT, LE, BETWEEN, MOD, TEXT_DECORATION with value and style children).
 */
public abstract class XslHypercubePresenter extends XDOXslPresenter
{
  protected XMLDocument mXslDoc;
  protected Element mXslRoot;
  protected XDOModelStateManager mModelMgr;
  protected XDOXslModeler mModeler;
  protected XslHypercubeModeler mCubeModeler;
  protected XslTemplateFactory mXslTemplateFactory;
  /** XSL_FO, HTML or XSL_MODEL */
  protected int mKind;

  public XslHypercubePresenter(XslHypercubeModeler modeler, int kind)
  {
    mModeler = modeler;
    mCubeModeler = modeler;
    mKind = kind;
    // An HTML presenter writes a stylesheet of its own; the others add to the modeler's document
    // (the report's stylesheet, or the model stylesheet being made).
    mXslDoc = kind == HTML ? new XMLDocument() : modeler.getDocument();
    mModelMgr = modeler.getModelManager();
    mXslTemplateFactory = new XslTemplateFactory(mXslDoc);
    Element root = mXslDoc.getDocumentElement();
    mXslRoot = root;
  }

  public XslTemplateFactory getFactory()
  {
    return mXslTemplateFactory;
  }

  /**
   * @return xsl:name with one attribute
   */
  public Element createXslElement(String name, String attr, String value)
  {
    Element e = mXslTemplateFactory.createElement(name);
    if (attr != null)
      e.setAttribute(attr, value);
    return e;
  }

  public void createGlobalParameters(Element stylesheet)
  {
    mXslTemplateFactory.createGlobalParameters(stylesheet);
  }

  /**
   * @return xsl:variable name= select=
   */
  public Element createVariable(String name, String select)
  {
    Element v = mXslTemplateFactory.createVariable(name);
    v.setAttribute("select", select);
    return v;
  }

  public Element createCallTemplate(String name)
  {
    return mXslTemplateFactory.createCallTemplate(name);
  }

  public Node createWithParam(String name, String select)
  {
    return mXslTemplateFactory.createWithParam(name, select);
  }

  public Element createChoose()
  {
    return mXslTemplateFactory.createElement("choose");
  }

  public Element createWhen(String test)
  {
    return createXslElement("when", "test", test);
  }

  public Element createOtherwise()
  {
    return mXslTemplateFactory.createElement("otherwise");
  }

  private Element template(String name, String... params)
  {
    Element t = createXslElement("template", "name", name);
    for (String p : params)
      t.appendChild(createXslElement("param", "name", p));
    return t;
  }

  /**
   * Declares $value: the node sel (the text of a model cell, which holds the value of its
   * formula when it has one).
   */
  public void appendFormulaValue(Element parent, String sel)
  {
    parent.appendChild(createVariable("value", sel));
  }

  /**
   * Template name(decorator, field): writes the field's value, inside a link when the decorator
   * has url/main-link.
   */
  public Node makeApplyDecorationTemplate(String name)
  {
    Element t = template(name, "decorator", "field");
    Element choose = createChoose();
    t.appendChild(choose);
    Element link = createWhen("string($decorator/url/main-link) != ''");
    choose.appendChild(link);
    Element a = createLinkElement();
    link.appendChild(a);
    a.appendChild(createXslElement("value-of", "select", "$field"));
    Element other = createOtherwise();
    other.appendChild(createXslElement("value-of", "select", "$field"));
    choose.appendChild(other);
    return t;
  }

  /**
   * @return the element a link is written as (fo:basic-link for XSL-FO, a for HTML), with its
   *         target set from $decorator/url/main-link
   */
  protected Element createLinkElement()
  {
    boolean html = mKind == HTML;
    Element a = mXslDoc.createElementNS(html ? null : "http://www.w3.org/1999/XSL/Format",
                                        html ? "a" : "fo:basic-link");
    a.setAttribute(html ? "href" : "external-destination", "{$decorator/url/main-link}");
    return a;
  }

  /**
   * Template set-properties(rset): the properties of the tile rset as attributes of the element
   * being written (for HTML as its style).
   */
  public Node makeSetPropertyTemplate(String param)
  {
    Element t = template("set-properties", param);
    if (mKind == HTML)
    {
      Element ifp = createXslElement("if", "test", "$" + param + "/property");
      Element attr = createXslElement("attribute", "name", "style");
      Element fe = createXslElement("for-each", "select", "$" + param + "/property");
      fe.appendChild(createXslElement("value-of", "select", "concat(@key, ':', @value, ';')"));
      attr.appendChild(fe);
      ifp.appendChild(attr);
      t.appendChild(ifp);
      return t;
    }
    Element fe = createXslElement("for-each", "select", "$" + param
      + "/property[@value != '' and @key = ('color', 'background-color', 'font-family', "
      + "'font-size', 'font-weight', 'font-style', 'text-align', 'text-decoration', "
      + "'border-top', 'border-bottom', 'border-left', 'border-right', 'padding')]");
    Element attr = createXslElement("attribute", "name", "{@key}");
    attr.appendChild(createXslElement("value-of", "select", "@value"));
    fe.appendChild(attr);
    t.appendChild(fe);
    return t;
  }

  /**
   * Template applyValueFormatting(value, decorator): the value formatted by the decorator's
   * formatter (xdoxslt:xdo_format_number) or date-formatter (xdoxslt:xdo_format_date), then
   * decorated.
   */
  public Node makeValueFormattingTemplate()
  {
    Element t = template("applyValueFormatting", "value", "decorator");
    Element v = createXslElement("variable", "name", "formatted");
    Element choose = createChoose();
    Element num = createWhen("string($decorator/formatter) != '' and string($value) != ''");
    num.appendChild(createXslElement("value-of", "select",
      "xdoxslt:xdo_format_number($_XDOXSLTCTX, string($value), string($decorator/formatter))"));
    Element date = createWhen("string($decorator/date-formatter) != '' and string($value) != ''");
    date.appendChild(createXslElement("value-of", "select",
      "xdoxslt:xdo_format_date($_XDOXSLTCTX, string($value), string($decorator/date-formatter))"));
    Element other = createOtherwise();
    other.appendChild(createXslElement("value-of", "select", "$value"));
    choose.appendChild(num);
    choose.appendChild(date);
    choose.appendChild(other);
    v.appendChild(choose);
    t.appendChild(v);
    Element ct = createCallTemplate("applyDecoration");
    ct.appendChild(createWithParam("decorator", "$decorator"));
    ct.appendChild(createWithParam("field", "$formatted"));
    t.appendChild(ct);
    return t;
  }

  /**
   * Template conditionalFormatting(value, conditions, rowIndex): the style of each disjunction
   * whose condition the value meets, written as attributes (XSL-FO) or a style (HTML).
   */
  public Node makeConditionalFormattingTemplate()
  {
    Element t = template("conditionalFormatting", "value", "conditions", "rowIndex");
    Element styles = createXslElement("variable", "name", "styles");
    Element fe = createXslElement("for-each", "select", "$conditions/disjunction");
    fe.appendChild(createVariable("v1", "string(value[1])"));
    fe.appendChild(createVariable("v2", "string(value[2])"));
    fe.appendChild(createVariable("num", "number($value) = number($value)"));
    Element choose = createChoose();
    String[][] ops = {
      { "EQ", "(if ($num) then number($value) = number($v1) else string($value) = $v1)" },
      { "NE", "(if ($num) then number($value) != number($v1) else string($value) != $v1)" },
      { "GT", "number($value) > number($v1)" }, { "GE", "number($value) >= number($v1)" },
      { "LT", "number($value) < number($v1)" }, { "LE", "number($value) <= number($v1)" },
      { "BETWEEN", "number($value) >= number($v1) and number($value) <= number($v2)" },
      { "MOD", "number($rowIndex) mod 2 = 0" }, { "TEXT_DECORATION", "true()" } };
    for (String[] op : ops)
    {
      Element w = createWhen("@op = '" + op[0] + "' and " + op[1]);
      w.appendChild(createXslElement("value-of", "select", "concat(string(style), ';')"));
      choose.appendChild(w);
    }
    fe.appendChild(choose);
    styles.appendChild(fe);
    t.appendChild(styles);
    if (mKind == HTML)
    {
      Element ifs = createXslElement("if", "test", "normalize-space($styles) != ''");
      Element attr = createXslElement("attribute", "name", "style");
      attr.appendChild(createXslElement("value-of", "select", "$styles"));
      ifs.appendChild(attr);
      t.appendChild(ifs);
      return t;
    }
    Element each = createXslElement("for-each", "select",
                                    "tokenize($styles, ';')[contains(., ':')]");
    Element attr = createXslElement("attribute", "name",
                                    "{normalize-space(substring-before(., ':'))}");
    attr.appendChild(createXslElement("value-of", "select",
                                      "normalize-space(substring-after(., ':'))"));
    each.appendChild(attr);
    t.appendChild(each);
    return t;
  }

  /**
   * Template cellFormatting(value, decorator): value formatted by the decorator's masks.
   */
  public Element makeCellFormattingTemplate()
  {
    Element t = template("cellFormatting", "value", "decorator");
    Element ct = createCallTemplate("applyValueFormatting");
    ct.appendChild(createWithParam("value", "$value"));
    ct.appendChild(createWithParam("decorator", "$decorator"));
    t.appendChild(ct);
    if (mModelMgr.registerTemplate("applyValueFormatting"))
      mXslRoot.appendChild(makeValueFormattingTemplate());
    return t;
  }

  /**
   * Template name(rowIndex, decorSet, srcRow): an m element per measure decorator of decorSet,
   * holding the formatted value of the row's matching cell; with conditions, their style as
   * a style attribute.
   */
  public Element makeDataRowTemplate(String name, boolean hasCondition)
  {
    Element t = template(name, "rowIndex", "decorSet", "srcRow");
    Element fe = createXslElement("for-each", "select", "$decorSet/decorator");
    fe.appendChild(createVariable("ind", "position()"));
    Element m = createXslElement("element", "name", "m");
    fe.appendChild(m);
    appendFormulaValue(m, "$srcRow/m[$ind]");
    if (hasCondition)
    {
      Element attr = createXslElement("attribute", "name", "style");
      Element fe2 = createXslElement("for-each", "select",
                                     "$decorSet/conditionalFormatting/disjunction");
      Element w = createXslElement("if", "test",
        "(@op = 'MOD' and number($rowIndex) mod 2 = 0) or (@op = 'GT' and number($value) > number(value[1]))"
        + " or (@op = 'LT' and number($value) < number(value[1]))"
        + " or (@op = 'GE' and number($value) >= number(value[1]))"
        + " or (@op = 'LE' and number($value) <= number(value[1]))"
        + " or (@op = 'BETWEEN' and number($value) >= number(value[1]) and number($value) <= number(value[2]))"
        + " or (@op = 'NE' and string($value) != string(value[1]))"
        + " or @op = 'TEXT_DECORATION'"
        + " or (@op = 'EQ' and string($value) = string(value[1]))");
      w.appendChild(createXslElement("value-of", "select", "concat(string(style), ';')"));
      fe2.appendChild(w);
      attr.appendChild(fe2);
      m.appendChild(attr);
    }
    Element ct = createCallTemplate("cellFormatting");
    ct.appendChild(createWithParam("value", "$value"));
    ct.appendChild(createWithParam("decorator", "."));
    m.appendChild(ct);
    t.appendChild(fe);
    return t;
  }
}
