/*
 * Turns a chart definition's key/value Property elements into a Graph or Gaugeset element tree,
 * and builds the XSL grouping fragments that feed that tree with data. processChartProperties
 * creates the root in mGraph and dispatches each key by the character found at a fixed position to
 * a process*Attribute method. Those methods write attributes onto child elements that
 * getPropertyElement creates once per Chart.Type and caches in mElemMap. The label and tuple
 * builders combine the measure and dimension lists inherited from NodeHelper into for-each-group,
 * variable and value-of elements; createTuple reads the var_k variables that makeForEachGroup
 * declares. setChart must be called before processChartProperties, and mGraph must be set before
 * any property element is requested.
 */
package oracle.xdo.template.online.model.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.model.api.Chart;
import oracle.xdo.template.online.model.chart.XDOChart;
import oracle.xdo.template.online.model.chart.XDOGaugeset;
import oracle.xdo.template.online.model.chart.XDOGraph;
import oracle.xdo.template.online.model.chart.XDOLocalGridData;
import oracle.xdo.template.online.model.dom.XDOProperty;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChartHelper extends NodeHelper
{
  /**
   * Maps a marker text place word to its MTP_ constant; only all-lower and all-upper spellings are
   * listed, so "Center" finds no entry.
   */
  static class MarkerTextPlaceMap extends HashMap<String,String>
  {
    public MarkerTextPlaceMap()
    {
      put("center",     "MTP_CENTER");
      put("CENTER",     "MTP_CENTER");
      put("outside",    "MTP_OUTSIDE_MAX");
      put("OUTSIDE",    "MTP_OUTSIDE_MAX");
      put("max_edge",   "MTP_MAXEDGE");
      put("MAX_EDGE",   "MTP_MAXEDGE");
      put("inside_min", "MTP_INSIDE_MIN"); 
      put("INSIDE_MIN", "MTP_INSIDE_MIN"); 
      put("inside_max", "MTP_INSIDE_MAX"); 
      put("INSIDE_MAX", "MTP_INSIDE_MAX"); 
    }    
  }
  
  /**
   * Shared by all instances; getMarkerPlace returns null for a value not listed, and
   * processPAttribute passes that result on unchanged.
   */
  static Map mMarkerTextPlaceMap = new MarkerTextPlaceMap();
  static String getMarkerPlace(String val)
  {
    return (String)mMarkerTextPlaceMap.get(val);    
  }

  /**
   * Maps gauge property keys to Gaugeset attribute names; applyGaugeProperties keeps rowLabel and
   * colLabel in fields and writes every other mapped name onto mGraph.
   */
  static class GaugesetAttrMap extends HashMap<String,String>
  {
    public GaugesetAttrMap()
    {
      put("gaugeType", "gaugeType");
      put("gaugeMaxValue", "maxValue");
      put("gaugeMinValue", "minValue");

      put("gaugeRowLabel", "rowLabel");
      put("gaugeColLabel", "colLabel");      
      put("gaugeAnimationOnDisplay", "animationOnDisplay");
    }    
  }

  static GaugesetAttrMap mGaugesetAttrMap = new  GaugesetAttrMap();

  /**
   * Root output element, Graph or Gaugeset, built by processChartProperties; every cached property
   * element is appended under it.
   */
  XDOElement mGraph = null;
  /**
   * Source chart: its chartGType property and gauge flag choose the root, and its Property
   * children feed applyGaugeProperties.
   */
  XDOChart mChart = null;

  /**
   * Filled by applyGaugeProperties; when mGaugeColLabel is set, makeColumnLabel returns it as
   * fixed text instead of building per-dimension value-of steps.
   */
  String mGaugeRowLabel = null;
  String mGaugeColLabel = null;  

  Element mGraphNodeParent = null;
  
  String mAltText = null;
  /**
   * XPath predicate added to the field of a "sum" measure in createTuple, so nodes whose text is
   * empty are left out; in XPath such a node counts as NaN and would make the whole sum NaN.
   */
  String mFilterEmptyElement = "[.!='']";
    
  /**
   * Holds one element per Chart.Type under mGraph, so repeated properties for the same type all
   * land on the same element instead of creating siblings.
   */
  Map<Chart.Type,Element> mElemMap =
         new HashMap<Chart.Type, Element>();
  /**
   * Properties that are not recognised as chart or gauge properties; setBlockProperties later
   * copies them onto a groups element.
   */
  Map<String,String> mBlkPrpMap =
         new HashMap<String, String>();
  
  String mChartWidth;
  String mChartHeight;

  /**
   * Switched to the gauge function name when processChartProperties builds a Gaugeset.
   */
  String mSvgType = "xdoxslt:chart_svg";

  XDOModelStateManager mMgr;
  
  public String getGaugeRowLabel()
  {
    return mGaugeRowLabel;
  }

  public String getGaugeColLabel()
  {
    return mGaugeColLabel;
  }
    
  /**
   * Base context path for grouping; makeForEachGroup, makeCompositeTuple and attachTupleTree fall
   * back to it when no row dimension path applies.
   */
  String mChartModelContextPath = ""; 
  public String getChartModelContextPath()
  {
   return mChartModelContextPath; 
  }

  public void setChartModelContextPath(String ctxPath)
  {
    mChartModelContextPath = ctxPath; 
  }

  public String getAltText()
  {
    return mAltText;
  }

  public Element getXSeparator()
  {
    return mXSeparator;
  }

  public Element getYSeparator()
  {
    return mYSeparator;
  }
  
  public void setXSeparator(Element separator)
  {
    mXSeparator = separator;
  }
  
  public void setYSeparator(Element separator)
  {
    mYSeparator = separator;
  }
  
  public Element getGraphNodeParent()
  {
    return mGraphNodeParent;
  }
  
  public void setGraphNodeParent(Element graphParent)
  {
    mGraphNodeParent = graphParent;
  }
  
  /**
   * @param chart
   */
  public void setChart(XDOElement chart)
  {
    mChart = (XDOChart)chart; 
  }
  
  /**
   * Only stored and returned by the two accessors that follow.
   */
  String mTopElementsDir = ""; 

  public String getTopElementsDirection()
  {
    return mTopElementsDir;
  }
  
  public void setTopElementsDirection(String direction)
  {
    mTopElementsDir = direction; 
  }
    
  /**
   * Count of entries in the inherited mMeasureInfo list; getFunctionAt and getMeasureFieldAt
   * accept indexes from 0 up to this count minus one.
   */
  public int getNumMeasures()
  {
    return mMeasureInfo.size();
  }
  
  /**
   * @param i
   * @return
   */
  public String getFunctionAt(int i)
  {
    // The element is cast to MeasureInfo; an index outside the list makes get throw.
    return ((MeasureInfo)mMeasureInfo.get(i)).getFuncName(); 
  }
  
  /**
   * @param i
   * @return
   */
  public String getMeasureFieldAt(int i)
  {
    return ((MeasureInfo)mMeasureInfo.get(i)).getLeafField();
  }

  /**
   * @return
   */
  public List<MeasureInfo> getMeasureInfoList()
  {
    return mMeasureInfo; 
  }  
  
  /**
   * @return
   */
  public List  getColumnDimensionInfoList()
  {
    return mColDimInfo;
  }
  
  /**
   * @return
   */
  public List  getRowDimensionInfoList()
  {
    return mRowDimInfo;
  }
  
  /**
   * Short graph type names used by the editor, mapped to graph type constants.
   */
  static class GraphTypeMap extends HashMap<String,String>
  { 
    public GraphTypeMap()
    {
      put("vbar", "BAR_VERT_CLUST");
      put("hbar", "BAR_HORIZ_STACK");
      put("line", "LINE_VERT_ABS");
      put("area", "AREA_VERT_ABS");
      put("3d",   "THREED_BAR");
      put("pie",  "PIE");
    }
  }
  static GraphTypeMap mGraphTypeMap = new GraphTypeMap();  
  
  /**
   * An unmapped value comes back unchanged, so a full constant may be given directly: "vbar" gives
   * BAR_VERT_CLUST, while "LINE_VERT_ABS" is returned as it is.
   */
  public String getGraphType(String val)
  {
    String v = (String)mGraphTypeMap.get(val);   
    return (v == null)? val : v;
  }
  
  /**
   * Passes "1" and "1" as the row and column counts. Field initializers run before this body, so
   * mLabelLegendMap already exists here; slots 0–4 hold legend label text, 5 the legend separator
   * and 6 the X separator.
   */
  public ChartHelper(IResultNodeFactory fac)
  {
    super(fac, "1", "1");
    mLabelLegendMap.put("chartLegendLabel1", new Integer(0));
    mLabelLegendMap.put("chartLegendLabel2", new Integer(1));
    mLabelLegendMap.put("chartLegendLabel3", new Integer(2));
    mLabelLegendMap.put("chartLegendLabel4", new Integer(3));
    mLabelLegendMap.put("chartLegendLabel5", new Integer(4));

    mLabelLegendMap.put("chartLegendLabelSeparator", new Integer(5));
    mLabelLegendMap.put("chartX1Separator", new Integer(6));    
  }

  /**
   * Filled only by the first constructor; an instance made with the three-argument constructor
   * finds no label keys, and setIfLabelProperty returns false for every key.
   */
  Map<String, Integer> mLabelLegendMap = new HashMap<String,Integer>();
  /**
   * Seven slots matching the indexes in mLabelLegendMap; setIfLabelProperty writes only slots 0–4,
   * and slots 5 and 6 keep their initial value unless changed elsewhere.
   */
  String[] mLabelProperties = {"", "", "", "", "", "", ""};

  /**
   * Returns true for any of the seven label keys, even with an empty value, which makes
   * processChartProperties skip its switch for that key. Text labels go to mLabelProperties.
   * Separators are quoted as XPath string literals and wrapped in an XSL variable:
   * chartX1Separator with "-" becomes variable X_SEP with select "'-'".
   */
  private boolean setIfLabelProperty(XslNodeFactory xslFac, String key, String  val)
  {
    boolean bRet;
    // label_legend properties
    Object obj = mLabelLegendMap.get(key);
    if (obj == null)
      return false;
    int index  = ((Integer)obj).intValue();
    // Indexes in the map run from 0 to 6, so this test holds for every key found.
    bRet = index > -1 && index < 7;
    if (bRet && (val != null) && (val.length() > 0))
    {
      if (index < 5)
      {
        mLabelProperties[index] = val;
      }
      else
      {
        val = "'" + val +"'";
        if (key.equals("chartX1Separator"))
        {
          String xsep = "X_SEP";
          mXSeparator = 
            xslFac.createVariableWithNameAndSelect(xsep, val);           
        }
        else if (key.equals("chartLegendLabelSeparator"))
        {      
          String ysep = "Y_SEP";
          mYSeparator = 
            xslFac.createVariableWithNameAndSelect(ysep, val);           
        }
      }
    }
    return bRet;
  }  

  /**
   * Accepts 0 to 6; any other index logs a warning and yields "".
   */
  public String getLabelPropertyValueAt(int index)
  {
    if (index >= 0 && index <= 6)
    {
      return mLabelProperties[index];
    }
    else 
    {
      NodeHelper.sLog.warning("Wrong index for label properties!");
      return "";
    }
  }
  
  /**
   * XSL variable elements from setIfLabelProperty; the label builders refer to them as "$" plus
   * their name attribute.
   */
  Element mXSeparator = null, mYSeparator = null; 
  public String getXDimensionSeparator()
  {
    return getLabelPropertyValueAt(6);
  }

  public String getYDimensionSeparator()
  {
    return getLabelPropertyValueAt(5);
  }

  
  /**
   * Does not fill mLabelLegendMap, so label and separator keys fall through to the character
   * switch.
   */
  public ChartHelper(IResultNodeFactory fac, String rows, String cols)
  {
    super(fac, rows, cols);
  }
  public String getBlockProperty(String key)
  {
    return mBlkPrpMap.get(key);
  }
  public void putBlockProperty(String key, String data)
  {
    mBlkPrpMap.put(key, data);
  }
  /**
   * Sets each collected block property as an attribute of groups; a later put for the same key
   * replaces the earlier value, and the order follows HashMap iteration.
   */
  public void setBlockProperties(XDOElement groups)
  {
    Iterator it = mBlkPrpMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry ent = (Map.Entry)it.next();
      groups.setAttribute((String)ent.getKey(), (String)ent.getValue());
    }
  }
  /**
   * @param graph
   */
  public void setGraph(XDOElement graph)
  {
    mGraph = graph;
  }
  /**
   *
   * @return helper type of a chart
   */
  public int getHelperType()
  {
    return 100; 
  }
  /**
   * @return chart width
   */
  public String getChartWidth()
  {
    return mChartWidth;
  }
  
