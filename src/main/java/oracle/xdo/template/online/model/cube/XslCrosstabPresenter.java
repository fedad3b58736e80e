package oracle.xdo.template.online.model.cube;

import java.util.Map;

import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.util.XDOFieldInfo;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the crosstab presenters (XSL-FO and HTML): the templates that write a crosstab model as
 * a table. The subclass names the elements it writes (TD, TR, links, spans, columns).
 * <p>
 * The model read (see XslCrosstabModeler): $R0/d0 holds the row groups (d1, d2.. each with its
 * label in v) down to tr rows of m measure cells; $C0/d0 holds the column groups the same way;
 * str elements hold the subtotals of a group, the d0 level the grand totals.
 */
public abstract class XslCrosstabPresenter extends XslHypercubePresenter
{
  protected String TD = "td";
  protected String TR = "tr";
  protected String mHREF_TAG = "a";
  protected String mHREF_ATTR = "href";
  protected String mSPAN = "span";
  protected String mTEXT_STYLE = "style";
  protected String mTEXT_DECOR = "underline";
  protected String mDIV = "div";
  protected String mColumnElement = "col";
  protected String mColumnWidthAttr = "width";
  protected String mColumnSpanAttr = "span";
  protected int mNumColLevels;

  public XslCrosstabPresenter(XslHypercubeModeler modeler, int kind)
  {
    super(modeler, kind);
    mNumColLevels = modeler.getColLevelCount();
  }

  protected abstract String convertLength(String width);

  public XMLDocument getXslDocument()
  {
    return mXslDoc;
  }

  /**
   * @return an element of the output (TD, TR, fo:...) named qname
   */
  public Element createElement(String qname)
  {
    if (qname.startsWith("fo:"))
      return mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Format", qname);
    return mXslDoc.createElementNS(null, qname);
  }

  public Element createFoElement(String name)
  {
    return createElement("fo:" + name);
  }

  /**
   * @return xsl:template match= with the model as $crstbl
   */
  protected Element makeDriverTemplate(String matchName)
  {
    Element t = createXslElement("template", "match", matchName == null ? "/" : matchName);
    t.appendChild(createVariable("crstbl", "."));
    return t;
  }

  /**
   * Makes a whole stylesheet in the presenter's document: global parameters, the driver
   * template and the templates the table needs.
   */
  public void attachCrosstabTemplates(String matchName)
  {
    Element top = mXslDoc.getDocumentElement();
    if (top == null)
    {
      top = createXslElement("stylesheet", "version", "2.0");
      mXslDoc.appendChild(top);
      createGlobalParameters(top);
    }
    mXslRoot = top;
    top.appendChild(makeDriverTemplate(matchName));
    top.appendChild(makeApplyDecorationTemplate("applyDecoration"));
    top.appendChild(makeValueFormattingTemplate());
    top.appendChild(makeConditionalFormattingTemplate());
    top.appendChild(makeSetPropertyTemplate("rset"));
    top.appendChild(makeCellTemplate("makeCell", false));
    top.appendChild(makeCellTemplate("makeSpannedCell", true));
    top.appendChild(makeDataCellTemplate());
    top.appendChild(createMeasureLabelTemplate());
    top.appendChild(createMeasureTemplate(false));
    top.appendChild(createMeasureTemplate(true));
  }

  /**
   * Declares the position variables of the row (r0, r1..) or column (c0, c1..) levels: each
   * level's groups in document order.
   */
  public void generatePositionVariables(Element table, int levels, boolean isRow)
  {
    String cube = isRow ? "$" + TagDef.RCUBE[0] : "$" + TagDef.CCUBE[0];
    String path = cube + "/" + TagDef.D[0];
    for (int i = 1; i <= levels; i++)
    {
      path += "/" + TagDef.D[i];
      table.appendChild(createVariable((isRow ? "rlevel" : "clevel") + i, path));
    }
  }

  /**
   * Adds a column element per row-label level and per column of data, widths from the model.
   */
  public void prepareColumnWidths(Element table)
  {
    for (int i = 0; i < mModeler.getRowLevelCount(); i++)
    {
      Element col = createElement(mColumnElement);
      XDOFieldInfo f = mModeler.mRowFieldInfoMap.get(i);
      String w = f == null ? null : f.getFieldWidthString();
      if (w != null && w.length() > 0)
        col.setAttribute(mColumnWidthAttr, convertLength(w));
      table.appendChild(col);
    }
  }

