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
   * Adds a column element per row-label level (its width from the model) and one per data and
   * total column (a column group of the deepest level or the totals, times the measures).
   */
  public void prepareColumnWidths(Element table)
  {
    if (mKind != HTML)
    {
      table.setAttribute("table-layout", "fixed");
      table.setAttribute("width", "100%");
    }
    for (int i = 0; i < mModeler.getRowLevelCount(); i++)
    {
      Element col = createElement(mColumnElement);
      XDOFieldInfo f = mModeler.mRowFieldInfoMap.get(i);
      String w = f == null ? null : f.getFieldWidthString();
      if (w != null && w.length() > 0)
        col.setAttribute(mColumnWidthAttr, convertLength(w));
      table.appendChild(col);
    }
    int mcnt = Math.max(mModeler.getNumberOfMeasures(), 1);
    Element fe = createXslElement("for-each", "select", (mNumColLevels == 0 ? "" :
                                  "$C0/d0//d" + mNumColLevels + " | ") + "$C0/d0");
    for (int j = 0; j < mcnt; j++)
    {
      Element col = createElement(mColumnElement);
      if (mKind != HTML)
        col.setAttribute(mColumnWidthAttr, "proportional-column-width(1)");
      fe.appendChild(col);
    }
    table.appendChild(fe);
  }

  private Element td(String cls, String valueSel, String decorSel, String span, String rowspan)
  {
    Element td = createElement(TD);
    if (mKind == HTML)
      td.setAttribute("class", cls);
    if (span != null)
      td.setAttribute(mKind == HTML ? "colspan" : "number-columns-spanned", span);
    if (rowspan != null)
      td.setAttribute(mKind == HTML ? "rowspan" : "number-rows-spanned", rowspan);
    if (decorSel != null)
    {
      Element sp = createCallTemplate("set-properties");
      sp.appendChild(createWithParam("rset", decorSel));
      td.appendChild(sp);
      if (cls.startsWith("MC") && valueSel != null)
      {
        // the styles of the conditions a data value meets
        Element cf = createCallTemplate("conditionalFormatting");
        cf.appendChild(createWithParam("value", valueSel));
        cf.appendChild(createWithParam("conditions", decorSel + "/conditionalFormatting"));
        cf.appendChild(createWithParam("rowIndex", "position()"));
        td.appendChild(cf);
      }
    }
    Element div = createElement(mDIV);
    if (valueSel != null && mKind != HTML && decorSel != null && decorSel.startsWith("$Measure"))
    {
      // a measure's value formatted by its mask (the HTML table's are formatted after the XSLT)
      Element ct = createCallTemplate("applyValueFormatting");
      ct.appendChild(createWithParam("value", valueSel));
      ct.appendChild(createWithParam("decorator", decorSel + "/.."));
      div.appendChild(ct);
    }
    else if (valueSel != null)
      div.appendChild(createXslElement("value-of", "select", valueSel));
    td.appendChild(div);
    return td;
  }

  /**
   * Fills the header with the column labels (a row per column level, and one of measure labels
   * when there are several measures) and the body with a row per row group of the deepest level:
   * its labels, a cell per column group and measure (the measure's function, count, max, min or
   * else sum, of the non-empty values of the group's rows whose column keys, c, are the column
   * group's labels in the order of the levels), and its total; then the total row.
   */
  public void populateTable(Element header, Element body)
  {
    int rlev = mModeler.getRowLevelCount();
    int clev = mNumColLevels;
    int mcnt = Math.max(mModeler.getNumberOfMeasures(), 1);
    String cols = clev == 0 ? "$C0/d0" : "$C0/d0//d" + clev;
    String span = String.valueOf(Math.max(rlev, 1));
    String mspan = String.valueOf(mcnt);
    for (int c = 1; c <= Math.max(clev, 1); c++)
    {
      Element tr = createElement(TR);
      header.appendChild(tr);
      if (c == 1)
        tr.appendChild(td("", null, null, span,
                          clev + (mcnt > 1 ? 1 : 0) > 1 ? String.valueOf(clev + (mcnt > 1 ? 1 : 0)) : null));
      if (clev > 0)
      {
        Element fe = createXslElement("for-each", "select", "$C0/d0//d" + c);
        Element cell = td("C" + c, "v", "$decoration/col-section/decorator[" + c + "]/tile",
                          null, null);
        cell.insertBefore(createSpanAttribute("max((1, count(descendant-or-self::d" + clev + "))) * " + mcnt),
                          cell.getFirstChild());
        fe.appendChild(cell);
        tr.appendChild(fe);
      }
      if (c == 1)
        tr.appendChild(td("C1", "$C0/d0/@label", "$decoration/col-section/decorator[1]/tile",
                          mspan, clev > 1 ? String.valueOf(clev) : null));
    }
    if (mcnt > 1 || clev == 0)
    {
      Element tr = createElement(TR);
      header.appendChild(tr);
      if (clev == 0)
        tr.appendChild(td("", null, null, span, null));
      Element fe = createXslElement("for-each", "select", clev == 0 ? "$C0/d0" : cols + " | $C0/d0");
      for (int j = 1; j <= mcnt; j++)
        fe.appendChild(td("ML" + j, "$Measure/label-decorator[" + j + "]/tile/label", null, null, null));
      tr.appendChild(fe);
    }

    Element rows = createXslElement("for-each", "select", rlev == 0 ? "$R0/d0" : "$R0/d0//d" + rlev);
    Element tr = createElement(TR);
    rows.appendChild(tr);
    rows.insertBefore(createVariable("row", "."), tr);
    for (int k = 1; k <= rlev; k++)
      tr.appendChild(td("R" + k, "ancestor-or-self::d" + k + "[1]/v",
                        "$decoration/row-section/decorator[" + k + "]/tile", null, null));
    if (clev > 0)
    {
      Element fe = createXslElement("for-each", "select", cols);
      fe.appendChild(createVariable("key", "string-join(ancestor-or-self::*[v]/string(v), '|')"));
      fe.appendChild(createVariable("rows", "$row//tr[string-join(c, '|') = $key]"));
      for (int j = 1; j <= mcnt; j++)
      {
        String m = "$rows/m[" + j + "][. != '']";
        String f = "$Measure/decorator[" + j + "]/func";
        fe.appendChild(td("MC" + j, "if ($rows) then (if (" + f
                          + " = 'count') then count(" + m + ") else if (" + f + " = 'max') then max("
                          + m + ") else if (" + f + " = 'min') then min(" + m + ") else sum(" + m
                          + ")) else ''", "$Measure/decorator[" + j + "]/tile", null, null));
      }
      tr.appendChild(fe);
    }
    for (int j = 1; j <= mcnt; j++)
      tr.appendChild(td("MSTC" + j, "m[" + j + "]", "$Measure/decorator[" + j + "]/subtotal",
                        null, null));
    if (rlev > 0)
      body.appendChild(rows);

    Element total = createElement(TR);
    total.appendChild(td("R1", "$R0/d0/@label", "$decoration/row-section/decorator[1]/grandtotal",
                         span, null));
    if (clev > 0)
    {
      Element fe = createXslElement("for-each", "select", cols);
      for (int j = 1; j <= mcnt; j++)
        fe.appendChild(td("MSTC" + j, "m[" + j + "]", "$Measure/decorator[" + j + "]/subtotal",
                          null, null));
      total.appendChild(fe);
    }
    for (int j = 1; j <= mcnt; j++)
      total.appendChild(td("MGTC" + j, "$C0/d0/global/m[" + j + "]",
                           "$Measure/decorator[" + j + "]/grandtotal", null, null));
    body.appendChild(total);
  }

  /**
   * Template makeColumnSection_{rowType}_{levels}(row): a cell per column group of the deepest
   * level for the row node (rowType 0 data, 1 subtotal, 2 grand total).
   */
  public Node makeColumnSectionTemplate(int rowType, Object levels)
  {
    Element t = createXslElement("template", "name", "makeColumnSection_" + rowType + "_" + levels);
    t.appendChild(createXslElement("param", "name", "row"));
    t.appendChild(createXslElement("param", "name", "measures"));
    Element ct = createCallTemplate(rowType == 0 ? "makeMeasureTemplate" : "makeTotalMeasureTemplate");
    ct.appendChild(createWithParam("row", "$row"));
    ct.appendChild(createWithParam("measures", "$measures"));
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
    t.appendChild(createSpanAttribute("$span"));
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
      td.appendChild(createSpanAttribute("$span"));
    appendDecoratedValue(td, createElement(mDIV));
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
    Element div = createElement(mDIV);
    Element cf = createCallTemplate("conditionalFormatting");
    cf.appendChild(createWithParam("value", "$value"));
    cf.appendChild(createWithParam("conditions", "$decorator/tile/conditionalFormatting | $decorator/../conditionalFormatting"));
    cf.appendChild(createWithParam("rowIndex", "$rowIndex"));
    div.appendChild(cf);
    appendDecoratedValue(td, div);
    t.appendChild(td);
    return t;
  }

  /**
   * The xsl:attribute that spans a cell over the columns that select gives.
   */
  private Element createSpanAttribute(String select)
  {
    Element attr = createXslElement("attribute", "name",
                                    mKind == HTML ? "colspan" : "number-columns-spanned");
    attr.appendChild(createXslElement("value-of", "select", select));
    return attr;
  }

  /**
   * Ends the cell td of a template: the properties of $decorator/tile, then div (with what the
   * caller put in it) holding $value formatted by $decorator.
   */
  private void appendDecoratedValue(Element td, Element div)
  {
    Element sp = createCallTemplate("set-properties");
    sp.appendChild(createWithParam("rset", "$decorator/tile"));
    td.appendChild(sp);
    Element ct = createCallTemplate("applyValueFormatting");
    ct.appendChild(createWithParam("value", "$value"));
    ct.appendChild(createWithParam("decorator", "$decorator"));
    div.appendChild(ct);
    td.appendChild(div);
  }

  /**
   * Template makeMeasureLabelTemplate: a label cell per measure.
   */
  public Node createMeasureLabelTemplate()
  {
    Element t = createXslElement("template", "name", "makeMeasureLabelTemplate");
    t.appendChild(createXslElement("param", "name", "measures"));
    Element fe = createXslElement("for-each", "select", "$measures/decorator");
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
    t.appendChild(createXslElement("param", "name", "measures"));
    Element fe = createXslElement("for-each", "select",
                                  total ? "($row/str)[1]/m" : "($row//tr)[1]/m | ($row/self::tr)/m");
    fe.appendChild(createVariable("ind", "position()"));
    Element ct = createCallTemplate("makeDataCell");
    ct.appendChild(createWithParam("value", "."));
    ct.appendChild(createWithParam("decorator",
      "$measures/decorator[(($ind - 1) mod count($measures/decorator)) + 1]"));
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
