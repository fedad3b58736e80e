/*
 * Holds what a table or crosstab model knows about one field as a mutable bag of values that
 * callers fill through setters and adders and read back later. Each cell kind keeps its style
 * properties in its own map, and a field can hold one formula element for each group level. Widths
 * are stored as the strings given and turned into whole pixels by
 * XDODataUtility.convertLengthForHtml on every read. The two property lists start as a shared
 * empty list, so a caller can loop over them before any are set, and no setter checks or copies
 * its argument.
 */
package oracle.xdo.template.online.model.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What a table or crosstab model knows of one of its fields (a group, a dimension or a measure):
 * its paths, type, label, sort, formula, widths and the style properties of its cells, header,
 * subtotals and totals.
 */
public class XDOFieldInfo
{
  private String mSelect;
  private String mFieldName;
  private String mFieldPath;
  private String mFieldType;
  private String mBindField;
  private String mLabel;
  private String mSortOrder;
  private String mSortPriority;
  private String mSectionName;
  private String mFormula;
  private String mDerivedPath;
  private String mHeaderCellWidth;
  private XMLElement mConditionalFormatting;
  private XMLElement mFormulaExpressionNode;
  private XMLElement mHeaderCell;
  private Element mPropertyTile;
  private Element mSubtotalPropertyTile;
  private Element mTotalPropertyTile;
  private Element mSubtotalRowPropertyTile;
  private Element mTotalRowPropertyTile;
  /** no properties until set */
  private static final NodeList NONE = new NodeList()
  {
    // Returns null for every index, but since getLength is 0, a loop bounded by it never calls
    // this.
    public org.w3c.dom.Node item(int i)
    {
      return null;
    }

    public int getLength()
    {
      return 0;
    }
  };
  /**
   * Starting both lists at NONE rather than null means their getters return a usable list unless a
   * caller sets null.
   */
  private NodeList mPropertyList = NONE;
  private NodeList mHeaderPropertyList = NONE;
  /**
   * A HashMap, so the header properties come out in no fixed order, unlike the LinkedHashMaps
   * below.
   */
  private Map<String,String> mHeaderPropertyMap = new HashMap<String,String>();
  private XDODataUtility mDataUtility;
  /**
   * These LinkedHashMaps return entries in insertion order; putting a key again replaces its value
   * but keeps its first position.
   */
  private Map<String,String> mMeasureCellPropertyMap = new LinkedHashMap<String,String>();
  private Map<String,String> mSubtotalPropertyMap = new LinkedHashMap<String,String>();
  private Map<String,String> mSubtotalRowPropertyMap = new LinkedHashMap<String,String>();
  private Map<String,String> mTotalPropertyMap = new LinkedHashMap<String,String>();
  private Map<String,String> mTotalRowPropertyMap = new LinkedHashMap<String,String>();
  private Map<String,String> mFormatMap = new LinkedHashMap<String,String>();
  private Map<String,String> mCSSMap = new LinkedHashMap<String,String>();
  /**
   * Keyed by group level; setting a formula for a level that already has one replaces it.
   */
  private Map<Integer,XMLElement> mGroupFormulas = new HashMap<Integer,XMLElement>();
  private XMLElement mFormulaNode;
  /**
   * Becomes true through setGrouping and has no setter that makes it false again.
   */
  private boolean mGrouping = false;
  /**
   * Raw width strings such as "96px" or "72pt"; the int getters at the end convert them on each
   * call.
   */
  private String mFieldWidth;
  private String mSubtotalWidth;
  private String mTotalWidth;

  public XDOFieldInfo()
  {
  }

  /**
   * @param select the context path of the field
   */
  public XDOFieldInfo(String select)
  {
    mSelect = select;
  }

  /**
   * The formula goes into mFormulaNode, the same field setFormulaNode writes, not into
   * mFormulaExpressionNode.
   */
  public XDOFieldInfo(String select, String fieldName, XMLElement formula)
  {
    mSelect = select;
    mFieldName = fieldName;
    mFormulaNode = formula;
  }

  public String getSelect()
  {
    return mSelect;
  }

  public void setSelect(String v)
  {
    mSelect = v;
  }

  public String getFieldName()
  {
    return mFieldName;
  }

  public void setFieldName(String v)
  {
    mFieldName = v;
  }

  public String getFieldPath()
  {
    return mFieldPath;
  }

