package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.model.dom.XDOColumn;
import oracle.xdo.template.online.model.dom.XDOGrid;
import oracle.xdo.template.online.model.dom.XDORow;
import oracle.xdo.template.online.model.dom.XDOTable;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper of tables and grids: the fo:table it pushes on the model stack, the columns, the row
 * group repeaters with their span and position variables, the cells of headers, groups and
 * bodies, the analytic (total) rows and the context variables of the table's data.
 */
public class TableHelper extends NodeHelper
{
  /**
   * What a column shows: its cells' data utility and the rule of its alternating row colour.
   */
  public static class ColumnInfo
  {
    XDODataUtility mData;
    XMLElement mAltRowRule;

    public ColumnInfo(XDODataUtility data)
    {
      mData = data;
    }

    public boolean hasCumSum()
    {
      return mData != null && mData.isCumSum();
    }

    public XDODataUtility getDataUtility()
    {
      return mData;
    }

    public void setAltRowColorRule(XMLElement rule)
    {
      mAltRowRule = rule;
    }

    public XMLElement getAltRowColorRule()
    {
      return mAltRowRule;
    }
  }

  /** the fo:table being built */
  protected XDOElement mTable;

  private List mColumns = new ArrayList();
  private Map<Integer,ColumnInfo> mColumnInfo = new HashMap<Integer,ColumnInfo>();
  private List<XDOElement> mRowRepeaters = new ArrayList<XDOElement>();
  private Map<Integer,XDOElement> mAnalyticRows = new HashMap<Integer,XDOElement>();
  private Map<Integer,Map> mPropertyMaps = new HashMap<Integer,Map>();
  private Map<String,String> mCtxVars = new LinkedHashMap<String,String>();
  private Map<Integer,String> mMeasureFields = new HashMap<Integer,String>();
  private Map<String,String> mFieldTypes;
  protected RepeaterHelper mRepeaterHelper;
  private Object mGroupContext;
  private String mCurrCtxStr;
  private String mAltRowColor;
  private int mRowLevels = 0;
  private boolean mSortInfo = false;
  private String mPadStart = "2pt", mPadEnd = "2pt", mPadTop = "1pt", mPadBottom = "1pt";

  public TableHelper(IResultNodeFactory factory)
  {
    super(factory);
  }

  public TableHelper(IResultNodeFactory factory, IResultNodeFactory xslFactory)
  {
    super(xslFactory);
  }

  public int getHelperType()
  {
    return 110;
  }

  public String getPropertyValue(XDOColumn column, String key)
  {
    return BaseNodeHelper.getPropertyValue(column, key);
  }

  // ---------------------------------------------------------------- table

  /**
   * Makes the fo:table (fixed layout, full width), appends it to the element on top of the
   * stack and pushes it; releaseTable pops it.
   */
  public XDOElement makeTable(FoNodeFactory fo, XDOModelStateManager mgr)
  {
    mTable = fo.createElement("table");
    mTable.setAttribute("table-layout", "fixed");
    mTable.setAttribute("width", "100%");
    mTable.setUserObject(this);
    XMLElement top = mgr.peek();
    if (top != null)
      top.appendChild(mTable);
    mgr.push(mTable);
    return mTable;
  }

  public void releaseTable(XDOModelStateManager mgr)
  {
    if (mgr.peek() == mTable)
      mgr.pop();
  }

  /**
   * Sets the grid's or table's style Property children on the fo:table (padding Properties set
   * the cells' padding instead).
   */
  public void applyDecorProperties(XDOGrid grid, XDOElement table)
  {
    applyDecor(grid, table);
  }

  public void applyDecorProperties(XDOTable node, XDOElement table)
  {
    applyDecor(node, table);
  }