/**
 * @return chart height 
 */
  public String getChartHeight()
  {
    return mChartHeight;
  }
  
  /**
   * @param ctx
   * @param type
   * @param id
   * @return child element  
   */
  private XDOElement makeChildElement(XDOElement ctx, Chart.Type type, String id)
  {
    // Creates a new element on every call with no cache, so two properties for the same series
    // give two Series elements carrying the same id.
    XDOElement child = (XDOElement)mFactory.createElement(type.getTypeName());        
    ctx.appendChild(child);
    child.setAttribute("id", id);
    return child; 
  }
  
  // local cache for property instantation for repeated usage
  public XDOElement getPropertyElement(Chart.Type type)
  { 
    // Creates the element lazily, appends it to mGraph and caches it; mGraph must already be set
    // or the append fails.
    Element obj = mElemMap.get(type);
    if (obj == null)
    {
      obj = mFactory.createElement(type.getTypeName());
      mGraph.appendChild((XDOElement)obj);
      mElemMap.put(type, obj);
    }
    return (XDOElement)obj;   
  }
    
  /**
   * Shares mElemMap with getPropertyElement, so whichever of the two is called first for a type
   * decides which element both return later; this one builds it through the factory's document
   * node.
   */
  public Element getGraphChildElement(Chart.Type type)
  {
    Element obj = mElemMap.get(type);
    if (obj == null)
    {
      obj = mFactory.getDocumentNode().createElement(type.getTypeName());
      mGraph.appendChild(obj);
      mElemMap.put(type, obj);
    }
    return obj; 
  }

  /**
   * Reuses the first GraphFont child of the type's element and creates one only when none exists,
   * so every font key for a type edits a single GraphFont.
   */
  public XDOElement getGraphFont(Chart.Type type)
  {
    XDOElement parent = getPropertyElement(type);
    NodeList nodes = parent.getChildrenByTagName("GraphFont"); 
    XDOElement graphFont = null; 
    if (nodes == null || nodes.getLength() == 0 )
    {
      graphFont = mFactory.createElement("GraphFont");
      parent.appendChild(graphFont);
    }
    else
      graphFont = (XDOElement)nodes.item(0);
    return graphFont;
  }
  /**
   * @return graph element
   */
  public XDOElement getGraph()
  {
    return mGraph; 
  }
  
  /**
   * Maps a style name to a style resource path. "default" gives "", which processGAttribute then
   * skips; an unknown name is returned unchanged; a null argument throws on equals.
   */
  public static String getChartStyle(String x)
  {
    if (x.equals("default"))
      x = "";    
    else if (x.equals("april"))
      x = "/oracle/dss/graph/styles/april.xml";   
    else if (x.equals("autumn"))
      x = "/oracle/dss/graph/styles/autumn_simple.xml";
    else if (x.equals("bw")) 
      x = "/oracle/dss/graph/styles/blackwhite.xml";
    else if (x.equals("comet"))
      x = "/oracle/dss/graph/styles/comet.xml";
    else if (x.equals("confetti"))
      x = "/oracle/dss/graph/styles/confetti.xml";
    else if (x.equals("earth"))
      x = "/oracle/dss/graph/styles/earth.xml";
    else if (x.equals("executive"))
      x = "/oracle/dss/graph/styles/executive.xml";
    else if (x.equals("financial"))
      x = "/oracle/dss/graph/styles/financial.xml";
    else if (x.equals("glass"))
      x = "/oracle/dss/graph/styles/glass.xml";
    else if (x.equals("nautical"))
      x = "/oracle/dss/graph/styles/nautical.xml";
    else if (x.equals("projection"))
      x = "/oracle/dss/graph/styles/projection.xml";
    else if (x.equals("regatta"))
      x = "/oracle/dss/graph/styles/regatta_simple.xml";
    else if (x.equals("southwest"))
      x = "/oracle/dss/graph/styles/southwest.xml";
    return x; 
  }
  
  /**
   * Turns on automatic scaling of the value axes.
   */
  private void init()
  {
    // Runs before the property loop, so these axis elements are created first under mGraph, and
    // processAxisMaxMin and processAxisTickStep can later reset the flags to "false" when explicit
    // values arrive.
    XDOElement y1Axis = getPropertyElement(Chart.Y1AXIS);
    XDOElement y2Axis = getPropertyElement(Chart.Y2AXIS);    
    y1Axis.setAttribute("axisMinAutoScaled", "true");
    y1Axis.setAttribute("axisMaxAutoScaled", "true");
    y1Axis.setAttribute("majorTickStepAutomatic", "true");
    y2Axis.setAttribute("axisMinAutoScaled", "true");
    y2Axis.setAttribute("axisMaxAutoScaled", "true");
    y2Axis.setAttribute("majorTickStepAutomatic", "true");
  }
  
  public String getSvgType()
  {
    return mSvgType;
  }

  /**
   * Reads mChart's Property children rather than the list passed to processChartProperties. "alt"
   * is stored even when empty; any other empty value is skipped. Mapped keys go to fields or
   * mGraph attributes; unmapped keys starting with "gauge" are handled by their suffix; the rest
   * become block properties.
   */
  private void applyGaugeProperties(IResultNodeFactory fac, Element gauge)
  {
    NodeList     children;
    XDOProperty  prop;
    String       k, v;
    XDOElement   imageSize;

    children       = mChart.getChildrenByTagName("Property");
    int len        = children.getLength();
    // ImageSize is appended before the loop so width and height keys have an element to write to.
    imageSize      = (XDOElement) fac.createElement("ImageSize");

    mGraph.appendChild(imageSize);

    // Only logs a warning; with no properties the loop below runs zero times and the gauge keeps
    // its defaults.
    if (children == null || len == 0)
    {
      sLog.warning("This gauge has no properties.");
    }

    // Tracks threshold elements by their digit, so a fill colour key and a max value key for the
    // same threshold edit one element.
    Map<String, Element> thresholds = new HashMap<String, Element>();
    Element childIndicator = null, childIndicatorBar = null, childThreshold;
    for (int i = 0; i < len; i++)
    {
      prop = (XDOProperty) children.item(i);
      k = prop.getAttribute("key");
      v = prop.getAttribute("value");

      if ("alt".equals(k))
      {
        mAltText = v;
        continue;
      }

      if (v == null || v.length() == 0)
      {
        continue;
      }

      String attrKey = mGaugesetAttrMap.get(k); 
      if ("rowLabel".equals(attrKey))
      {
        mGaugeRowLabel = (String) v;
      }
      else
      {
        if ("colLabel".equals(attrKey))
        {
          mGaugeColLabel = (String) v;
        }      
        else if (attrKey != null && (attrKey.length()  > 0))
        {        
          // handle ui valid cases first         
          if (attrKey.endsWith("Value"))
          {
            if (attrKey.equals("maxValue") && (v == null || v.length() == 0))
              v = "10000000";
            if (attrKey.equals("minValue") && (v == null || v.length() == 0))
               v = "0";   
          }
          mGraph.setAttribute(attrKey, v);          
        }          
        else if (k != null && k.startsWith("gauge"))
        {
          // Strips the five-letter "gauge" prefix: "gaugeWidth" gives "Width".
          String k0 = k.substring(5);
          
          if (k0.equals("Width"))
          {
            v = chartSizeConversion(v, getLengthScalor());
            mChartWidth = v;
            imageSize.setAttribute("width", v);
          }
          else if (k0.equals("Height"))
          {
            v = chartSizeConversion(v, getLengthScalor());
            mChartHeight = v;
            imageSize.setAttribute("height", v);
          }
          else if (k0.startsWith("Indicator"))
          {
            XMLDocument doc = (XMLDocument) fac.getDocumentNode();            
            // Drops "Indicator" and lowercases the first remaining letter: "gaugeIndicatorColor"
            // gives attribute "color". The key needs text after "Indicator", since substring(0, 1)
            // of an empty string throws.
            String  indicatorAttr = k0.substring(9);
            indicatorAttr = indicatorAttr.substring(0, 1).toLowerCase() + indicatorAttr.substring(1);

            // Indicator and IndicatorBar are each created once per call, with an SFX colour fill
            // child, and every indicator key is written to both of them.
            if (childIndicator == null)
            {
              childIndicator = doc.createElement("Indicator");
              gauge.appendChild(childIndicator);
              Element sfx = doc.createElement("SFX");
              sfx.setAttribute("fillType", "FT_COLOR");            
              childIndicator.appendChild(sfx);
            }
            childIndicator.setAttribute(indicatorAttr, v);

            if (childIndicatorBar == null)
            {
              childIndicatorBar = doc.createElement("IndicatorBar");
              gauge.appendChild(childIndicatorBar);
              Element sfx = doc.createElement("SFX");
              sfx.setAttribute("fillType", "FT_COLOR");
              childIndicatorBar.appendChild(sfx);
            }
            childIndicatorBar.setAttribute(indicatorAttr, v);
          }
          else if (k0.startsWith("Background"))
          {
            XMLDocument doc = (XMLDocument) fac.getDocumentNode();
            // A new Background element is appended for each background key.
            Element bg = doc.createElement("Background");
            gauge.appendChild(bg);
            bg.setAttribute("fillColor", v);
          }
          else if (k0.startsWith("Threshold"))
          {
            XMLDocument doc = (XMLDocument) fac.getDocumentNode();
            // "gaugeThreshold2FillColor" gives k0 "Threshold2FillColor", threshold digit "2" and
            // element index "1"; a FillColor suffix sets fillColor, and any other threshold key
            // sets thresholdMaxValue.
            childThreshold = makeThresholdElement(thresholds, doc, gauge, k0);
          
            if (k0.endsWith("FillColor"))
            {                          
              childThreshold.setAttribute("fillColor", v);          
            }
            else
            {    
              childThreshold.setAttribute("thresholdMaxValue", v);
            }
          }              
        }
        else
        {
          putBlockProperty(k, v);
        }
      }        
    } 
  }

  
  private Element makeThresholdElement(Map<String, Element> thresholds, XMLDocument doc,
                                       Element gauge, String k0)
  {
    // Takes the single character after "Threshold", so only thresholds 1 to 9 can be addressed; a
    // non-digit makes parseInt throw NumberFormatException.
    String index = k0.substring(9, 10);
    Element childThreshold = thresholds.get(index);
    if (childThreshold == null)
    {      
     childThreshold = doc.createElement("Threshold");
     gauge.appendChild(childThreshold);
     // Stored zero-based: threshold "1" gets index "0".
     childThreshold.setAttribute("index", String.valueOf(Integer.parseInt(index) - 1));
     thresholds.put(index, childThreshold);
    }
    return childThreshold;
  }
  
  /**
   * this mthod transform graph node property to DSS XVIZX format
   * @param fac
   * @param xslFactory
   * @param properties
   * @return result DSS XVIZX format
   */
  public XDOElement processChartProperties(IResultNodeFactory fac,
                                           IResultNodeFactory xslFactory, 
                                           NodeList properties)
  {
    // Read through the inherited getPropertyValue; a value starting with "GAUGE" chooses a gauge
    // even when the chart itself is not flagged as one.
    String chartType = getPropertyValue(mChart, "chartGType");
    
    if (mChart.isGaugeType() ||
        (chartType != null) && (chartType.startsWith("GAUGE")))
    {
      // The gauge branch builds Gaugeset, then a Gauge holding a visible LegendArea, and applies
      // mChart's gauge properties right away.
      mGraph = fac.createElement("Gaugeset");
      
      mSvgType = "xdoxslt:gauge_svg";
      XMLDocument doc = (XMLDocument) fac.getDocumentNode();
      Element gauge = (Element) doc.createElement("Gauge");
      Element legendArea = (Element) doc.createElement("LegendArea");
      legendArea.setAttribute("visible", "true");
      gauge.appendChild(legendArea);      
      mGraph.appendChild(gauge);
      applyGaugeProperties(fac, gauge);
    }
    else
    {
      mGraph = (XDOElement)fac.createElement("Graph");
    }
       
    XslNodeFactory xslFac = (XslNodeFactory)xslFactory;
    // Lets code that only holds the element get back to this helper.
    mGraph.setUserObject(this);
    String key, val;
    int sz = properties.getLength();
    XDOElement    imageSize;
        
    // The passed property list is read only when the root is an XDOGraph; a Gaugeset returns with
    // just its gauge properties applied.
    if (mGraph instanceof XDOGraph)
    {
      init();
      imageSize = (XDOElement)fac.createElement("ImageSize");
      mGraph.appendChild(imageSize);

      for (int k = 0; k < sz; k++)
      {
        key = ((XDOElement)properties.item(k)).getAttribute("key");
        val = ((XDOElement)properties.item(k)).getAttribute("value");
        if ("alt".equals(key))
        {
          mAltText = val;
          continue;
        }
        // Keys shorter than six characters cannot have the dispatch character at index 5 and are
        // skipped.
        if (key.length() < 6)
        {
          sLog.finer("Unsupported graph property: " + key);
          continue;
        }
      
        // Keys without the "chart" prefix either set the node filter or are kept as block
        // properties.
        if (!key.substring(0, 5).equals("chart")) 
        {
          // It is possible for other attributes are allowed
          if(key.equals("filter")) 
          {
            setNodeFilter(val);           
          }
          else 
          {
            putBlockProperty(key, val);            
          } 
          continue;
        }

        // Label keys are consumed first; otherwise the character after "chart" picks the handler,
        // so "chartGType" has 'G' at index 5 and goes to processGAttribute.
        if (!setIfLabelProperty(xslFac, key, val))
        switch(key.charAt(5))
        {
        
          case 'S': 
           processSAttribute(key, val);
           break;
         
          case 'T':                      
            // "chartTitle" is ten characters, so the tail passed on starts with the letter that
            // processTitle switches on.
            processTitle(Chart.TITLE, key.substring(10), val);
            break;
                      
          case 'X':
             processXAttribute(key, val);
             break;
          
          case 'Y':
            processYAttribute(key, val);
            break;
          
          case 'L':
            processLAttribute(key, val);
            break;
          
          case 'P':
            processPAttribute(key, val);
            break;
            
          case 'G':
            processGAttribute(key, val);
            break;
            
          case 'W':            
            // Converted with the inherited chartSizeConversion and scale, kept for getChartWidth
            // and also written onto ImageSize.
            mChartWidth = chartSizeConversion(val, getLengthScalor()); 
            imageSize.setAttribute("width", mChartWidth);
            break;
  
          case 'H':
            mChartHeight = chartSizeConversion(val, getLengthScalor());
            imageSize.setAttribute("height", mChartHeight);
            break;
     
          case 'B':
            processBAttribute(key, val);
           break;
           
          case 'A':
            if ("chartAnimationOnDisplay".equals(key))
              mGraph.setAttribute("animationOnDisplay", val);
            break;
            
          // Any other character at index 5 is logged and ignored.
          default:
           sLog.warning("For all others: " + key);
           break;
         } // end of key.charAt(5) switch
      }
      return mGraph;
    } // end of if (mGraph instanceof XDOGraph)

    return mGraph;     
  } 
  
  /**
   * Expects "chartSeries" (11 characters), a one-digit series number and then a selector letter:
   * "chartSeries2color" has length 17, digit "2" gives Series id "1", and 'c' sets color. Series
   * past 9 cannot be addressed, and a non-digit throws NumberFormatException.
   */
  private void processSAttribute(String key, String val)
  {
    if (key.length() < 17 )
    {      
      sLog.info("Unsupported property key: " +  key);
      return;
    }
    XDOElement seriesItems = getPropertyElement(Chart.SERIES_ITEMS);
    String i1 = key.substring(11,12); 

    int i0 = Integer.parseInt(i1, 10)-1;
                
    String idValue = Integer.toString(i0);
                            
    // The selector letters are case-sensitive: 'c' sets color and 'C' sets markerType.
    if (key.charAt(12) == 'c')
    {
      makeChildElement(seriesItems, Chart.SERIES, idValue) 
        .setAttribute("color",  val);                
    }
    else if (key.charAt(12) == 'p')
    {
      makeChildElement(seriesItems, Chart.SERIES, idValue) 
      .setAttribute("pieSliceExplode",  val);
    }
    else if (key.charAt(12) == 'C')
    {
      makeChildElement(seriesItems, Chart.SERIES, idValue) 
        .setAttribute("markerType",  val);                
    }
    else
    {
      sLog.info("Unsupported property key: " + key);
    }      
  }
  
  private void processGAttribute(String key, String val)
  {
    sLog.finer("Global attributes under Graph: " + key);
    // Index 6 is the first character after "chartG".
    switch(key.charAt(6))
    {
      case 'S':
      {
        String path = getChartStyle(val);
        if (path != null &&  path.length() > 0)
          mGraph.setAttribute("stylePath", path);
        break;
      }

      case 'A':
      {
        if (key.charAt(8) == 't')
          mGraph.setAttribute("graphicAntialiasing", val);             
        else
          sLog.info("Unsupported property: " + key);      
          
        break;
      }
      
      case 'T':
      {
        // With 'T' at index 6, an 'x' at index 8 selects text antialiasing; otherwise only the
        // exact tail "GType" sets the graph type.
        if (key.charAt(8) == 'x')
        {
          mGraph.setAttribute("textAntialiasing", val);
          break;
        }

        if (!key.substring(5).equals("GType"))
        {          
          sLog.info("Unsupported property: " + key);
          break;
        }
          
        String v = getGraphType(val); 

        // When the root is a Gaugeset and the value is longer than six characters, the first six
        // characters are dropped.
        if ((mGraph instanceof XDOGaugeset) && (v != null) && (v.length() > 6))
          mGraph.setAttribute("gaugeType", v.substring(6)); // remove the GAUGE_ on the begin
        else
          mGraph.setAttribute("graphType",v);
  
        break;        
      }

     case 'P':
     {
        // Attribute name is the key from index 6 with its first letter lowercased: a key
        // chartGP... gives an attribute p..., and the 'D' case below does the same.
        String init = key.substring(6,7).toLowerCase();
        String name = init + key.substring(7);
        mGraph.setAttribute(name, val);
        break;
     }

      case 'E':
      {
        // Only the exact string "true" turns on the gradient; any other value gives SE_NONE.
        String effect = val.equals("true") ? 
                        "SE_AUTO_GRADIENT" : "SE_NONE";
        mGraph.setAttribute("seriesEffect", effect);
        break;
      }

      case 'D':
      {             
        String init = key.substring(6,7).toLowerCase();
        String name = init + key.substring(7);
        mGraph.setAttribute(name, val);
        break;     
      }

      default:
        break;

    }
  }  

  
  /**
   * @param context
   * @param keyTail
   * @param val
   */
  private void processTitle(Chart.Type context, 
                            String keyTail, String val)
  {
    // The first letter of the tail decides the attribute: 'T' sets the text, 'H' and 'V' become
    // attributes named with a lowercased first letter, and an 'R...' tail gives attribute
    // "textR..." whose value is prefixed, so "90" becomes "TR_HORIZ_ROTATE_90".
    switch(keyTail.charAt(0))
    {
      case 'T':        
        getPropertyElement(context).setAttribute("text", val);         
        break;

     case 'F':
       processFont(context, keyTail, val);
       break;
             
     case 'H':
       getPropertyElement(context)
                     .setAttribute("h" + keyTail.substring(1), val);
       break;

     case 'R':
      getPropertyElement(context)
          .setAttribute("text" + keyTail.substring(0), 
                        "TR_HORIZ_ROTATE_" + val);
      break;

     case 'V':
      getPropertyElement(context)
        .setAttribute("v" + keyTail.substring(1), val);
      break;

     default:
       sLog.warning("In processTitle: not supported: " + keyTail);
       break;
    }
  }

  