  public void setFieldPath(String v)
  {
    mFieldPath = v;
  }

  public String getFieldType()
  {
    return mFieldType;
  }

  public void setFieldType(String v)
  {
    mFieldType = v;
  }

  /**
   * @return the field relative to its select; the field name when not set apart
   */
  public String getBindField()
  {
    // Only null falls back to the field name: with mBindField null and mFieldName "amount" the
    // result is "amount", but an empty string set through setBindField is returned as it is.
    return mBindField != null ? mBindField : mFieldName;
  }

  public void setBindField(String v)
  {
    mBindField = v;
  }

  public String getLabel()
  {
    return mLabel;
  }

  public void setLabel(String v)
  {
    mLabel = v;
  }

  public String getSortOrder()
  {
    return mSortOrder;
  }

  public void setSortOrder(String v)
  {
    mSortOrder = v;
  }

  public String getSortPriority()
  {
    return mSortPriority;
  }

  public void setSortPriority(String v)
  {
    mSortPriority = v;
  }

  public String getSectionName()
  {
    return mSectionName;
  }

  public void setSectionName(String v)
  {
    mSectionName = v;
  }

  public String getFormula()
  {
    return mFormula;
  }

  public void setFormula(String v)
  {
    mFormula = v;
  }

  public String getDerivedPath()
  {
    return mDerivedPath;
  }

  public void setDerivedPath(String v)
  {
    mDerivedPath = v;
  }

  public String getHeaderCellWidth()
  {
    return mHeaderCellWidth;
  }

  public void setHeaderCellWidth(String v)
  {
    mHeaderCellWidth = v;
  }

  public XMLElement getConditionalFormatting()
  {
    return mConditionalFormatting;
  }

  public void setConditionalFormatting(XMLElement v)
  {
    mConditionalFormatting = v;
  }

  public XMLElement getFormulaExpressionNode()
  {
    return mFormulaExpressionNode;
  }

  public void setFormulaExpressionNode(XMLElement v)
  {
    mFormulaExpressionNode = v;
  }

  public XMLElement getHeaderCell()
  {
    return mHeaderCell;
  }

  public void setHeaderCell(XMLElement v)
  {
    mHeaderCell = v;
  }

  public Element getPropertyTile()
  {
    return mPropertyTile;
  }

  public void setPropertyTile(Element v)
  {
    mPropertyTile = v;
  }

  public Element getSubtotalPropertyTile()
  {
    return mSubtotalPropertyTile;
  }

  public void setSubtotalPropertyTile(Element v)
  {
    mSubtotalPropertyTile = v;
  }

  public Element getTotalPropertyTile()
  {
    return mTotalPropertyTile;
  }

  public void setTotalPropertyTile(Element v)
  {
    mTotalPropertyTile = v;
  }

  public Element getSubtotalRowPropertyTile()
  {
    return mSubtotalRowPropertyTile;
  }

  public void setSubtotalRowPropertyTile(Element v)
  {
    mSubtotalRowPropertyTile = v;
  }

  public Element getTotalRowPropertyTile()
  {
    return mTotalRowPropertyTile;
  }

  public void setTotalRowPropertyTile(Element v)
  {
    mTotalRowPropertyTile = v;
  }

  public NodeList getPropertyList()
  {
    return mPropertyList;
  }

  public void setPropertyList(NodeList v)
  {
    mPropertyList = v;
  }

  public NodeList getHeaderPropertyList()
  {
    return mHeaderPropertyList;
  }

  public void setHeaderPropertyList(NodeList v)
  {
    mHeaderPropertyList = v;
  }

  public Map<String,String> getHeaderPropertyMap()
  {
    return mHeaderPropertyMap;
  }

  /**
   * Keeps the caller's map object itself, so later changes to it show through
   * getHeaderPropertyMap, and passing null makes that getter return null.
   */
  public void setHeaderPropertyMap(Map<String,String> v)
  {
    mHeaderPropertyMap = v;
  }

  public XDODataUtility getDataUtility()
  {
    return mDataUtility;
  }

  public void setDataUtility(XDODataUtility v)
  {
    mDataUtility = v;
  }

  public XMLElement getFormulaNode()
  {
    return mFormulaNode;
  }

  public void setFormulaNode(XMLElement formula)
  {
    mFormulaNode = formula;
  }