  private void applyDecor(Element node, XDOElement table)
  {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!"Property".equals(n.getNodeName()))
        continue;
      String k = ((Element)n).getAttribute("key");
      String v = ((Element)n).getAttribute("value");
      if (v.length() == 0)
        continue;
      if ("padding".equals(k))
        mPadStart = mPadEnd = mPadTop = mPadBottom = XDODataUtility.convertFoLength(v);
      else if ("alt-row-color".equals(k))
        mAltRowColor = v;
      else if ("width".equals(k) || "height".equals(k))
        table.setAttribute(k, XDODataUtility.convertFoLength(v));
      else if (k.startsWith("border") || k.startsWith("margin"))
        table.setAttribute(k, XDODataUtility.convertCompoundMeasure(v));
      else if (XDODataUtility.FIELD_STYLE_KEYS.contains(k) || k.startsWith("font"))
        table.setAttribute(k, v);
    }
  }

  public String getCellPaddingStart()
  {
    return mPadStart;
  }

  public String getCellPaddingEnd()
  {
    return mPadEnd;
  }

  public String getCellPaddingTop()
  {
    return mPadTop;
  }

  public String getCellPaddingBottom()
  {
    return mPadBottom;
  }

  public String getAltRowColor()
  {
    return mAltRowColor;
  }

  public void setFieldTypes(Map<String,String> types)
  {
    mFieldTypes = types;
    setFieldTypeMap(types);
  }

  public void setRepeaterHelper(RepeaterHelper rh)
  {
    mRepeaterHelper = rh;
  }

  public void setGroupContext(Object group)
  {
    mGroupContext = group;
  }

  public void setRowLevelCnt(int n)
  {
    mRowLevels = n;
  }

  // ---------------------------------------------------------------- columns

  /**
   * Reads the ColumnCell children: a table-column per column into colList's table, the header
   * cells of each, the repeatWith of group columns into rowRepeaters.
   */
  public void processTableColumns(XDOTable node, FoNodeFactory fo, List<XDOElement> colList,
                                  List<List<XDOElement>> headCells, List<XDOElement> rowRepeaters)
  {
    NodeList cols = node.getChildrenByTagName("ColumnCell");
    for (int i = 0; i < cols.getLength(); i++)
    {
      XDOElement col = (XDOElement)cols.item(i);
      colList.add(col);
      XDOElement tc = fo.createElement("table-column");
      String w = BaseNodeHelper.getPropertyValue(col, "width");
      if (w != null && w.length() > 0)
        tc.setAttribute("column-width", XDODataUtility.convertFoLength(w));
      mTable.appendChild(tc);
      List<XDOElement> hc = new ArrayList<XDOElement>();
      NodeList hl = col.getChildrenByTagName("HeaderCell");
      for (int j = 0; j < hl.getLength(); j++)
        hc.add((XDOElement)hl.item(j));
      headCells.add(hc);
      NodeList reps = col.getChildrenByTagName("repeatWith");
      if (reps.getLength() > 0)
        rowRepeaters.add((XDOElement)reps.item(0));
      XDODataUtility du = new XDODataUtility();
      for (Node n = col.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if ("Property".equals(n.getNodeName()))
          du.addProperty(((Element)n).getAttribute("key"), ((Element)n).getAttribute("value"));
      }
      mColumnInfo.put(i, new ColumnInfo(du));
      NodeList f = col.getChildrenByTagName("Field");
      if (reps.getLength() == 0 && f.getLength() > 0)
        mMeasureFields.put(i, ((XMLElement)f.item(0)).getText());
    }
  }

  public void setColumnList(List columns)
  {
    mColumns = columns;
  }

  public List getColumnList()
  {
    return mColumns;
  }

  public ColumnInfo getColumnInfo(int i)
  {
    return mColumnInfo.get(i);
  }

  public ColumnInfo getColumnInfo(Integer i)
  {
    return mColumnInfo.get(i);
  }

  /**
   * @return column index to the field path of each measure column
   */
  public Map<Integer,String> getMeasureFields()
  {
    return mMeasureFields;
  }

  // ---------------------------------------------------------------- row repeaters

  public void appendRowRepeater(XDOElement repeater)
  {
    mRowRepeaters.add(repeater);
  }

  public List<XDOElement> getRowRepeaters()
  {
    return mRowRepeaters;
  }

  public int getNumOfRowRepeaters()
  {
    return mRowRepeaters.size();
  }

  public XDOElement getRowRepeatersAt(int i)
  {
    return mRowRepeaters.get(i);
  }

  /**
   * @return the names of the variables counting the rows each group level spans
   */
  public String[] getRowSpans()
  {
    String[] a = new String[mRowRepeaters.size() + 1];
    for (int i = 0; i < a.length; i++)
      a[i] = getRowSpanAt(i);
    return a;
  }

  /**
   * @return the names of the variables summing the spans of each group level
   */
  public String[] getRowSums()
  {
    String[] a = new String[mRowRepeaters.size() + 1];
    for (int i = 0; i < a.length; i++)
      a[i] = "rowsum_" + i;
    return a;
  }

  public String getRowSpanAt(int i)
  {
    return "rowspan_" + i;
  }

  public String getPosVarAt(int i)
  {
    return "pos_" + i;
  }

  /**
   * Adds to each repeater below level the variables of its position and of the number of rows
   * the group spans.
   * @return the variables added
   */
  public List getCellSpanCounts(List<XDOElement> repeaters, String[] spans, String[] sums,
                                int level)
  {
    List<XDOElement> vars = new ArrayList<XDOElement>();
    for (int k = level; k < repeaters.size(); k++)
    {
      XDOElement r = repeaters.get(k);
      XDOElement pos = mXslNodeFactory.createVariableWithNameAndSelect(getPosVarAt(k), "position()");
      XDOElement span = mXslNodeFactory.createVariableWithNameAndSelect(spans[k], "count(current-group())");
      r.appendChild(pos);
      r.appendChild(span);
      vars.add(pos);
      vars.add(span);
    }
    return vars;
  }

  /**
   * Sorts the repeater of level i by the sort Property of its column when it has one.
   */
  public void addSortElement(XDOElement repeater, int i)
  {
    if (i >= mColumns.size())
      return;
    String order = BaseNodeHelper.getPropertyValue((XDOElement)mColumns.get(i), "sortOrder");
    if (order == null || order.length() == 0)
      return;
    XDOElement sort = mXslNodeFactory.createElementWithSelect("sort", repeater.getAttribute("group-by"));
    sort.setAttribute("order", order);
    repeater.insertBefore(sort, repeater.getFirstChild());
    mSortInfo = true;
  }

  public boolean hasSortInfo()
  {
    return mSortInfo;
  }

  /**
   * Sorts the row loop by field (a sort field of the table).
   */
  public void addForEachSortElements(XDOElement loop, String field)
  {
    if (field == null || field.length() == 0)
      return;
    XDOElement sort = mXslNodeFactory.createElementWithSelect("sort", field);
    loop.insertBefore(sort, loop.getFirstChild());
    mSortInfo = true;
  }

  /**
   * Nests the row repeaters, innermost last, and puts leaf into the innermost.
   * @return the outermost repeater, leaf itself when there is none
   */
  public XDOElement getRowRepeaterTreeWithNewLeaf(XDOElement leaf, List<List<XDOElement>> spans)
  {
    XDOElement child = leaf;
    for (int i = mRowRepeaters.size() - 1; i >= 0; i--)
    {
      XDOElement r = mRowRepeaters.get(i);
      r.appendChild(child);
      child = r;
    }
    return child;
  }

  // ---------------------------------------------------------------- cells

  private XDOElement cell(FoNodeFactory fo)
  {
    XDOElement cell = fo.createElement("table-cell");
    cell.setAttribute("padding-start", mPadStart);
    cell.setAttribute("padding-end", mPadEnd);
    cell.setAttribute("padding-top", mPadTop);
    cell.setAttribute("padding-bottom", mPadBottom);
    return cell;
  }

  /**
   * @return a header cell holding the header's text, styled by its Property children
   */
  public XDOElement makeHeaderCell(FoNodeFactory fo, XDOElement header)
  {
    XDOElement cell = cell(fo);
    XDOElement block = fo.createElement("block");
    cell.appendChild(block);
    StringBuilder text = new StringBuilder();
    for (Node n = header.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.TEXT_NODE)
        text.append(n.getNodeValue());
      else if ("Property".equals(n.getNodeName()))
      {
        String k = ((Element)n).getAttribute("key");
        String v = ((Element)n).getAttribute("value");
        if ("title".equals(k) || "label".equals(k))
          text.append(v);
        else if (v.length() > 0 && (XDODataUtility.FIELD_STYLE_KEYS.contains(k)))
          block.setAttribute(k, v);
      }
    }
    block.addText(text.toString().trim());
    return cell;
  }

  /**
   * @return the cell of a group column: its value is the group key
   */
  public XDOElement makeGroupCell(FoNodeFactory fo, XslNodeFactory xsl, String groupBy,
                                  XDOElement column, ColumnInfo info)
  {
    XDOElement cell = cell(fo);
    XDOElement block = fo.createElement("block");
    if (info != null && info.getDataUtility() != null)
      info.getDataUtility().applyProperties(block);
    block.appendChild(xsl.createValueOfElement(groupBy, false));
    cell.appendChild(block);
    return cell;
  }

  /**
   * @return a cell showing the value of select
   */
  public XDOElement makeComplexCell(FoNodeFactory fo, XslNodeFactory xsl, String select,
                                    boolean isGroup)
  {
    XDOElement cell = cell(fo);
    XDOElement block = fo.createElement("block");
    block.appendChild(xsl.createValueOfElement(select, false));
    cell.appendChild(block);
    return cell;
  }

  /**
   * @return the cell of a measure column: the column's field, formatted by the column
   */
  public XDOElement makeBodyCell(FoNodeFactory fo, XslNodeFactory xsl, XDOElement column,
                                 ColumnInfo info)
  {
    XDOElement cell = cell(fo);
    XDOElement block = fo.createElement("block");
    cell.appendChild(block);
    NodeList f = column.getChildrenByTagName("Field");
    if (f.getLength() == 0)
      return cell;
    String path = getPathEnd(((XMLElement)f.item(0)).getText());
    XDODataUtility du = info != null ? info.getDataUtility() : new XDODataUtility();
    XDOElement inline = fo.createElement("inline");
    du.applyProperties(inline);
    makeFormattedField(fo, xsl, du, inline, du.getDerivedField(inline, path), block, false);
    return cell;
  }

  public Map getPropertyMapAt(int level, boolean isRow)
  {
    Map m = mPropertyMaps.get(level);
    return m == null ? new HashMap() : m;
  }

  protected void putPropertyMapAt(int level, Map m)
  {
    mPropertyMaps.put(level, m);
  }

  /**
   * Sets the properties of the map on the cell (lengths converted).
   */
  public void applyProperties(Map props, XDOElement cell)
  {
    for (Object o : props.entrySet())
    {
      Map.Entry e = (Map.Entry)o;
      String v = (String)e.getValue();
      if (v != null && v.length() > 0)
        cell.setAttribute((String)e.getKey(), XDODataUtility.convertCompoundMeasure(v));
    }
  }

  // ---------------------------------------------------------------- analytic rows

  public void addAnalyticRow(int level, XDOElement row)
  {
    mAnalyticRows.put(level, row);
  }

  public XDOElement getAnalyticRow(int level)
  {
    return mAnalyticRows.get(level);
  }

  public void processAnalyticRow(FoNodeFactory fo, XslNodeFactory xsl, XDORow row,
                                 XDOElement foRow, int level, RepeaterHelper rh)
  {
    processAnalyticRow(fo, xsl, (XDOElement)row, foRow, level, (Object)rh);
  }

  /**
   * Fills the table-row with one cell per Cell of the analytic row: the aggregate of its Field
   * (its formula or function Property, sum by default) over the rows of the current context, or
   * its title.
   */
  public void processAnalyticRow(FoNodeFactory fo, XslNodeFactory xsl, XDOElement row,
                                 XDOElement foRow, int level, Object rh)
  {
    String ctx = rh instanceof RepeaterHelper && ((RepeaterHelper)rh).getCurrentLevel() >= 0 ?
      ((RepeaterHelper)rh).getCurrentContextPath() : null;
    NodeList cells = row.getChildrenByTagName("Cell");
    for (int i = 0; i < cells.getLength(); i++)
    {
      XDOElement c = (XDOElement)cells.item(i);
      XDOElement cell = cell(fo);
      XDOElement block = fo.createElement("block");
      cell.appendChild(block);
      foRow.appendChild(cell);
      NodeList f = c.getElementsByTagName("Field");
      if (f.getLength() == 0)
      {
        String title = BaseNodeHelper.getPropertyValue(c, "title");
        if (title != null)
          block.addText(title);
        continue;
      }
      XMLElement field = (XMLElement)f.item(0);
      NodeList b = field.getElementsByTagName("binding");
      String path = b.getLength() > 0 ? ((Element)b.item(0)).getAttribute("select") : field.getText().trim();
      if (ctx != null && ctx.startsWith("current"))
        path = ctx + "/" + getPathEnd(path);
      XDODataUtility du = copyProperties((oracle.xdo.template.online.model.dom.XDOField)field, block);
      du.setFieldPath(path);
      XMLElement formula = (XMLElement)NodeHelper.firstChild(field, "formula");
      if (formula != null)
        du.setFormulaNode(formula);
      else if (du.getProperty("function") == null)
        du.setFormula("sum");
      XDOElement inline = fo.createElement("inline");
      makeFormattedField(fo, xsl, du, inline, du.getDerivedField(inline, path), block, false);
    }
  }

  // ---------------------------------------------------------------- context

  /**
   * Sets the table's data on the context variable: the select with the table's filters.
   */
  public void initContextVariable(XDOElement ctxVar, String select, XDOTable table,
                                  Map<String,String> types)
  {
    ctxVar.setAttribute("select", select + getNodeFilterString(table, types));
  }

  public void addCtxVar(String path, String var)
  {
    mCtxVars.put(path, var);
  }

  /**
   * @return the common path of the context variables' paths
   */
  public String getCommonContextPath()
  {
    return XDOUtil.extractMaxCommonPath(new ArrayList<String>(mCtxVars.keySet()));
  }

  /**
   * @return the steps of b below a, without the leading '/'; b when it is not below a
   */
  public String pathContainmentDifference(String a, String b)
  {
    String d = XDOUtil.pathMinus(b, a);
    return d.length() > 0 ? d.substring(1) : b;
  }

  public String getNodeFilter()
  {
    return super.getNodeFilter();
  }

  public void setCurrCtxStr(String name)
  {
    mCurrCtxStr = name;
  }

  /**
   * @return variable holding the conditionalFormatting rules of the table (its children
   *         conditions), null when it has none
   */
  public XMLElement makeConditionalFormattingVariable(XDOTable table, Map<String,String> types)
  {
    NodeList l = table.getElementsByTagName("conditionalFormatting");
    if (l.getLength() == 0)
      return null;
    XDOElement var = mXslNodeFactory.createElement("variable");
    var.setAttribute("name", "condFormat");
    var.appendChild(mXslNodeFactory.getDocumentNode().importNode(l.item(0), true));
    return var;
  }
}
