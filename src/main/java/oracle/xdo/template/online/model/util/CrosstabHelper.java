/*
 * Keeps a crosstab's build state on top of TableHelper and produces its fo:table cells and XSL
 * loops. It stores the column repeaters by level, label alignments and properties per side and
 * level, row label widths, and the row, column and measure data utilities. createTupleTree nests
 * one for-each-group per column dimension under a variable named tuples, and emits one tuple per
 * distinct key combination with the first measure aggregated. makeTuplesForEach then loops over
 * $tuples/tuple with a formatted measure_1 cell. populateDimensionInfo and populateMeasureInfo
 * must run first, because createTupleTree reads the dimension and measure lists they fill.
 */
package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper of crosstabs built as an fo:table: the row and column repeaters with their span
 * variables, the label and measure properties per level, the label widths and alignments, and
 * the tuples of the data (tuple/first.., measure_1) the cells sum.
 */
public class CrosstabHelper extends TableHelper
{
  /**
   * Indexed by level in the order added; makeCloneOfRepeaters nests them from a given level inward
   * and getColSpans sizes its arrays from them.
   */
  private List<XDOElement> mColRepeaters = new ArrayList<XDOElement>();
  /**
   * Keyed by isRow; each inner map's level keys come from the order of addLabelTextAlign calls.
   */
  private Map<Boolean,Map<Integer,String>> mAligns = new HashMap<Boolean,Map<Integer,String>>();
  /** the column labels' properties by level; the row labels' are kept as the table's */
  private Map<Integer,Map<String,String>> mLevelProperties = new HashMap<Integer,Map<String,String>>();
  private List<String> mRowLabelWidths = new ArrayList<String>();
  /**
   * Filled by initProperties according to its kind code.
   */
  private XDODataUtility mRowProps, mColProps, mMeasureProps;
  /**
   * Fallback style of makeFormattedCell when no format is passed.
   */
  private XDODataUtility mDataFormat;
  /**
   * Used by getMaximalCommonPath only when the dimensions and measures yield an empty common path.
   */
  private String mCommonPath;
  /**
   * Written by both populateProperties and setColLevelCnt, so the later call wins; getNumCols
   * returns this count, not the number of column repeaters.
   */
  private int mColLevels = 0;
  private int mRowLevelCount = 0;
  private boolean mValidRows = false;

  public CrosstabHelper(IResultNodeFactory factory)
  {
    super(factory);
  }

  public int getHelperType()
  {
    // Distinguishes this helper from TableHelper (110) and NodeHelper (100).
    return 120;
  }

  public static String getPropertyValue(XDOElement item, String key)
  {
    return BaseNodeHelper.getPropertyValue(item, key);
  }

  public static String getPathEnd(String path)
  {
    return BaseNodeHelper.getPathEnd(path);
  }

  public static String parentPath(String path)
  {
    return BaseNodeHelper.parentPath(path);
  }

  public static XDOElement getFirstChildByName(XDOColLabels parent, String name)
  {
    // Returns the first direct child whose node name equals name, or null when there is none.
    return NodeHelper.firstChild(parent, name);
  }

  /**
   * @return the repeater helper the crosstab is inside, null when none
   */
  public RepeaterHelper getRepeaterHelper()
  {
    return mRepeaterHelper;
  }

  public void populateDimensionInfo(XDOElement labels)
  {
    super.populateDimensionInfo(labels);
  }

  public void populateMeasureInfo(XDODataValues values)
  {
    super.populateMeasureInfo(values);
  }

  // ---------------------------------------------------------------- properties