  /**
   * This assignment compiles only because an XDOElement is an XMLElement; both overloads write the
   * same field, so whichever is called last wins.
   */
  public void setFormulaNode(XDOElement formula)
  {
    mFormulaNode = formula;
  }

  /**
   * @return the aggregate function of a measure (sum, count, average, text...), the formula
   *         property
   */
  public String getFuncName()
  {
    // Reads the same field as getFormula, so setFormula also sets the function name returned here.
    return mFormula;
  }

  public void setFormulaAtGroup(XMLElement formula, int level)
  {
    // The level is boxed to an Integer key, and getFormulaAtGroup returns null for a level that
    // was never set.
    mGroupFormulas.put(level, formula);
  }

  public XMLElement getFormulaAtGroup(int level)
  {
    return mGroupFormulas.get(level);
  }

  /**
   * The field is a group (row dimension) of a table.
   */
  public void setGrouping()
  {
    mGrouping = true;
  }

  public boolean isGrouping()
  {
    return mGrouping;
  }

  /**
   * A key that is already present gets the new value.
   */
  public void putMeasureCellProperty(String key, String value)
  {
    mMeasureCellPropertyMap.put(key, value);
  }

  public Map<String,String> getMeasureCellPropertyMap()
  {
    return mMeasureCellPropertyMap;
  }

  public void addSubtotalProperty(String key, String value)
  {
    mSubtotalPropertyMap.put(key, value);
  }

  public Map<String,String> getSubtotalPropertyMap()
  {
    return mSubtotalPropertyMap;
  }

  public void addSubtotalRowProperty(String key, String value)
  {
    mSubtotalRowPropertyMap.put(key, value);
  }

  public Map<String,String> getSubtotalRowPropertyMap()
  {
    return mSubtotalRowPropertyMap;
  }

  public void addTotalProperty(String key, String value)
  {
    mTotalPropertyMap.put(key, value);
  }

  public Map<String,String> getTotalPropertyMap()
  {
    return mTotalPropertyMap;
  }

  public void addTotalRowProperty(String key, String value)
  {
    mTotalRowPropertyMap.put(key, value);
  }

  public Map<String,String> getTotalRowPropertyMap()
  {
    return mTotalRowPropertyMap;
  }

  /**
   * Format settings (formatMask, formatType, formatStyle).
   */
  public void addFormatInfo(String key, String value)
  {
    // Stored under the given key as it is; getFormatter reads back only the "formatMask" entry.
    mFormatMap.put(key, value);
  }

  public Map<String,String> getFormatMap()
  {
    return mFormatMap;
  }

  /**
   * @return the format mask of the values, null when none
   */
  public String getFormatter()
  {
    // A mask that is missing or empty both give null, so callers can test for null only: with
    // "formatMask" set to "" the result is null, and with "#,##0.00" that string is returned.
    String mask = mFormatMap.get("formatMask");
    return mask == null || mask.length() == 0 ? null : mask;
  }

  public void addCSSProperty(String key, String value)
  {
    mCSSMap.put(key, value);
  }

  public Map<String,String> getFieldCSSMap()
  {
    return mCSSMap;
  }

  /**
   * Kept unconverted; getFieldWidth converts it to pixels on each call.
   */
  public void setFieldWidthString(String w)
  {
    mFieldWidth = w;
  }

  public String getFieldWidthString()
  {
    return mFieldWidth;
  }

  public void setSubtotalWidthString(String w)
  {
    mSubtotalWidth = w;
  }

  public void setTotalWidthString(String w)
  {
    mTotalWidth = w;
  }

  /**
   * @return the width of the field's cells in pixels, 0 when not set
   */
  public int getFieldWidth()
  {
    // Converts through millipoints and back to pixels at 96 per inch: "96px" gives 72000
    // millipoints and then 72000 / 1000 * 96 / 72 = 96, "1in" also gives 96, "10" without a unit
    // is read as pixels and gives 10, and null, "auto" or "50%" give 0.
    return XDODataUtility.convertLengthForHtml(mFieldWidth);
  }

  public int getSubtotalWidth()
  {
    // Same conversion as getFieldWidth, applied to the subtotal width string; 0 when it was never
    // set.
    return XDODataUtility.convertLengthForHtml(mSubtotalWidth);
  }

  public int getTotalWidth()
  {
    // Same conversion for the total width string; 0 when it was never set or is not a length.
    return XDODataUtility.convertLengthForHtml(mTotalWidth);
  }
}
