package oracle.xdo.template.online.model.cube;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOFieldInfo;

import org.w3c.dom.Element;

/**
 * Presenter of a table model as an XSL-FO table. The model ($model-section, made by
 * XslTableModeler) holds the rows under tree-model/R0/d0: a d1..dn element per group with its
 * value in v, a tr per data row with an m cell per measure column, and an str per total row (the
 * grand total under d0, a group's under its d element) with an m cell per column from the group's
 * column on. The table gets a column per ColumnCell, a header row of their labels, and a row per
 * tr in document order, each total row after the rows of its group; a group's value is shown on
 * its first row, a measure's value styled by the conditions (conditionalFormatting) it meets.
 */
public class XslTablePresenter extends XslHypercubePresenter
{
  private static final String FO = "http://www.w3.org/1999/XSL/Format";

  public XslTablePresenter(XslTableModeler modeler)
  {
    super(modeler, XSL_FO);
  }

  private Element fo(String name)
  {
    return mXslDoc.createElementNS(FO, "fo:" + name);
  }

  private Element valueOf(String sel)
  {
    return createXslElement("value-of", "select", sel);
  }

  /**
   * @return the XSL (in the modeler's document) that writes $model-section as an fo:table
   */
  public Element generateLocalXsl(String matchName)
  {
    Map<Integer,XDOFieldInfo> cols = mModeler.mColFieldInfoMap;
    List<XDOFieldInfo> groups = new ArrayList<XDOFieldInfo>();
    List<XDOFieldInfo> measures = new ArrayList<XDOFieldInfo>();
    for (XDOFieldInfo f : cols.values())
      (f.isGrouping() ? groups : measures).add(f);

    if (mModelMgr.registerTemplate("conditionalFormatting"))
      mXslRoot.appendChild(makeConditionalFormattingTemplate());
    Element top = mModelMgr.needForTopElementsTemplate() ?
      mModelMgr.createGenerateTopElementsTemplate(getFactory()) : null;
    if (top != null)
      mXslRoot.appendChild(top);
    Element table = fo("table");
    table.setAttribute("table-layout", "fixed");
    table.setAttribute("width", "100%");
    table.appendChild(createVariable("model", "$model-section/tree-model"));
    for (XDOFieldInfo f : cols.values())
    {
      Element col = fo("table-column");
      String w = f.getFieldWidthString();
      col.setAttribute("column-width", w != null && w.length() > 0 ?
                       XDODataUtility.convertFoLength(w) : "proportional-column-width(1)");
      table.appendChild(col);
    }

    Element header = fo("table-header");
    Element hrow = fo("table-row");
    header.appendChild(hrow);
    int h = 0;
    for (XDOFieldInfo f : cols.values())
    {
      h++;
      Element block = fo("block");
      block.setAttribute("font-weight", "bold");
      style(block, f.getHeaderPropertyMap());
      // the label the modeler chose (title, text, label or the field name)
      block.appendChild(valueOf("$model-section/tree-decoration/table-header/label-decorator["
                                + h + "]/@text"));
      hrow.appendChild(cell(block));
    }
    table.appendChild(header);

    Element body = fo("table-body");
    table.appendChild(body);
    Element rows = createXslElement("for-each", "select", "$model/R0/d0//(tr|str)");
    body.appendChild(rows);
    // a total row follows the rows of its group, an inner group's before an outer one's
    Element sort = createXslElement("sort", "data-type", "number");
    sort.setAttribute("select", "if (self::tr) then count(preceding::tr) else "
      + "count((../descendant::tr)[last()]/preceding::tr) + 0.5 - 0.01 * "
      + "count(ancestor::*[starts-with(local-name(), 'd')])");
    rows.appendChild(sort);
    Element choose = createChoose();
    rows.appendChild(choose);

    Element data = createWhen("self::tr");
    Element row = fo("table-row");
    data.appendChild(row);
    int g = 0;
    int m = 0;
    for (XDOFieldInfo f : cols.values())
    {
      Element block = fo("block");
      if (f.isGrouping())
      {
        g++;
        String d = "ancestor::d" + g + "[1]";
        Element first = createXslElement("if", "test",
                                         "generate-id((" + d + "//tr)[1]) = generate-id(.)");
        first.appendChild(valueOf(formatted(f, d + "/v")));
        block.appendChild(first);
      }
      else
      {
        m++;
        // the styles of the conditions the value meets (the column's and the table's)
        Element cf = createCallTemplate("conditionalFormatting");
        cf.appendChild(createWithParam("value", "m[" + m + "]"));
        cf.appendChild(createWithParam("conditions", "$model-section/tree-decoration/measure-section/"
          + "decorator[" + m + "]/tile/conditionalFormatting | "
          + "$model-section/tree-decoration/measure-section/conditionalFormatting"));
        cf.appendChild(createWithParam("rowIndex", "count(preceding::tr) + 1"));
        block.appendChild(cf);
        block.appendChild(valueOf(formatted(f, "m[" + m + "]")));
      }
      style(block, f.getFieldCSSMap());
      row.appendChild(cell(block));
    }
    choose.appendChild(data);

    Element total = createOtherwise();
    total.appendChild(createVariable("level",
                                     "count(ancestor::*[starts-with(local-name(), 'd')]) - 1"));
    // the decoration of the total row of this level: its cells' labels and formatters
    Element decor = createXslElement("variable", "name", "decor");
    decor.setAttribute("as", "element()?");
    Element dchoose = createChoose();
    int r = 0;
    for (Integer level : mCubeModeler.mTgtSubtotalRows.keySet())
    {
      r++;
      Element w = createWhen("$level = " + level);
      w.appendChild(createXslElement("sequence", "select",
                                     "$model-section/tree-decoration/row-section/row[" + r + "]"));
      dchoose.appendChild(w);
    }
    Element none = createOtherwise();
    none.appendChild(createXslElement("sequence", "select", "()"));
    dchoose.appendChild(none);
    if (r > 0)
      decor.appendChild(dchoose);
    else
      decor.setAttribute("select", "()");
    total.appendChild(decor);
    Element trow = fo("table-row");
    total.appendChild(trow);
    int i = 0;
    for (XDOFieldInfo f : cols.values())
    {
      i++;
      Element block = fo("block");
      block.setAttribute("font-weight", "bold");
      // str/m[j] and the row's cell[j] are column j (level 0) or column j + level - 1
      Element j = createVariable("j", "if ($level = 0) then " + i + " else " + i + " - $level + 1");
      Element c = createChoose();
      Element value = createWhen("string(m[$j]) != ''");
      value.appendChild(valueOf(formatted(f, "m[$j]")));
      Element label = createOtherwise();
      label.appendChild(valueOf("$decor/cell[$j]/label"));
      c.appendChild(value);
      c.appendChild(label);
      block.appendChild(c);
      style(block, f.getFieldCSSMap());
      Element cell = cell(block);
      cell.insertBefore(j, block);
      trow.appendChild(cell);
    }
    choose.appendChild(total);
    return table;
  }

  private Element cell(Element block)
  {
    Element c = fo("table-cell");
    c.setAttribute("padding", "2pt");
    c.setAttribute("border", "0.5pt solid #a0a0a0");
    c.appendChild(block);
    return c;
  }

  private void style(Element block, Map<String,String> props)
  {
    for (Map.Entry<String,String> e : props.entrySet())
    {
      String k = e.getKey();
      String v = e.getValue();
      if (v == null || v.length() == 0 || !XDODataUtility.FIELD_STYLE_KEYS.contains(k))
        continue;
      block.setAttribute(k, k.startsWith("font-size") ? XDODataUtility.convertFoLength(v) : v);
    }
  }

  /**
   * @return the select of a column's value: its mask applied when it has one
   */
  private String formatted(XDOFieldInfo f, String sel)
  {
    String mask = f.getFormatter();
    if (mask == null)
      return sel;
    String fn = "date".equals(mModeler.mModelMgr.getFieldTypeMap().get(f.getFieldPath())) ?
      "xdoxslt:xdo_format_date" : "xdoxslt:xdo_format_number";
    return "if (string(" + sel + ") = '') then '' else " + fn + "($_XDOXSLTCTX, string(" + sel
           + "), '" + mask.replace("'", "''") + "')";
  }
}