  /**
   * @return the Property children of the item whose keys are in keys, in a data utility
   */
  public static XDODataUtility collectProperties(XDOElement item, Set keys)
  {
    XDODataUtility du = new XDODataUtility();
    // Only direct Property children are read; a null keys set keeps every key.
    for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!"Property".equals(n.getNodeName()))
        continue;
      String k = ((Element)n).getAttribute("key");
      if (keys == null || keys.contains(k))
        du.addProperty(k, ((Element)n).getAttribute("value"));
    }
    return du;
  }

  public static XDODataUtility collectProperties(XDORowLabels item, Set keys)
  {
    return collectProperties((XDOElement)item, keys);
  }

  /**
   * Keeps the properties of an item: kind 10 rows, 20 columns, 30 measures.
   */
  public void initProperties(int kind, Set<String> keys, XDOElement item)
  {
    XDODataUtility du = collectProperties(item, keys);
    // Any kind other than 10 or 20, not only 30, lands in the measure properties.
    if (kind == 10)
      mRowProps = du;
    else if (kind == 20)
      mColProps = du;
    else
      mMeasureProps = du;
  }

  public void initProperties(int kind, Set<String> keys, XDODataValues item)
  {
    initProperties(kind, keys, (XDOElement)item);
  }

  public XDODataUtility getRowProperties()
  {
    return mRowProps;
  }

  public XDODataUtility getColProperties()
  {
    return mColProps;
  }

  public XDODataUtility getMeasureProperties()
  {
    return mMeasureProps;
  }

  /**
   * Records the numbers of levels of the crosstab.
   */
  public void populateProperties(int cols, int rows, int measures)
  {
    // The measures count is not stored.
    mColLevels = cols;
    mRowLevelCount = rows;
  }

  public void addPropertyMapAt(int level, XDORowLabels labels, boolean isRow)
  {
    addPropertyMap(level, labels, isRow);
  }

  public void addPropertyMapAt(int level, XDOColLabels labels, boolean isRow)
  {
    addPropertyMap(level, labels, isRow);
  }

  private void addPropertyMap(int level, XDOElement labels, boolean isRow)
  {
    Map<String,String> m = new HashMap<String,String>();
    // A later Property with the same key overwrites an earlier one, since HashMap.put replaces the
    // value.
    for (Node n = labels.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if ("Property".equals(n.getNodeName()))
        m.put(((Element)n).getAttribute("key"), ((Element)n).getAttribute("value"));
    }
    // Row maps go to TableHelper's per-level store, so getPropertyMapAt(level, true) reads them
    // back through super.
    if (isRow)
      putPropertyMapAt(level, m);
    else
      mLevelProperties.put(level, m);
  }

  public Map getPropertyMapAt(int level, boolean isRow)
  {
    if (isRow)
      return super.getPropertyMapAt(level, isRow);
    Map m = mLevelProperties.get(level);
    // A missing level yields a fresh empty map, so writes into it are not kept.
    return m == null ? new HashMap() : m;
  }

  public void applyProperties(Map props, XDOElement cell)
  {
    super.applyProperties(props, cell);
  }

  public void setDataFormatAndStyle(XDODataUtility du)
  {
    mDataFormat = du;
  }

  public void addLabelTextAlign(boolean isRow, String align)
  {
    Map<Integer,String> m = mAligns.get(isRow);
    if (m == null)
      mAligns.put(isRow, m = new HashMap<Integer,String>());
    // The level is the map's size before insertion: three row calls store levels 0, 1 and 2.
    m.put(m.size(), align);
  }

  public String getLabelTextAlignAt(boolean isRow, int level)
  {
    Map<Integer,String> m = mAligns.get(isRow);
    // Null when that side has no alignments yet or the level was never added.
    return m == null ? null : m.get(level);
  }

  public void addRowLabelWidth(String w)
  {
    mRowLabelWidths.add(w);
  }

  public List getRowLabelWidths()
  {
    return mRowLabelWidths;
  }

  public void setHasValidRows(boolean b)
  {
    mValidRows = b;
  }

  // ---------------------------------------------------------------- levels and repeaters

  public void setColLevelCnt(int n)
  {
    mColLevels = n;
  }

  public void setRowLevelCnt(int n)
  {
    mRowLevelCount = n;
    // Also sets TableHelper's own row level count so the two stay equal.
    super.setRowLevelCnt(n);
  }

  public int getNumCols()
  {
    return mColLevels;
  }

  public void addColRepeater(XDOElement repeater, Object unused, boolean isCol)
  {
    mColRepeaters.add(repeater);
  }

  public List getColRepeaters()
  {
    return mColRepeaters;
  }

  public int getNumOfColRepeaters()
  {
    return mColRepeaters.size();
  }

  public int getNumOfRowRepeaters()
  {
    return super.getNumOfRowRepeaters();
  }

  public XDOElement getColRepeatersAt(int i)
  {
    return mColRepeaters.get(i);
  }

  public void appendRowRepeater(XDOElement repeater)
  {
    super.appendRowRepeater(repeater);
  }

  public String[] getColSpans()
  {
    // One more entry than there are repeaters: two repeaters give colspan_0, colspan_1 and
    // colspan_2.
    String[] a = new String[mColRepeaters.size() + 1];
    for (int i = 0; i < a.length; i++)
      a[i] = getColSpanAt(i);
    return a;
  }

  public String[] getColSums()
  {
    String[] a = new String[mColRepeaters.size() + 1];
    // Same length rule as getColSpans, giving colsum_0 upward.
    for (int i = 0; i < a.length; i++)
      a[i] = "colsum_" + i;
    return a;
  }

  public String getColSpanAt(int i)
  {
    return "colspan_" + i;
  }

  public String getVarNameAt(int i)
  {
    return "var_" + i;
  }

  public String getColumnPathAt(int i)
  {
    List<String> p = getColumnPaths();
    // Null when i is past the end of the column paths.
    return i < p.size() ? p.get(i) : null;
  }

  public List getCellSpanCounts(List repeaters, String[] spans, String[] sums, int level)
  {
    return super.getCellSpanCounts(repeaters, spans, sums, level);
  }

  /**
   * @return a deep copy of the column repeaters from level on, nested, holding children
   */
  public XDOElement makeCloneOfRepeaters(boolean isRow, List children, int level, int unused,
                                         Object unused2)
  {
    XDOElement outer = null;
    XDOElement inner = null;
    // Each clone is nested inside the previous one. For example, level 1 with three repeaters
    // gives clone(r1) holding clone(r2), and the children go into clone(r2). When level is at or
    // past the size, null is returned and the children are dropped.
    for (int i = level; i < mColRepeaters.size(); i++)
    {
      // A shallow clone keeps the repeater's attributes but none of its children, so earlier
      // appended variables or sorts are not copied.
      XDOElement c = (XDOElement)mColRepeaters.get(i).cloneNode(false);
      if (inner == null)
        outer = c;
      else
        inner.appendChild(c);
      inner = c;
    }
    if (inner != null && children != null)
    {
      for (Object o : children)
        inner.appendChild(((Node)o).cloneNode(true));
    }
    return outer;
  }

  public XDOElement getRowRepeaterTreeWithNewLeaf(XDOElement leaf, List spans)
  {
    return super.getRowRepeaterTreeWithNewLeaf(leaf, spans);
  }

  public void setCommonPath(String path, Object unused)
  {
    mCommonPath = path;
  }

  /**
   * @return the common path of the crosstab's dimensions and measures
   */
  public String getMaximalCommonPath(RepeaterHelper rh)
  {
    String p = getLocalMaximalCommonPath();
    // rh is not consulted; the path comes from this helper's dimensions and measures.
    return p.length() > 0 ? p : mCommonPath;
  }

  // ---------------------------------------------------------------- table and cells

  public XDOElement makeTable(FoNodeFactory fo, XDOModelStateManager mgr)
  {
    return super.makeTable(fo, mgr);
  }

  public void releaseTable(XDOModelStateManager mgr)
  {
    super.releaseTable(mgr);
  }

  /**
   * @return an empty header cell
   */
  public XDOElement makeHeaderCell(FoNodeFactory fo)
  {
    // Unlike TableHelper's cells, no padding attributes are set here.
    XDOElement cell = fo.createElement("table-cell");
    cell.appendChild(fo.createElement("block"));
    return cell;
  }

  public XDOElement makeSimpleCell(FoNodeFactory fo, String text, Object unused)
  {
    XDOElement cell = fo.createElement("table-cell");
    cell.appendChild(fo.createElementWithChildText("block", text));
    return cell;
  }

  public XDOElement makeSimpleCell(FoNodeFactory fo, String text, String unused)
  {
    return makeSimpleCell(fo, text, (Object)unused);
  }

  public XDOElement makeComplexCell(FoNodeFactory fo, XslNodeFactory xsl, String select,
                                    boolean isGroup)
  {
    return super.makeComplexCell(fo, xsl, select, isGroup);
  }

  /**
   * @return a cell showing func(select) (select alone when func is empty), styled by format
   */
  public XDOElement makeFormattedCell(String func, String select, XDODataUtility format)
  {
    // Cells are made in the XSL factory's document so they can be placed in XSL elements;
    // mXslNodeFactory is set only when the constructor's factory is an XslNodeFactory.
    FoNodeFactory fo = new FoNodeFactory(mXslNodeFactory.getDocumentNode());
    XDOElement cell = fo.createElement("table-cell");
    XDOElement block = fo.createElement("block");
    cell.appendChild(block);
    // The precedence is the argument first, then the format from setDataFormatAndStyle, then an
    // empty utility.
    XDODataUtility du = format != null ? format : mDataFormat != null ? mDataFormat : new XDODataUtility();
    du.applyProperties(block);
    // For example, func "sum" with select "measure_1" gives "sum(measure_1)"; a null or empty func
    // leaves select as is.
    String sel = func == null || func.length() == 0 ? select : func + "(" + select + ")";
    makeFormattedField(fo, mXslNodeFactory, du, fo.createElement("inline"), sel, block, false);
    return cell;
  }

  /**
   * @return for-each over the nodes at path below the row variable, binding $ArgVar1 to the
   *         field; appended to row
   */
  public XDOElement makeForEach(XslNodeFactory xsl, XDOElement row, String rowVar, String field,
                                String path)
  {
    // For example, rowVar "r" and path "item" select "$r/item"; an empty or null path selects
    // "$r".
    XDOElement forEach = xsl.createElementWithSelect("for-each", path == null || path.length() == 0
                                                     ? "$" + rowVar : "$" + rowVar + "/" + path);
    forEach.appendChild(xsl.createVariableWithNameAndSelect("ArgVar1", field));
    row.appendChild(forEach);
    return forEach;
  }

  /**
   * @return for-each over the tuples, with one cell per tuple of its first measure
   */
  public Element makeTuplesForEach(XslNodeFactory xsl)
  {
    // An empty func keeps the select as measure_1, which is relative to each tuple the loop
    // visits.
    Element cell = makeFormattedCell("", "measure_1", null);
    Element v = (Element)cell.getFirstChild();
    cell.removeChild(v);
    XDOElement forEach = xsl.createElementWithSelect("for-each", "$tuples/tuple");
    forEach.appendChild(cell);
    cell.appendChild(v);
    return forEach;
  }

  /**
   * @return variable tuples: one tuple per group of the column dimensions (first.. members), with
   *         the first measure summed over the group as measure_1
   */
  public Element createTupleTree(XslNodeFactory xsl, XDOElement ctx, XDOElement unused)
  {
    XDOElement var = xsl.createElement("variable");
    var.setAttribute("name", "tuples");
    Element parent = var;
    // Each column dimension adds one grouping level: the first groups the context variable's
    // nodes, and each deeper level splits current-group().
    int dims = getColumnDimension();
    for (int k = 0; k < dims; k++)
    {
      DimensionInfo d = (DimensionInfo)mColDimInfo.get(k);
      XDOElement feg = xsl.createElementWithSelect("for-each-group",
                                                   k == 0 ? "$" + ctx.getAttribute("name") : "current-group()");
      feg.setAttribute("group-by", d.getGroupBy());
      // var_k holds the key of level k and is in scope for deeper levels and for the tuple built
      // inside them.
      feg.appendChild(xsl.createVariableWithNameAndSelect("var_" + k, "current-grouping-key()"));
      parent.appendChild(feg);
      parent = feg;
    }
    Element tuple = xsl.getDocumentNode().createElement("tuple");
    for (int k = 0; k < dims; k++)
    {
      // The member element name is the k-th entry of TUPLE_MEMBER.
      Element m = xsl.getDocumentNode().createElement(oracle.xdo.template.online.model.api.Chart.TUPLE_MEMBER[k]);
      m.appendChild(xsl.createValueOfElement("$var_" + k, false));
      tuple.appendChild(m);
    }
    // Without measures, tuples hold only the dimension members.
    if (!mMeasureInfo.isEmpty())
    {
      Element m = xsl.getDocumentNode().createElement("measure_1");
      // Measure 0 is aggregated by its own function over the innermost group, or over the whole
      // context when there are no column dimensions. For example, with sum over field amount it
      // becomes sum(current-group()/amount[.!='']), and average turns into avg.
      m.appendChild(xsl.createValueOfElement(getMeasureValueOfSelect(dims == 0 ? "$" + ctx.getAttribute("name") : "current-group()", 0, true), false));
      tuple.appendChild(m);
    }
    // The tuple sits in the innermost group, so one is produced per distinct key combination; with
    // zero dimensions a single tuple goes directly into the variable.
    parent.appendChild(tuple);
    return var;
  }
}
