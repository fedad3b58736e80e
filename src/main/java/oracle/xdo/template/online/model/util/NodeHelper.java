package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.model.api.Chart;
import oracle.xdo.template.online.model.chart.ChartNodeFactory;
import oracle.xdo.template.online.model.chart.XDOChart;
import oracle.xdo.template.online.model.dom.XDOCell;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper of items with dimensions and measures (charts, crosstabs): the row and column
 * dimensions read from RowLabels/ColLabels (each repeatWith binding is one dimension), the
 * measures read from DataValues (each Field of a RowData), and the tuples of the data the XSL
 * builds from them: tuple/first..eighth for the dimension values, measure_1..8 for the measures.
 */
public class NodeHelper extends BaseNodeHelper
{
  /**
   * A measure: a field (or formula) aggregated by a function.
   */
  public static class MeasureInfo
  {
    String mFieldPath;
    String mFuncName;
    XMLElement mFormulaNode;
    boolean mCumSum;

    MeasureInfo(String fieldPath, String func, XMLElement formula, boolean cumSum)
    {
      mFieldPath = fieldPath;
      mFuncName = func;
      mFormulaNode = formula;
      mCumSum = cumSum;
    }

    public String getFieldPath()
    {
      return mFieldPath;
    }

    /**
     * @return the last step of the field path
     */
    public String getLeafField()
    {
      return getPathEnd(mFieldPath);
    }

    /**
     * @return the aggregate function (sum, count, average, max, min)
     */
    public String getFuncName()
    {
      return mFuncName;
    }

    public String getFormula()
    {
      return mFuncName;
    }

    public XMLElement getFormulaNode()
    {
      return mFormulaNode;
    }

    /**
     * @return true for a running total
     */
    public boolean isCumSum()
    {
      return mCumSum;
    }
  }

  /**
   * A dimension: the values of a field, grouped.
   */
  public static class DimensionInfo
  {
    String mSelect;
    String mGroupBy;
    boolean mSort;
    String mSortOrder;
    String mFieldType;

    DimensionInfo(String select, String groupBy, boolean sort, String order, String type)
    {
      mSelect = select;
      mGroupBy = groupBy;
      mSort = sort;
      mSortOrder = order;
      mFieldType = type;
    }

    /**
     * @return the path of the nodes grouped (the binding's parent)
     */
    public String getSelect()
    {
      return mSelect;
    }

    /**
     * @return the grouping key relative to the grouped nodes
     */
    public String getGroupBy()
    {
      return mGroupBy;
    }

    public boolean needSort()
    {
      return mSort;
    }

    public String getSortOrder()
    {
      return mSortOrder;
    }

    /**
     * @return the xsl:sort data-type of the key: number or text
     */
    public String getFieldType()
    {
      return "number".equals(mFieldType) ? "number" : "text";
    }
  }

  protected XslNodeFactory mXslNodeFactory;
  protected List<MeasureInfo> mMeasureInfo = new ArrayList<MeasureInfo>();
  protected List mRowDimInfo = new ArrayList();
  protected List mColDimInfo = new ArrayList();
  /** the row dimension values in a tuple loop ($var_0, $var_1...) */
  protected String[] mDimPaths = new String[Chart.TUPLE_MEMBER.length];
  /** the column dimension values in a tuple loop */
  protected String[] mDimVars = new String[Chart.TUPLE_MEMBER.length];

  private Map<String,String> mFieldTypes;
  private double mLengthScalor = 1.0;

  public NodeHelper(IResultNodeFactory factory)
  {
    super(factory);
    if (factory instanceof XslNodeFactory)
      mXslNodeFactory = (XslNodeFactory)factory;
    for (int i = 0; i < mDimPaths.length; i++)
    {
      mDimPaths[i] = "$var_" + i;
      mDimVars[i] = "$var_" + i;
    }
  }

  /**
   * @param rows number of row levels the item starts with (documentation only)
   * @param cols number of column levels the item starts with (documentation only)
   */
  public NodeHelper(IResultNodeFactory factory, String rows, String cols)
  {
    this(factory);
  }

  public int getHelperType()
  {
    return 100;
  }

  /**
   * Makes the chart XML elements with this factory from now on.
   */
  public void setFactory(ChartNodeFactory factory)
  {
    mFactory = factory;
  }

  public void setFieldTypeMap(Map<String,String> types)
  {
    mFieldTypes = types;
  }

  public Map<String,String> getFieldTypeMap()
  {
    return mFieldTypes;
  }

  private String typeOf(String path)
  {
    return mFieldTypes == null ? null : mFieldTypes.get(path);
  }

  public void setLengthScalor(double s)
  {
    mLengthScalor = s;
  }