/**
 * @param key
 * @param val
 */
  private void processXAttribute(String key, String val)
  {
    
    // Keys too short for index 7 are only logged and change nothing.
    if (key.length() < 8)
    {
      sLog.severe("Chart property key length is less than 8!");          
    }
    else
    {
      // Index 7 is the first character after the seven-character "chartX1" prefix.
      switch (key.charAt(7))
      {  
        case 'L':
        {        
          // Only makes sure the O1AXIS element exists; no attribute is set.
          getPropertyElement(Chart.O1AXIS);
          break;
        }
        
        case 'F':
        { 
            processFont(Chart.O1TICK_LABEL, key.substring(7), val);
            break;
        }
  
        case 'T':
        {                    
          // "chartX1Title" is twelve characters, which is why the tail starts at index 12; other
          // title keys write to the O1 title.
          Chart.Type ct1 = key.startsWith("chartX1Title") ? 
                           Chart.X1TITLE : Chart.O1TITLE;
          processTitle(ct1, key.substring(12), val);
          break;
        }
       
        case 'M': 
          break;
          
       default:
         sLog.finer("for all others in processXAttribute not supported: " + key);
         break;
      }    
    } // end of if (key.length() < 8) else
  }

  /**
   * Makes both fill and border opaque or transparent together; callers pass "false" before setting
   * a colour or visibility so that setting takes effect.
   */
  private void applyAreaTransparentProperty(Element property,
                                            String fillFlag, String borderFlag)
  {
    property.setAttribute("fillTransparent", fillFlag);
    property.setAttribute("borderTransparent", borderFlag);
    
  }
  
  