  /**
   * Fills the header with the column labels (one row per column level and one of measure labels)
   * and the body with a row per row tuple.
   */
  public void populateTable(Element header, Element body)
  {
    int rlev = mModeler.getRowLevelCount();
    for (int c = 1; c <= Math.max(mNumColLevels, 1); c++)
    {
      Element tr = createElement(TR);
      header.appendChild(tr);
      Element corner = createElement(TD);
      if (rlev > 1)
        corner.setAttribute(mKind == HTML ? "colspan" : "number-columns-spanned", String.valueOf(rlev));
      corner.appendChild(createElement(mDIV));
      if (rlev > 0)
        tr.appendChild(corner);
      if (mNumColLevels == 0)
      {
        Element ct = createCallTemplate("makeMeasureLabelTemplate");
        tr.appendChild(ct);
        continue;
      }
      Element fe = createXslElement("for-each", "select", "$clevel" + c);
      Element ct = createCallTemplate("makeSpannedCell");
      ct.appendChild(createWithParam("value", "v"));
      ct.appendChild(createWithParam("span", "count(.//tr)"));
      ct.appendChild(createWithParam("decorator", "$decoration/col-section/decorator[" + c + "]"));
      fe.appendChild(ct);
      tr.appendChild(fe);
      Element tot = createCallTemplate("makeCell");
      tot.appendChild(createWithParam("value", c == 1 ? "$C0/d0/@label" : "''"));
      tot.appendChild(createWithParam("decorator", "$decoration/col-section/decorator[" + c + "]"));
      tr.appendChild(tot);
    }
    Element rows = createXslElement("for-each", "select",
                                    rlev == 0 ? "$R0/d0" : "$rlevel" + rlev);
    Element tr = createElement(TR);
    rows.appendChild(tr);
    if (rlev > 0)
    {
      Element labels = createXslElement("for-each", "select", "ancestor-or-self::*[v]");
      labels.appendChild(createVariable("lvl", "position()"));
      Element ct = createCallTemplate("makeCell");
      ct.appendChild(createWithParam("value", "v"));
      ct.appendChild(createWithParam("decorator", "$decoration/row-section/decorator[$lvl]"));
      labels.appendChild(ct);
      tr.appendChild(labels);
    }
    Element cells = createCallTemplate("makeMeasureTemplate");
    cells.appendChild(createWithParam("row", "."));
    tr.appendChild(cells);
    body.appendChild(rows);
    Element total = createElement(TR);
    if (rlev > 0)
    {
      Element lead = createCallTemplate("makeCell");
      lead.appendChild(createWithParam("value", "$R0/d0/@label"));
      lead.appendChild(createWithParam("decorator", "$decoration/row-section/decorator[1]"));
      total.appendChild(lead);
      for (int i = 1; i < rlev; i++)
        total.appendChild(createElement(TD));
      Element tc = createCallTemplate("makeTotalMeasureTemplate");
      tc.appendChild(createWithParam("row", "$R0/d0"));
      total.appendChild(tc);
      body.appendChild(total);
    }
  }

  /**
   * Template makeColumnSection_{rowType}_{levels}(row): a cell per column group of the deepest
   * level for the row node (rowType 0 data, 1 subtotal, 2 grand total).
   */
  public Node makeColumnSectionTemplate(int rowType, Object levels)
  {
    Element t = createXslElement("template", "name", "makeColumnSection_" + rowType + "_" + levels);
    t.appendChild(createXslElement("param", "name", "row"));
    Element ct = createCallTemplate(rowType == 0 ? "makeMeasureTemplate" : "makeTotalMeasureTemplate");
    ct.appendChild(createWithParam("row", "$row"));
    t.appendChild(ct);
    return t;
  }

  /**
   * Template makePositionOffset(pos, offset): pos + offset.
   */
  public Node makePositionOffsetTemplate(String name)
  {
    Element t = createXslElement("template", "name", name);
    t.appendChild(createXslElement("param", "name", "pos"));
    t.appendChild(createXslElement("param", "name", "offset"));
    t.appendChild(createXslElement("value-of", "select", "number($pos) + number($offset)"));
    return t;
  }

  /**
   * Template set-spanned-cell-properties(rset, span): the tile's properties and the span.
   */
  public Node makeSetSpannedCellPropertyTemplate(String param)
  {
    Element t = createXslElement("template", "name", "set-spanned-cell-properties");
    t.appendChild(createXslElement("param", "name", param));
    t.appendChild(createXslElement("param", "name", "span"));
    Element attr = createXslElement("attribute", "name",
                                    mKind == HTML ? "colspan" : "number-columns-spanned");
    attr.appendChild(createXslElement("value-of", "select", "$span"));
    t.appendChild(attr);
    Element ct = createCallTemplate("set-properties");
    ct.appendChild(createWithParam(param, "$" + param));
    t.appendChild(ct);
    return t;
  }

