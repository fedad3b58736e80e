package oracle.xdo.template.online.model.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.util.XDOFieldInfo;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xdo.template.online.model.util.XslModelContext;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * Base of the modelers that turn a table or crosstab of a template into the XSL that builds its
 * model tree (tree-model: R0 and C0 with d0..dn levels, tr rows and m measure cells) and its
 * decoration (tree-decoration). It keeps the fields of the rows, columns and measures, their
 * styles per level and in total, and the CSS properties of the cells' classes.
 */
public abstract class XDOXslModeler implements TagDef
{
  /** the document the model XSL is made in */
  protected XMLDocument mXslDoc;
  /** the document a model made of data is put in */
  protected XMLDocument mDomDoc;
  protected XDOModelStateManager mModelMgr;
  protected XslModelContext mModelContext;
  protected XslTemplateFactory mXslTemplateFactory;

  protected int m_rcnt = 0;
  protected int m_ccnt = 0;
  protected int m_mcnt = 0;
  protected String mCurrContextPath;

  protected Map<Integer,XDOFieldInfo> mRowFieldInfoMap = new TreeMap<Integer,XDOFieldInfo>();
  protected Map<Integer,XDOFieldInfo> mColFieldInfoMap = new TreeMap<Integer,XDOFieldInfo>();
  protected Map<Integer,XDOFieldInfo> mMeasureInfoMap = new TreeMap<Integer,XDOFieldInfo>();

  /** styles per level */
  protected Map<Integer,Map<String,String>> mMeasureLabelStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mRowHeaderStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mColHeaderStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mSubtotalColStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mSubtotalRowStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mMeasureSubtotalLabelStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mMeasureTotalLabelStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mColHeaderSubtotalStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mRowHeaderSubtotalStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mMeasureStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mMeasureSubtotalColStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mMeasureTotalColStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mMeasureSubtotalRowStyle = new HashMap<Integer,Map<String,String>>();
  protected Map<Integer,Map<String,String>> mMeasureTotalRowStyle = new HashMap<Integer,Map<String,String>>();
  /** styles of the whole item */
  protected Map<String,String> mGlobalSubtotalColLabelStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalSubtotalColStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalTotalColLabelStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalTotalColStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalSubtotalRowLabelStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalSubtotalRowStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalTotalRowLabelStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalTotalRowStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mGlobalStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mMeasureHeaderLabelStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mMeasureHeaderSubtotalLabelStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mMeasureHeaderTotalLabelStyle = new LinkedHashMap<String,String>();
  protected Map<String,String> mDefaultCellProperties = new LinkedHashMap<String,String>();

  /** CSS selector to its declarations ("{", "k:v;"..., "}") */
  protected Map<String,List<String>> mStylePropertyMap = new LinkedHashMap<String,List<String>>();

  private Map<String,String> mMarginProperties = new LinkedHashMap<String,String>();
  private String mModelID = "";

  public XDOXslModeler(XslModelContext context, XMLDocument xslDoc, XDOModelStateManager mgr)
  {
    mModelContext = context;
    mXslDoc = xslDoc;
    mModelMgr = mgr;
    mDomDoc = new XMLDocument();
    mXslTemplateFactory = new XslTemplateFactory(xslDoc);
  }

  public XDOModelStateManager getModelManager()
  {
    return mModelMgr;
  }

  /**
   * @return the document the model XSL is made in
   */
  public XMLDocument getDocument()
  {
    return mXslDoc;
  }

  public int getRowLevelCount()
  {
    return m_rcnt;
  }

  public int getColLevelCount()
  {
    return m_ccnt;
  }

  public int getNumberOfMeasures()
  {
    return m_mcnt;
  }

  public Map<Integer,XDOFieldInfo> getMeasureFieldInfoMap()
  {
    return mMeasureInfoMap;
  }

  public Map<String,List<String>> getStylePropertyMap()
  {
    return mStylePropertyMap;
  }

  public String getCurrentContextPath()
  {
    return mCurrContextPath;
  }

  public void setCurrentContextPath(String path)
  {
    mCurrContextPath = path;
  }

  public void setContextRoot(String path)
  {
    mModelContext.setContextRoot(path);
  }

  public String getModelID()
  {
    return mModelID;
  }

  public void setModelID(String id)
  {
    mModelID = id == null ? "" : id;
  }

  /**
   * @return the CSS selector of the model's table (class T + model id), with a trailing space
   */
  public String tableID()
  {
    return ".T" + mModelID + " ";
  }

  /**
   * @return the context path as the model reads it (its filters are already in it)
   */
  public String getFilteredContextPath(String path)
  {
    return path;
  }

  public void addMarginProperty(String key, String value)
  {
    mMarginProperties.put(key, value);
  }

  /**
   * @return the margins of the item, for the block that holds it
   */
  public Map<String,String> getMarginProperties()
  {
    return mMarginProperties;
  }

  /**
   * @return a model element (no namespace) of the XSL document
   */
  public XMLElement createElement(String name)
  {
    return (XMLElement)mXslDoc.createElement(name);
  }

  /**
   * @return xsl:name
   */
  public Element createXslElement(String name)
  {
    return mXslDoc.createElementNS(XslTemplateFactory.XSL_NS, "xsl:" + name);
  }

  /**
   * @return xsl:name with one attribute
   */
  public XMLElement createXslElement(String name, String attr, String value)
  {
    Element e = createXslElement(name);
    e.setAttribute(attr, value);
    return (XMLElement)e;
  }

  /**
   * @return the CSS declarations of the map: "{", "key:value;"..., "}"; empty for an empty map
   */
  public List<String> makePropertyList(Map<String,String> props)
  {
    return makeMergedProperties(props, null);
  }

  /**
   * @return the CSS declarations of props, with those of defaults whose keys props lacks
   */
  public List<String> makeMergedProperties(Map<String,String> props, Map<String,String> defaults)
  {
    Map<String,String> m = new LinkedHashMap<String,String>();
    if (defaults != null)
      m.putAll(defaults);
    if (props != null)
      m.putAll(props);
    List<String> l = new ArrayList<String>();
    for (Map.Entry<String,String> e : m.entrySet())
    {
      if (e.getValue() != null && e.getValue().length() > 0)
        l.add(e.getKey() + ":" + e.getValue() + ";");
    }
    if (!l.isEmpty())
    {
      l.add(0, "{");
      l.add("}");
    }
    return l;
  }

  /**
   * @param fieldInfos the fields of the section (levels 0..n-1)
   * @param cube the R0 or C0 element the section belongs to
   * @param section row-section or col-section
   * @param totalLabel the label of the section's grand total
   * @return the top level (d0) of the section, labelled with its grand total; the caller puts it
   *         into cube
   */
  public Element makeSectionNode(Object fieldInfos, Element cube, String section,
                                 String totalLabel)
  {
    Element d0 = createElement(D[0]);
    d0.setAttribute("section", section);
    if (totalLabel != null)
      d0.setAttribute("label", totalLabel);
    return d0;
  }
}