/**
 * @param key
 * @param val
 */
  private void processLAttribute(String key, String val)
  {
    // "chartLegend" is eleven characters, so index 11 is the first letter after it; with the first
    // constructor the legend label keys never arrive here because setIfLabelProperty consumes
    // them.
    switch (key.charAt(11))
    {
      case 'L':
      {       
        getPropertyElement(Chart.LEGEND_AREA).
             setAttribute("position", "LAP_" + val);
        break;
      }
      
      case 'F':
      {
        processFont(Chart.LEGEND_TEXT, key.substring(11), val);
        break;
      }
      
      case 'V':
      {
        XDOElement  legend_area = getPropertyElement(Chart.LEGEND_AREA);
        // Clears both transparency flags before applying visibility.
        applyAreaTransparentProperty(legend_area, "false", "false");
        legend_area.setAttribute("visible", val);
        break;
      }                
      
      case 'H':
      {
        getPropertyElement(Chart.LEGEND_TEXT).setAttribute("horizontalAlignment", val);
        break;
      }
      
      case 'B':
        // The letter after 'B' chooses the target: 'o' sets borderColor and 'a' sets fillColor;
        // any other letter sets nothing.
        if (key.charAt(12) == 'o')
         getPropertyElement(Chart.LEGEND_AREA).
         setAttribute("borderColor", val);
        
        if (key.charAt(12) == 'a')
         getPropertyElement(Chart.LEGEND_AREA).
         setAttribute("fillColor", val);
        
        break;

      default:
        sLog.finer("for all others in processXAttribute not supported: " + key);
        break;
    }   
  }
  