  /**
   * Template makeCell(value, decorator) or makeSpannedCell(value, span, decorator): a TD holding
   * the decorated value.
   */
  public Node makeCellTemplate(String name, boolean spanned)
  {
    Element t = createXslElement("template", "name", name);
    t.appendChild(createXslElement("param", "name", "value"));
    if (spanned)
      t.appendChild(createXslElement("param", "name", "span"));
    t.appendChild(createXslElement("param", "name", "decorator"));
    Element td = createElement(TD);
    if (spanned)
    {
      Element attr = createXslElement("attribute", "name",
                                      mKind == HTML ? "colspan" : "number-columns-spanned");
      attr.appendChild(createXslElement("value-of", "select", "$span"));
      td.appendChild(attr);
    }
    Element sp = createCallTemplate("set-properties");
    sp.appendChild(createWithParam("rset", "$decorator/tile"));
    td.appendChild(sp);
    Element div = createElement(mDIV);
    Element ct = createCallTemplate("applyValueFormatting");
    ct.appendChild(createWithParam("value", "$value"));
    ct.appendChild(createWithParam("decorator", "$decorator"));
    div.appendChild(ct);
    td.appendChild(div);
    t.appendChild(td);
    return t;
  }

  /**
   * Template makeDataCell(value, decorator, cls, rowIndex): a TD of class cls holding the
   * formatted measure value, styled by the measure's conditions.
   */
  public Node makeDataCellTemplate()
  {
    Element t = createXslElement("template", "name", "makeDataCell");
    for (String p : new String[] { "value", "decorator", "cls", "rowIndex" })
      t.appendChild(createXslElement("param", "name", p));
    Element td = createElement(TD);
    if (mKind == HTML)
    {
      Element attr = createXslElement("attribute", "name", "class");
      attr.appendChild(createXslElement("value-of", "select", "$cls"));
      td.appendChild(attr);
    }
    Element sp = createCallTemplate("set-properties");
    sp.appendChild(createWithParam("rset", "$decorator/tile"));
    td.appendChild(sp);
    Element div = createElement(mDIV);
    Element cf = createCallTemplate("conditionalFormatting");
    cf.appendChild(createWithParam("value", "$value"));
    cf.appendChild(createWithParam("conditions", "$decorator/tile/conditionalFormatting | $Measure/conditionalFormatting"));
    cf.appendChild(createWithParam("rowIndex", "$rowIndex"));
    div.appendChild(cf);
    Element ct = createCallTemplate("applyValueFormatting");
    ct.appendChild(createWithParam("value", "$value"));
    ct.appendChild(createWithParam("decorator", "$decorator"));
    div.appendChild(ct);
    td.appendChild(div);
    t.appendChild(td);
    return t;
  }

  /**
   * Template makeMeasureLabelTemplate: a label cell per measure.
   */
  public Node createMeasureLabelTemplate()
  {
    Element t = createXslElement("template", "name", "makeMeasureLabelTemplate");
    Element fe = createXslElement("for-each", "select", "$Measure/decorator");
    Element ct = createCallTemplate("makeCell");
    ct.appendChild(createWithParam("value", "string(@label)"));
    ct.appendChild(createWithParam("decorator", "."));
    fe.appendChild(ct);
    t.appendChild(fe);
    return t;
  }

  /**
   * Template makeMeasureTemplate(row) or makeTotalMeasureTemplate(row): a data cell per m of the
   * row's tr (data) or str (totals) cells, in document order.
   */
  public Node createMeasureTemplate(boolean total)
  {
    Element t = createXslElement("template", "name",
                                 total ? "makeTotalMeasureTemplate" : "makeMeasureTemplate");
    t.appendChild(createXslElement("param", "name", "row"));
    Element fe = createXslElement("for-each", "select",
                                  total ? "($row/str)[1]/m" : "($row//tr)[1]/m | ($row/self::tr)/m");
    fe.appendChild(createVariable("ind", "position()"));
    Element ct = createCallTemplate("makeDataCell");
    ct.appendChild(createWithParam("value", "."));
    ct.appendChild(createWithParam("decorator",
      "$Measure/decorator[(($ind - 1) mod count($Measure/decorator)) + 1]"));
    ct.appendChild(createWithParam("cls", total ? "'MGTC1'" : "'MC1'"));
    ct.appendChild(createWithParam("rowIndex", "position()"));
    fe.appendChild(ct);
    t.appendChild(fe);
    return t;
  }

  /**
   * Template cumulativeSum(values): the running sums of the values, one text per value.
   */
  public Node makeCumulativeSumTemplate()
  {
    Element t = createXslElement("template", "name", "cumulativeSum");
    t.appendChild(createXslElement("param", "name", "values"));
    Element fe = createXslElement("for-each", "select", "$values");
    fe.appendChild(createVariable("p", "position()"));
    fe.appendChild(createXslElement("value-of", "select", "sum($values[position() <= $p])"));
    t.appendChild(fe);
    return t;
  }
}