  public double getLengthScalor()
  {
    return mLengthScalor;
  }

  public void setNodeFilter(Object filter)
  {
    setNodeFilter((String)filter);
  }

  public void setNodeFilter(String filter)
  {
    super.setNodeFilter(filter);
  }

  public String getNodeFilter()
  {
    return super.getNodeFilter();
  }

  public String getPropertyValue(XDOChart chart, String key)
  {
    return BaseNodeHelper.getPropertyValue(chart, key);
  }

  /**
   * @return the first child element named name, null when none
   */
  public static XDOElement getFirstChildByName(XDORowLabels parent, String name)
  {
    return firstChild(parent, name);
  }

  static XDOElement firstChild(Element parent, String name)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (name.equals(n.getNodeName()))
        return (XDOElement)n;
    }
    return null;
  }

  public static String getPathEnd(String path)
  {
    return BaseNodeHelper.getPathEnd(path);
  }

  public static String parentPath(String path)
  {
    return BaseNodeHelper.parentPath(path);
  }

  // ------------------------------------------------------------------ dimensions

  public void populateDimensionInfo(XDORowLabels labels)
  {
    populateDimensionInfo((XDOElement)labels);
  }

  public void populateDimensionInfo(XDOColLabels labels)
  {
    populateDimensionInfo((XDOElement)labels);
  }

  /**
   * Adds a dimension for each repeatWith binding of the labels (RowLabels to the rows, others
   * to the columns).
   */
  public void populateDimensionInfo(XDOElement labels)
  {
    List dims = "RowLabels".equals(labels.getNodeName()) ? mRowDimInfo : mColDimInfo;
    NodeList reps = labels.getElementsByTagName("repeatWith");
    for (int i = 0; i < reps.getLength(); i++)
    {
      Element rep = (Element)reps.item(i);
      Element bind = null;
      for (Node n = rep.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if ("binding".equals(n.getNodeName()) && ((Element)n).getAttribute("select").length() > 0)
        {
          bind = (Element)n;
          break;
        }
      }
      if (bind == null)
        continue;
      String path = bind.getAttribute("select");
      String order = bind.getAttribute("sortOrder");
      boolean sort = "true".equals(bind.getAttribute("sorting")) || "ascending".equals(order)
                     || "descending".equals(order);
      if (sort && !"descending".equals(order))
        order = "ascending";
      dims.add(new DimensionInfo(parentPath(path), getPathEnd(path), sort, order, typeOf(path)));
    }
  }

  public int getRowDimension()
  {
    return mRowDimInfo.size();
  }

  public int getColumnDimension()
  {
    return mColDimInfo.size();
  }

  public String getRowDimensionSelect(int k)
  {
    return k < mRowDimInfo.size() ? ((DimensionInfo)mRowDimInfo.get(k)).getSelect() : null;
  }

  public String getColumnDimensionSelect(int k)
  {
    return k < mColDimInfo.size() ? ((DimensionInfo)mColDimInfo.get(k)).getSelect() : null;
  }

  // ------------------------------------------------------------------ measures

  /**
   * Adds a measure for each Field of the RowData children: its path (binding select or text), its
   * function Property (default sum for a number, count otherwise), its formula and running
   * total.
   */
  public void populateMeasureInfo(XDODataValues values)
  {
    NodeList fields = values.getElementsByTagName("Field");
    for (int i = 0; i < fields.getLength(); i++)
    {
      XMLElement f = (XMLElement)fields.item(i);
      NodeList b = f.getElementsByTagName("binding");
      String path = b.getLength() > 0 ? ((Element)b.item(0)).getAttribute("select") : null;
      if (path == null || path.length() == 0)
        path = ownText(f).trim();
      XMLElement formula = (XMLElement)firstChild(f, "formula");
      String func = BaseNodeHelper.getPropertyValue((XDOElement)f, "function");
      if (func == null || func.length() == 0)
        func = "number".equals(typeOf(path)) ? "sum" : "count";
      boolean cum = formula != null && "true".equals(formula.getAttribute("runningTotal"));
      mMeasureInfo.add(new MeasureInfo(path, func, formula, cum));
    }
  }

  private static String ownText(Element e)
  {
    StringBuilder sb = new StringBuilder();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.TEXT_NODE)
        sb.append(n.getNodeValue());
    }
    return sb.toString();
  }

  /**
   * @param aggregate true: the measure's function over the field below ctx; false: the measure
   *                  member of the tuple ctx
   * @return the select of measure i
   */
  public String getMeasureValueOfSelect(String ctx, int i, boolean aggregate)
  {
    MeasureInfo m = mMeasureInfo.get(i);
    if (!aggregate)
      return ctx + "/" + Chart.MEASURE_MEMBER[i];
    String f = "average".equals(m.getFuncName()) ? "avg" : m.getFuncName();
    String fld = m.getLeafField();
    if ("sum".equals(f))
      fld += "[.!='']";
    return f + "(" + ctx + "/" + fld + ")";
  }

  /**
   * @return the common path of the dimensions' and measures' contexts
   */
  public String getLocalMaximalCommonPath()
  {
    List<String> paths = new ArrayList<String>();
    for (Object d : mRowDimInfo)
      paths.add(((DimensionInfo)d).getSelect());
    for (Object d : mColDimInfo)
      paths.add(((DimensionInfo)d).getSelect());
    for (MeasureInfo m : mMeasureInfo)
      paths.add(parentPath(m.getFieldPath()));
    return XDOUtil.extractMaxCommonPath(paths);
  }

  /**
   * @return true when a measure is a running total: the tuples are then built as base-tuples
   *         and derived (makeDerivedTupleTree)
   */
  public boolean needBaseTuple()
  {
    for (MeasureInfo m : mMeasureInfo)
    {
      if (m.isCumSum())
        return true;
    }
    return false;
  }

  /**
   * @return variable name= holding a copy of each tuple of $base-tuples whose running-total
   *         measures are summed over the tuples up to it
   */
  public Element makeDerivedTupleTree(XslNodeFactory fac, XDOElement ctx, String name)
  {
    XDOElement var = fac.createElement("variable");
    var.setAttribute("name", name);
    XDOElement forEach = fac.createElementWithSelect("for-each", "$base-tuples/tuple");
    var.appendChild(forEach);
    XDOElement pos = fac.createVariableWithNameAndSelect("pos", "position()");
    forEach.appendChild(pos);
    Element tuple = fac.getDocumentNode().createElement("tuple");
    forEach.appendChild(tuple);
    int dims = getRowDimension() + getColumnDimension();
    for (int k = 0; k < dims && k < Chart.TUPLE_MEMBER.length; k++)
      tuple.appendChild(fac.createElementWithSelect("copy-of", Chart.TUPLE_MEMBER[k]));
    for (int j = 0; j < mMeasureInfo.size(); j++)
    {
      Element m = fac.getDocumentNode().createElement(Chart.MEASURE_MEMBER[j]);
      String sel = mMeasureInfo.get(j).isCumSum() ?
        "sum($base-tuples/tuple[position() <= $pos]/" + Chart.MEASURE_MEMBER[j] + ")" :
        Chart.MEASURE_MEMBER[j];
      m.appendChild(fac.createValueOfElement(sel, false));
      tuple.appendChild(m);
    }
    return var;
  }

  /**
   * @return the chart cell (or one cell per column tuple) of measure j when the chart has no row
   *         dimension: the measure aggregated over the context set
   */
  public Element makeAxisMeasure(XslNodeFactory fac, int j, boolean unused)
  {
    Element cell = fac.getDocumentNode().createElement("Cell");
    if (getColumnDimension() == 0)
    {
      cell.appendChild(fac.createValueOfElement(getMeasureValueOfSelect("$ctxSet", j, true),
                                                false));
      return cell;
    }
    XDOElement forEach = fac.createElementWithSelect("for-each", Chart.C_TUPLES_SEL);
    cell.appendChild(fac.createValueOfElement("number(" + Chart.MEASURE_MEMBER[j] + ")", false));
    forEach.appendChild(cell);
    return forEach;
  }

  /**
   * @return for-each over the row tuples binding $argv to the tuple, with v put into cell (the
   *         caller places cell)
   */
  public Element makeTuplesForEach(XslNodeFactory fac, Element cell, Element v, int i)
  {
    XDOElement forEach = fac.createElementWithSelect("for-each", Chart.R_TUPLES_SEL);
    forEach.appendChild(fac.createVariableWithNameAndSelect("argv", "."));
    cell.appendChild(v);
    return forEach;
  }

  /**
   * @return a chart length ("400", "400px", "4in") in pixels scaled by s, as a number
   */
  public String chartSizeConversion(String len, Object s)
  {
    if (len == null || len.length() == 0)
      return len;
    double scale = s instanceof Number ? ((Number)s).doubleValue() : 1.0;
    int px = XDODataUtility.convertLengthForHtml(len.trim());
    if (px == 0 && !len.trim().startsWith("0"))
      return len;
    return String.valueOf((int)Math.round(px * scale));
  }

  /**
   * @return the title Property of the cell, null when none
   */
  public String getElementLabel(XDOCell cell)
  {
    return BaseNodeHelper.getPropertyValue(cell, "title");
  }
}