/**
 * @param key
 * @param val
 */
  private void processBAttribute(String key, String val)
  {
    // The key is not inspected; every B key sets the background fill colour and appends one more
    // SFX colour fill child.
    XDOElement bg = getPropertyElement(Chart.BACKGROUND);
    bg.setAttribute("fillColor", val);
    Element sfx = bg.getOwnerDocument().createElement("SFX");
    sfx.setAttribute("fillType", "FT_COLOR");
    bg.appendChild(sfx);
  }
/**
 * @param key
 * @param val
 */
  private void processPAttribute(String key, String val)
  {
    String tag = key.substring(5);
    Chart.Type ty;
    Element child;
    

    // Pie label visibility is handled here and returns early; other PieLabel keys fall through to
    // the switch below, since "chartPieLabel" and "chartPlotArea" are both thirteen characters
    // long.
    if (tag.startsWith("PieLabel"))
    {
      ty = (Chart.Type)Chart.mMap.get("PieLabel");
      child = getGraphChildElement(ty);
      if (tag.endsWith("Visible"))
      {
        child.setAttribute("visible", val);      
        return; 
      }
    }
      
    switch (key.charAt(13))
    {
    
      case 'D':
      {
        XDOElement parent = getPropertyElement(Chart.MARKER_TEXT);              
        // The character at index 22 picks font, visibility or marker text place; a place value is
        // translated through getMarkerPlace first.
        if (key.charAt(22) == 'F')                
          parent = processFont(Chart.MARKER_TEXT, key.substring(22), val); 
        else {
          String attr = "visible";
          if (key.charAt(22) != 'V')
          {
            attr = "markerTextPlace";
            val = getMarkerPlace(val);                        
          }
          parent.setAttribute(attr, val);
        }
        break;
      }
      
      case 'X':
      {
        XDOElement X1MajorTick = getPropertyElement(Chart.X1MAJOR_TICK);
        // The attribute is chosen by the character at index 19 inside setMajorTickAttribute.
        setMajorTickAttribute(X1MajorTick, key, val);
        break;
      }

      case 'Y':
        processPlotAreaYAttribute(key, val);
        break;
      

      case 'B':
      {
        XDOElement plotArea = getPropertyElement(Chart.PLOT_AREA);
        XMLDocument doc = (XMLDocument) plotArea.getOwnerDocument();
        // Each plot area colour key appends another SFX colour fill child to the plot area.
        Element sfx = doc.createElement("SFX");
        sfx.setAttribute("fillType", "FT_COLOR");
        plotArea.appendChild(sfx);             
        
        applyAreaTransparentProperty(plotArea, "false", "false");

        // An 'a' at index 14 gives fillColor; any other letter gives borderColor.
        String attr = (key.charAt(14) == 'a') ? "fillColor" : "borderColor";
        plotArea.setAttribute(attr, val);        
        break;
      }

      default:        
        sLog.warning("In processPAttribute, Not supported property key: " + key);
        break;
    }  
  }

  
/**
 * @param pa
 * @param key
 * @param val
 */
  private void setMajorTickAttribute(XDOElement pa, String key, String val)
  {
    String attr = "";
    // Index 19 selects the attribute: 'V' gives visible, 'C' lineColor and 'L' lineWidth.
    switch (key.charAt(19))
    {
      case 'V': 
       attr = "visible";
       break;
       
      case 'C':
       attr = "lineColor";
       break;
      
      case 'L':
       attr = "lineWidth";
       break;
        
      default:
       sLog.warning("In setMajorTickAttribute: not supported for " + key);
       break;
    }
    pa.setAttribute(attr, val);
  }


/**
 * @param ctx element type holding the GraphFont
 * @param keyTail font key, starting with "Font"
 * @param val
 * @return the GraphFont element
 */
  private XDOElement processFont(Chart.Type ctx, String keyTail, String val)
  {
    XDOElement parent = getGraphFont(ctx);
    
    // keyTail starts with the four letters "Font": exactly "Font" sets the font name, 'C' next
    // sets fontColor, and any other rest is lowercased, so "FontSize" sets "size".
    if (keyTail.length() == 4)
      parent.setAttribute("name", val);
    else
    {
      if (keyTail.charAt(4) == 'C')
      {
        parent.setAttribute("fontColor", val);
      }
      else
      {        
        String subStr0 = keyTail.substring(4);
        String subStr1 = subStr0.toLowerCase();            
        parent.setAttribute(subStr1, val);
      } 
    }
    return parent;  
  }
    
/**
 * @param key
 * @param val
 */ 
  private void processYAttribute(String key, String val)
  {
   Chart.Type ty;
   XDOElement ft = null;
   // Index 6 is the axis digit: '1' picks Y1 and any other character picks Y2; index 7 picks the
   // handler.
   switch(key.charAt(7))
   {
    
     case 'F':
     {
      ty = key.charAt(6) == '1' ? Chart.Y1TICK_LABEL : Chart.Y2TICK_LABEL;
      ft = processFont(ty, key.substring(7), val);
      break;
     }
      
     case 'T':       
     {
       // An 'S' at index 11 marks a tick step key; other 'T' keys are titles whose tail follows
       // the twelve-character "chartY1Title".
       if (key.charAt(11) == 'S')
        processAxisTickStep(key, val);
       else 
       {
         ty = key.charAt(6) == '1' ? Chart.Y1TITLE : Chart.Y2TITLE;
         processTitle(ty, key.substring(12), val);
       }
       break;
     }     

     case 'L':
      processAxisLine(key, val);
      break;
      
     case 'M':
     {      
       processAxisMaxMin(key, val);
       break;
     }

     default:
       sLog.warning("In processYAttribute, not supported: " + key);
       break;
   }
   
  }
  
  
/**
 * @param key
 * @param val
 */   
   private void processAxisTickStep(String key, String val)
   {
    Chart.Type ty = key.charAt(6) == '1' ? Chart.Y1AXIS : Chart.Y2AXIS;                                      
    XDOElement ym = getPropertyElement(ty);
    if (val != null &&  val.length() > 0)
    {
      // A 15-character key such as chartY1TickStep gives attribute "majorTickStep". Any non-empty
      // value turns off automatic steps, even when the key length keeps the value itself from
      // being written.
      if (key.length() == 15)        
        ym.setAttribute("major" + key.substring(7), val);
    
      ym.setAttribute("majorTickStepAutomatic", "false");
    }       
   }
  
  
/**
 * @param key
 * @param val
 */
  private void processAxisMaxMin(String key, String val)
  {
    Chart.Type ty = key.charAt(6) == '1' ? Chart.Y1AXIS : Chart.Y2AXIS;                                      
    XDOElement ym = getPropertyElement(ty);
    if (val != null &&  val.length() > 0)
    {
      // A 15-character key such as chartY1MaxValue gives "axisMaxValue", and characters 7 to 9
      // give "axisMaxAutoScaled" set to "false", reversing what init set. Empty values leave auto
      // scaling on.
      if (key.length() == 15)        
        ym.setAttribute("axis" + key.substring(7), val);
    
      ym.setAttribute("axis" + key.substring(7, 10) + "AutoScaled", "false");
    }                    
  }

  
/**
 * @param key
 * @param val
 * 
 */
  private void processAxisLine(String key, String val)
  {
    Chart.Type ty = key.charAt(6) == '1' ? Chart.Y1AXIS : Chart.Y2AXIS;                                      
    XDOElement ym = getPropertyElement(ty);
    // Drops the eight-character "chartY1L" and restores a lowercase 'l': "chartY1LineColor" gives
    // "lineColor".
    ym.setAttribute("l" + key.substring(8), val);
  }
  
  private void processPlotAreaYAttribute(String key, String val)
  {
    // The axis digit follows "chartPlotAreaY" at index 14; only '1' and '2' are accepted.
    if ((key.charAt(14) == '1') || (key.charAt(14) == '2'))
    {
      Chart.Type tp = key.charAt(14) == '1' ? Chart.Y1MAJOR_TICK : Chart.Y2MAJOR_TICK; 
      XDOElement yMajorTick = getPropertyElement(tp);
      setMajorTickAttribute(yMajorTick, key, val);                  
    }
    else
    {            
      sLog.warning("Not supported graph property: " + key);
    }
    
  }
  
  
/**
 * @param node
 * @return selection path of the maximal common prefix path of three 
 * axises
 */
  public String getMaximalCommonPath(XDOLocalGridData node)
  {
    NodeList nd;
    XDOElement nr;
    NodeList nc, nd1, nd2, nd3;
    Element  dataVal, bind;    
    String path =  null;
    
    // Tries RowLabels first, then ColLabels, then the binding under DataValues, and returns the
    // first non-empty select found.
    nd = node.getChildrenByTagName("RowLabels");
    if (nd != null && nd.getLength() > 0)
    {              
        nr = (XDOElement )nd.item(0);             
        path = getSelectPath(nr);
        if (path != null && path.length() > 0)
          return path; 
    }
    
    if (path == null || path.length() == 0)
    {              
        // Assumes a ColLabels child exists whenever RowLabels gives no path.
        nc = node.getChildrenByTagName("ColLabels");
        nr = (XDOElement )nc.item(0);
        path = getSelectPath(nr);
        if (path != null && path.length() > 0)
          return path;                      
    }

    if (path == null || path.length() == 0)
    {
      nd = node.getChildrenByTagName("DataValues");
      dataVal = (Element )nd.item(0);
      // The repeatWith and binding lookups are made on the DataValues element itself, not on its
      // RowData child; a binding select returns its parent path.
      nd1 = ((XDOElement)dataVal).getChildrenByTagName("RowData");
      if (nd1 != null && nd1.getLength() > 0)
      {
        nd2 = ((XDOElement)dataVal).getChildrenByTagName("repeatWith");
        if (nd2 != null && nd2.getLength() > 0)
        {
          nd3 = ((XDOElement)dataVal).getChildrenByTagName("binding");
          if (nd3 != null && nd3.getLength() > 0)
          {
            bind = (Element )nd3.item(0); 
            path = bind.getAttribute("select");
            if (path != null && path.length() > 0)
            {
              return parentPath(path);  
            }       
          }
        }
      }
    }
      // No label, column or binding path gives null.
      return null;

  }

  /**
 * @param  xslNodeFactory
 * @return make column label  
 */
  public Element makeColumnLabel(IResultNodeFactory xslNodeFactory)
  {
    XDODocument doc = (XDODocument ) mFactory.getDocumentNode();    
    Element label = doc.createElement("Label");            

    // A gauge column label from applyGaugeProperties wins over the generated one.
    if (mGaugeColLabel != null)
    {
      ((XMLElement)label).setTextContent(mGaugeColLabel);
      return label;          
    }
    
    Element v; 
    int dim = mColDimInfo.size();

    // Uses the legend separator variable when one was declared, otherwise "$_SEP". With two column
    // dimensions the label holds value-of current()/TUPLE_MEMBER[0], the separator, then value-of
    // current()/TUPLE_MEMBER[1].
    String _SEP = "$_SEP";  // default separator    
    if (mYSeparator != null)
      _SEP = "$" + mYSeparator.getAttribute("name");
    
    for(int k = 0; k < dim; k++)
    {
      v = xslNodeFactory.createElement("value-of");     
      v.setAttribute("select", "current()/" + Chart.TUPLE_MEMBER[k]);
    
      label.appendChild(v);
      if (k < dim-1)
      {
        Element sep = xslNodeFactory.createElement("value-of");     
        sep.setAttribute("select", _SEP);        
        label.appendChild(sep);                
      }
    }    
    
    return label; 
  }
  
  
  public Element makeRowLabel(IResultNodeFactory xslNodeFactory, int dim)
  {    
    XDODocument doc = (XDODocument ) mFactory.getDocumentNode();    
    Element label = doc.createElement("Label");    
    Element v; 
    // Always refers to $X_SEP, whether or not an X separator variable was declared, and selects
    // tuple members relative to the context node.
    String _SEP =  "$X_SEP";
    for(int k = 0; k < dim; k++)
    {
      v = xslNodeFactory.createElement("value-of");     
      v.setAttribute("select", Chart.TUPLE_MEMBER[k]);    
      label.appendChild(v);
      if (k < dim-1)
      {
        Element sep = xslNodeFactory.createElement("value-of");     
        sep.setAttribute("select", _SEP);        
        label.appendChild(sep);                
      } 
    }      
    return label;           
  }

  
  public Element createLabel(IResultNodeFactory xslNodeFactory, 
                             int dim, boolean isRow)
  {   
    XDODocument doc = (XDODocument ) mFactory.getDocumentNode();    
    Element label = doc.createElement("Label");    
    
    // Rows use the X separator and columns the legend separator, each only when declared;
    // otherwise "$_SEP".
    String _SEP = "$_SEP";  // default separator    
    
    if (isRow && (mXSeparator != null))
      _SEP = "$" + mXSeparator.getAttribute("name"); 
    if (!isRow && (mYSeparator != null))
      _SEP = "$" + mYSeparator.getAttribute("name");
     
    for(int k = 0; k < dim; k++)
    {
      Element v = xslNodeFactory.createElement("value-of");
      // Reads the inherited mDimPaths for rows and mDimVars for columns, taking the first item of
      // each with [1].
      String varName = isRow ?  mDimPaths[k] : mDimVars[k];       
      v.setAttribute("select", varName + "[1]");          
      label.appendChild(v);
      if (k < dim-1)
      {
        Element sep = xslNodeFactory.createElement("value-of");           
        sep.setAttribute("select", _SEP); 
        label.appendChild(sep);                
      } 
    }      
    return label; 
  }

  public Element createMeasureCell(IResultNodeFactory xslNodeFactory, 
                                   String func, String measureField, int dim)
  {
    String pred = "";
    String grb;   
    DimensionInfo dimInfo;

    // Builds an and-joined predicate matching each column group-by to its dimension path: with dim
    // 2 it reads "g0=p0 and g1=p1".
    for (int k = 0; k < dim; k++)
    {
      dimInfo = (DimensionInfo)mColDimInfo.get(k); 
      grb = dimInfo.getGroupBy();
      pred += (grb + "=" + mDimPaths[k]);
      if (k < dim-1)
        pred += " and ";
    }

    XDODocument doc = (XDODocument ) mFactory.getDocumentNode();    
    Element cell = doc.createElement("Cell");      

    Element v = xslNodeFactory.createElement("value-of");     
    
    // without row dimensions the measure is aggregated over the context set
    String setStr = getRowDimension() == 0 ? "($ctxSet[" : "(current-group()[";
    
    // For sum with one row dimension this gives "sum(current-group()[g0=p0]/F)"; with no row
    // dimension the measure is aggregated over $ctxSet.
    String sel = func + setStr + pred 
                             + "]/" 
                             + measureField + ")";
    v.setAttribute("select", sel);                             
    cell.appendChild(v);    
    
    return cell;
  } 

  public void attachTupleTree(IResultNodeFactory xslNodeFactory, Element parent,
                                      XDOElement ctx, String varName, boolean isRow)
  {
    Element tupleTree = xslNodeFactory.createElement("variable");
    tupleTree.setAttribute("name", varName);    
    int cdim = getColumnDimension();
    int rdim = getRowDimension();

    // The tuple covers the row or column dimensions, and makeForEachGroup puts it inside the
    // innermost grouping level.
    Element tuple = createTuple(xslNodeFactory, isRow ? rdim : cdim, getChartModelContextPath());
    Element fg = makeForEachGroup(0, xslNodeFactory, ctx, tuple, isRow, true);    
    tupleTree.appendChild(fg);
    parent.appendChild(tupleTree);
  }  
  
  /**
   * @param node An element holding a repeatWith child
   * @return Select path of the first repeatWith child
   */
  public String getSelectPath(XDOElement node)
  {
    // Returns null when the node has no repeatWith child.
    NodeList  nl = node.getChildrenByTagName("repeatWith");
    String path = null;
    if (nl != null  && nl.getLength() > 0)
    {
      XDOElement rep = (XDOElement)nl.item(0);
      path = rep.getAttribute("select");
    }
    return path;
  }

    public Element  makeTuplesForEach(XslNodeFactory xslNodeFactory, int measureIndex)
    {
      XDODocument doc = (XDODocument ) xslNodeFactory.getDocumentNode();          
      Element cell = doc.createElement("Cell");

      // The value-of comes from mXslNodeFactory while the Cell comes from the argument's document;
      // the select is built by getMeasureValueOfSelect over $argv.
      Element velem = mXslNodeFactory.createElement("value-of"); 
      String  func = getMeasureValueOfSelect("$argv", measureIndex, false);
      velem.setAttribute("select", func);
            
      // Calls the four-argument overload, then appends the cell to the element it returns.
      Element forEach = makeTuplesForEach(xslNodeFactory, cell, velem, measureIndex);            
      forEach.appendChild(cell);   
      return forEach;
    }
        

    /**
     * @param index
     * @param xslNodeFactory
     * @param ctx
     * @param tuple
     * @param isRow
     * @param isTopLoop
     * @return for-each-group nodes for graphing
     */
   private Element makeForEachGroup(int index, IResultNodeFactory xslNodeFactory,
                                    XDOElement ctx, Element tuple, 
                                    boolean isRow,  boolean isTopLoop)
   {      
      // Recurses once per dimension index: the top level selects the context variable, inner
      // levels select current-group(), and the tuple is placed in the deepest loop.
      int rdim = mRowDimInfo.size();
      // Form fully dot path according the ctxSet
      List dimInfoList = isRow ? mRowDimInfo : mColDimInfo;
      DimensionInfo dimInfo = (DimensionInfo)dimInfoList.get(index);
      String rSelect = dimInfo.getSelect();
      Element forEachGroup = xslNodeFactory.createElement("for-each-group");
      String gb = dimInfo.getGroupBy();
      String sel = isTopLoop ? "$" + ctx.getAttribute("name"):
                              "current-group()"; 

      String currCtxPath = getChartModelContextPath();
      // Inner column loops under row grouping take their path relative to the last row dimension's
      // select.
      if (!isRow && !isTopLoop && rdim > 0)
        currCtxPath = getRowDimensionSelect(rdim - 1); 

      String groupBy = gb;
      // rowSelect: /ROW/ROW_PATH/DIM[1]
      // gb for dim0 : descendant::DIM[1] -- > ./child::DIM[1]
      // ctxPath = current-group(), currCtxPath = /ROW/ROW_PATH --> groupBy = gb
      // ctxPath = current-group()[1], currCtxPath = /ROW/ROW_PATH/DIM[1] -- > groupBy = ./child::*
      // ctxPath = current-group()[1], currCtxPath = /ROW/ROW_PATH/A[1] -- > groupBy = ./descendant::*
      // ctxPath = current-group()[1]/B[1], currCtxPath = /ROW/ROW_PATH/A[1] -- > groupBy = ./descendant::B
      String[] result =  XDOUtil.pathDifferenceOffsets(currCtxPath, rSelect);
      // When the path comparison yields nothing, select and group-by keep their plain forms;
      // otherwise result[2] is appended to the select and result[1] rewrites the group-by.
      String diff1 = (result == null ) ? "" : result[2];
      String diff2 = (result == null ) ? "" : result[1];    
      groupBy = XDOUtil.convertPath(groupBy, diff2);
      sel += diff1;
      
      forEachGroup.setAttribute("select", sel);
      forEachGroup.setAttribute("group-by", groupBy);

      // Sorts on the same group-by expression, with the dimension's data type and order.
      if (dimInfo.needSort())
      {
        Element sort  = xslNodeFactory.createElement("sort");  
        sort.setAttribute("select", groupBy);
        String data_type = dimInfo.getFieldType();      
        String sortOrder = dimInfo.getSortOrder();
        
        sort.setAttribute("data-type", data_type);
        sort.setAttribute("order", sortOrder);
        
        forEachGroup.appendChild(sort);
      }
      
      Element var = xslNodeFactory.createElement("variable");
      // Declares var_0, var_1 and so on, one per level, which createTuple reads as "$var_k[1]";
      // the tuple sits in the innermost loop, so every level's variable is in scope.
      var.setAttribute("name", "var_" + index);        

      var.setAttribute("select", groupBy); 
      forEachGroup.appendChild(var);     
      
      int dim = isRow ? getRowDimension() : getColumnDimension();
      // Stops recursing at the last dimension of the chosen kind and places the tuple there.
      if (index < dim-1)
      {
        Element innerFg = 
           makeForEachGroup(index+1, xslNodeFactory, ctx, tuple,  isRow, false);
        forEachGroup.appendChild(innerFg);  
      }
      else
      {
        forEachGroup.appendChild(tuple);
      }
      return forEachGroup; 
   }
    

    /**
     * @param xslNodeFactory
     *   
     */
    public Element makeCompositeTuple(IResultNodeFactory xslNodeFactory, int dim, 
                                      Element ctx, String varName, boolean isRow)
    {
      XDODocument doc = (XDODocument ) xslNodeFactory.getDocumentNode();    
      int cdim = getColumnDimension();
      int rdim = getRowDimension();   
      
      String groupCtxPath = getChartModelContextPath();

      // Only a variable named "r-tuples" takes the last row dimension's path as its measure
      // context.
      if (rdim > 0 && varName.equals("r-tuples"))
       groupCtxPath = getRowDimensionSelect(rdim - 1);  

      Element tuple = createTuple(xslNodeFactory, dim,  groupCtxPath); 
      
      // Row tuples with both row and column dimensions get an extra member, TUPLE_MEMBER[rdim],
      // holding a nested column for-each-group; its measures use the longer of the last column and
      // last row dimension paths.
      if (isRow && cdim >= 1 && rdim >= 1)
      { 
        Element secondMemeber = (Element) doc.createElement(Chart.TUPLE_MEMBER[rdim]);        
        tuple.appendChild(secondMemeber);
                        
        groupCtxPath = getColumnDimensionSelect(cdim - 1);
        String prevGroupCtxPath = getRowDimensionSelect(rdim - 1);
        if (prevGroupCtxPath.length() > groupCtxPath.length())
          groupCtxPath = prevGroupCtxPath; 
      
        Element innerTuple = createTuple(xslNodeFactory, cdim, groupCtxPath);
        // Not a top loop, so the nested grouping selects current-group() of the enclosing row
        // group.
        Element forEachGroup = makeForEachGroup(0, xslNodeFactory, (XDOElement) ctx, innerTuple, false, false);        
        secondMemeber.appendChild(forEachGroup);        
      }
            
      Element tupleTree = xslNodeFactory.createElement("variable");      
      
      tupleTree.setAttribute("name", varName);    

      Element fg = makeForEachGroup(0, xslNodeFactory, (XDOElement) ctx, tuple, isRow, true);

      tupleTree.appendChild(fg);       
      return tupleTree;    
    }      
  
  
    /**
     * @param xslNodeFactory
     * @param dim
     * @param groupCtxPath
     * @return a Tuple element represents the tuple definition
     */
    public Element createTuple(IResultNodeFactory xslNodeFactory, int dim, String groupCtxPath)
    {      
      // Dimension members come first as TUPLE_MEMBER[0..dim-1], followed by one MEASURE_MEMBER
      // element for each measure.
      int nMeasures = mMeasureInfo.size();
      
      XDODocument doc = (XDODocument ) xslNodeFactory.getDocumentNode();    
      String fld, func;
      Element tuple  = doc.createElement("tuple");
      
      for (int k = 0; k < dim; k++)
      {
        Element v    = doc.createElement(Chart.TUPLE_MEMBER[k]);
        Element val = xslNodeFactory.createElement("value-of");       
        // Reads the grouping key that makeForEachGroup declared at level k.
        val.setAttribute("select", 
                         "$var_" + k +"[1]");
        v.appendChild(val);
        tuple.appendChild(v);
      }  

         
      for (int j = 0; j < nMeasures; j++)
      {
        MeasureInfo measure = mMeasureInfo.get(j);
        XMLElement  formulaNode = measure.getFormulaNode();
        fld = measure.getLeafField();
        Element v    = doc.createElement(Chart.MEASURE_MEMBER[j]);
        Element val = xslNodeFactory.createElement("value-of");
        func = measure.getFormula();
        // Only "sum" gets the empty-value filter; other functions see the raw field.
        if ("sum".equals(func))
        {
          fld += mFilterEmptyElement;
        }

        String parentPath = "current-group()";
        // Not a calculated measure
        if (formulaNode == null)
        {      
          String fldPath = measure.getFieldPath();        
          // The field's context is its path minus the last step; a field path with no "/" makes
          // lastIndexOf return -1 and substring throw.
          String fldCtxPath = fldPath.substring(0, fldPath.lastIndexOf("/"));
          // When the field lies below the group context, the remainder d gives parentPath
          // "current-group()/d/", so the select reads "sum(current-group()/d//F)"; otherwise it
          // reads "sum(current-group()/F)".
          String diff = XDOUtil.pathMinus(fldCtxPath, groupCtxPath);        
          if (diff != null && diff.length() > 0)
          {
            parentPath = "current-group()" + "/" + diff + "/";                            
          }
          else
          {
            diff = XDOUtil.pathMinus(groupCtxPath, fldCtxPath);        
            if (diff != null && diff.length() > 0)
            { 
              //shouldn't happen as long as the currently ctx path is a part of the up-most
              // enclosing context path...
            }          
          } 
          val.setAttribute("select", func + "(" + parentPath + "/" 
                        + fld + ")");
        }
        else  // Calculated measure, and in this cases:
        {
          // A calculated measure may references other measures. These measures should be considered
          // as binded in a same context and obviously, all measure members in a context must have the 
          // binding path with the max depth, this means the current-group() is the leaf level. 
          Element var = doc.createElement("xsl:variable");
          // A calculated measure stores its expression tree in exprVar, evaluates it by calling
          // the evalExpr template into val, and then outputs $val.
          var.setAttribute("name", "exprVar");
          
          Element expr0 = XDOFormulaHelper.evaluateFormulaExpression(doc, formulaNode,
                                                              groupCtxPath, parentPath, null);
          // Without a formula expression, a plain aggregate over the field is used instead, so the
          // template call always has an expr element to read.
          if (expr0 == null)
          {
            expr0 = doc.createElement(XDOFormulaHelper.EXPR); 
            Element val0 = xslNodeFactory.createElement("value-of");            
            val0.setAttribute("select", func + "(" + parentPath + "/" 
                          + fld + ")");
            expr0.appendChild(val0);
          }
          var.appendChild(expr0);
          v.appendChild(var);
          
          Element varVal = doc.createElement("xsl:variable");          
          varVal.setAttribute("name", "val");         
          v.appendChild(varVal);
          
          Element callTemplate = doc.createElement("xsl:call-template");          
          callTemplate.setAttribute("name", "evalExpr");          
          varVal.appendChild(callTemplate);
          
          Element withParam = doc.createElement("xsl:with-param"); 
          withParam.setAttribute("name", "exprNode"); 
          withParam.setAttribute("select", "$exprVar/expr");
          callTemplate.appendChild(withParam);

          val.setAttribute("select", "$val");
        }       
        v.appendChild(val);
        tuple.appendChild(v);    
      }      
      
      return tuple;
    } 
}
