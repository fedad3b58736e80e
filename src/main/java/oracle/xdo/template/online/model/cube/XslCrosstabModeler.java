/*
 * Turns a crosstab design element into a pivot-table model. It reads the design's Property
 * children into global, per-level and per-measure style maps and builds a "tree-decoration" style
 * section with row, column and measure field sections. It then works out the data context path and
 * filtered select, and emits a "tree-model" holding row and column cubes, measures and grand
 * totals. createHypercubeModel, attachHypercubeModel, generateXslModel and both generateModel
 * overloads each call buildCrosstabStyleSection first. That call fills the style maps, the field
 * info maps and the counts m_rcnt, m_ccnt and m_mcnt, which collectModelProperties, filteredSelect
 * and makeHypercubeModel read afterwards. The render type (HTML, XML_DATA or other) decides which
 * nodes are attached and how the context path is chosen.
 */
package oracle.xdo.template.online.model.cube;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.dom.XDOCrosstab;
import oracle.xdo.template.online.model.util.BaseNodeHelper;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOFieldInfo;
import oracle.xdo.template.online.model.util.XDOFilterHelper;
import oracle.xdo.template.online.model.util.XDOFormulaHelper;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xdo.template.online.model.util.XDOUtil;
import oracle.xdo.template.online.model.util.XDOXsltHelper;
import oracle.xdo.template.online.model.util.XslModelContext;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Keeps its state in instance fields that persist between calls, so the values read by a later
 * step are whatever the earlier steps on the same instance left behind.
 */
public class XslCrosstabModeler extends XslHypercubeModeler
{

    /**
     * Longest column-field select, set by collectModelProperties; filteredSelect and
     * createHypercubeModel compare it with mLongestRowCtxPath, and filteredSelect may adopt it as
     * the instance context path.
     */
    String mLongestColCtxPath = "";
    /**
     * Longest row-field select, set by collectModelProperties; "" when no row field infos exist.
     */
    String mLongestRowCtxPath = "";
    /**
     * Longest measure-field select, set by collectModelProperties.
     */
    String mLongestMeasureCtxPath = "";
    /**
     * Filter predicates keyed by field path, filled by makePropagatedFilters; the TreeMap keeps
     * the keys sorted.
     */
    Map<String,String>mPropagatedFilters = new TreeMap<String,String>();
    /**
     * Set to true only in the XML_DATA branch of filteredSelect where the longest row path is
     * longer than the longest column path.
     */
    boolean bUseModelInstanceContextPath = false;
    /**
     * Starts at 50px and is replaced by the width of the first row-header level, then by the width
     * of the first column-header level, so the column width wins when both are set.
     */
    String mDefaultCellWidth="50px";
    /**
     * Set by createXSL for XML_DATA, where the match="/" template is kept here instead of being
     * appended to the stylesheet; null until then and for other renders.
     */
    Element mMainTemplate=null;
    /**
     * Cleared by addGrandTotal when the crosstab has no row levels.
     */
    boolean bNeedTotalRowLabel = true;
    /**
     * Filter predicate that filteredSelect appended to the select; stays "" when the design has no
     * filter.
     */
    String  mCurrContextPathFilter="";
    /**
     * Either "local" or "global"; taken from the highlight-totals property, and forced to "global"
     * when the crosstab has no row or column levels.
     */
    String mConditionalFormatScope="local";
    /**
     * Becomes true once a level's subtotal-row value starts with "after"; together with the indent
     * indicator it turns on bSubtotalRowIndent.
     */
    boolean bSubtotalRowAfter=false;
    /**
     * Mirrors the last subtotal-row-indent property seen ("true" gives true).
     */
    boolean bSubRowIndentIndicator=false;
    boolean bSubColumnIndentIndicator=false;
    /**
     * Becomes true when both bSubtotalRowAfter and the row indent indicator are set, in either
     * order of the properties.
     */
    boolean bSubtotalRowIndent=false;
    boolean bSubtotalColIndent=false;

    public XslCrosstabModeler(XslModelContext modelContext,
                              XMLDocument xslDoc,
                              XDOModelStateManager mgr)
     {
        super(modelContext, xslDoc,mgr);
    }

    /**
     * Returns the template that createXSL set aside for XML_DATA; null before createXSL runs or
     * for other render types.
     */
    protected Element getMainTemplate()
    {
      return mMainTemplate;
    }

    public boolean useModelInstanceContextPath()
    {
        return bUseModelInstanceContextPath;
    }

    /**
     * Holds the predicate filteredSelect found, so callers can reuse the filter without the path.
     */
    public String  getCurrContextPathFilter()
    {
      return mCurrContextPathFilter;
    }

    public String getDefaultCellWidth() {
      return mDefaultCellWidth;
    }

    /**
     * Files one total or subtotal property, given without its "total-" or "subtotal-" prefix, into
     * the global column or row map, label or body. For example, "total-column-label-color" arrives
     * as "column-label-color", is a label, and is stored as "color". A key of only "column" or
     * "row" is stored under the full key, such as "total-column", which addGrandTotal later reads
     * as the placement. Keys starting with neither are dropped.
     */
    private void classifyProperties(String sub_k, String k, String v, boolean isSubtotal)
    {
          if(sub_k.startsWith("column"))
          {
            Map<String,String> propMap=null;
            // substring(6) of a column key is the text after "column"; a label key continues with
            // "-label".
            boolean isLabel = sub_k.length() < 7?false:sub_k.substring(6).startsWith("-label");
            if(isSubtotal)
                propMap=isLabel?mGlobalSubtotalColLabelStyle:mGlobalSubtotalColStyle;
            else
                propMap=isLabel?mGlobalTotalColLabelStyle:mGlobalTotalColStyle;
               // Worked offsets: "column-label-color".substring(13) is "color";
               // "column-width".substring(7) is "width".
               if(sub_k.length() < 7)
                   propMap.put(k,v);
               else
               {
                  if(isLabel)
                      propMap.put(sub_k.substring(13),v);
                  else
                      propMap.put(sub_k.substring(7),v);
               }

          }
          else if(sub_k.startsWith("row"))
          {
            Map<String,String> propMap=null;
            // substring(3) of a row key is the text after "row"; keys shorter than 5 chars are
            // never labels.
            boolean isLabel = sub_k.length() < 5?false:sub_k.substring(3).startsWith("-label");
            if(isSubtotal)
                propMap=isLabel?mGlobalSubtotalRowLabelStyle:mGlobalSubtotalRowStyle;
            else
                propMap=isLabel?mGlobalTotalRowLabelStyle:mGlobalTotalRowStyle;
            // Worked offsets: "row-label-color".substring(10) is "color";
            // "row-height".substring(4) is "height"; bare "row" keeps the full key, such as
            // "subtotal-row".
            if(sub_k.length() < 5)
                propMap.put(k,v);
            else
            {
               if(isLabel)
                   propMap.put(sub_k.substring(10),v);
               else
                   propMap.put(sub_k.substring(4),v);
            }
        }
    }

    private void debugPrintMaps()
    {
        System.out.println(mGlobalTotalColLabelStyle);
      /********************Dump initial maps*******************/
        System.out.println("/nGlobal: ");
        System.out.println(mGlobalStyle);
        System.out.println("/nGlobalSubtotalColStyle");
        System.out.println(mGlobalSubtotalColStyle);
        System.out.println("/nGlobalTotalColStyle");
        System.out.println(mGlobalTotalColStyle);
        System.out.println(mGlobalTotalColLabelStyle);
        System.out.println("/nGlobalSubtotalRowStyle");
        System.out.println(mGlobalSubtotalRowStyle);
        System.out.println("/nGlobalTotalRowStyle");
        System.out.println(mGlobalTotalRowStyle);

        System.out.println("/nGlobalSubtotalColStyle Label");
        System.out.println(mGlobalSubtotalColLabelStyle);
        System.out.println("/nGlobalTotalColStyle Label");
        System.out.println(mGlobalTotalColLabelStyle);
        System.out.println("/nGlobalSubtotalRowStyle Label");
        System.out.println(mGlobalSubtotalRowLabelStyle);
        System.out.println("/nGlobalTotalRowStyle Label");
        System.out.println(mGlobalTotalRowLabelStyle);
        System.out.println("\n");

        System.out.println("\n SubtotalColStyle");
        System.out.println(mSubtotalColStyle);

        System.out.println("\n SubtotalColLabelStyle");

        System.out.println("\n SubtotalRowStyle");
        System.out.println(mSubtotalRowStyle);

        System.out.println("\n mMeasureLabelStyle");
        System.out.println(mMeasureLabelStyle);
        System.out.println("\n mMeasureHeaderLabelStyle");
        System.out.println(mMeasureHeaderLabelStyle);
        System.out.println("\n mMeasureSubtotalLabelStyle");
        System.out.println(mMeasureSubtotalLabelStyle);
        System.out.println("\n mMeasureHeaderSubtotalLabelStyle");
        System.out.println(mMeasureHeaderSubtotalLabelStyle);
        System.out.println("\n mMeasureTotalLabelStyle");
        System.out.println(mMeasureTotalLabelStyle);
        System.out.println("\n mMeasureHeaderTotalLabelStyle");
        System.out.println(mMeasureHeaderTotalLabelStyle);

        System.out.println("\n mColHeaderStyle");
        System.out.println(mColHeaderStyle);
        System.out.println("\n mRowHeaderStyle");
        System.out.println(mRowHeaderStyle);
        System.out.println("\n mColHeaderSubtotalStyle");
        System.out.println(mColHeaderSubtotalStyle);
        System.out.println("\n mRowHeaderSubtotalStyle");
        System.out.println(mRowHeaderSubtotalStyle);

        System.out.println("\n mMeasureStyle");
        System.out.println(mMeasureStyle);
        System.out.println("\n mMeasureSubtotalColStyle");
        System.out.println(mMeasureSubtotalColStyle);
        System.out.println("\n mMeasureTotalColStyle");
        System.out.println(mMeasureTotalColStyle);

        System.out.println("\n mMeasureSubtotalRowStyle");
        System.out.println(mMeasureSubtotalRowStyle);
        System.out.println("\n mMeasureTotalRowStyle");
        System.out.println(mMeasureTotalRowStyle);
    }

    /**
     * Rewrites height and width to whole pixels. A value longer than 2 chars that does not end in
     * "px" is converted by XDODataUtility.convertLengthForHtml, and "px" is appended to the
     * integer. Values already in px, values of 2 chars or fewer, and missing keys are left as they
     * are.
     */
    private void applyConversion(Map<String, String> propMap)
    {
        String h = propMap.get("height");
        if(h != null)
        {
          int len = h.length();
          if(len > 2 && !("px".equals(h.substring(len-2))))
          {
              int hv = XDODataUtility.convertLengthForHtml(h);
              String units = hv + "px";
              propMap.put("height", units);
          }
        }
        String w = propMap.get("width");
        if(w != null)
        {
          int len = w.length();
          if(len > 2 && !("px".equals(w.substring(len-2))))
          {
              int wv = XDODataUtility.convertLengthForHtml(w);
              String units = wv + "px";
              propMap.put("width", units);
          }
        }
    }

    /**
     * Applies applyConversion to every per-level or per-measure map in the index map.
     */
    private void applyConversions(Map<Integer,Map<String, String>> propMaps)
    {
        for(Map.Entry<Integer, Map<String, String>> ent:propMaps.entrySet())
            applyConversion(ent.getValue());
    }

    /**
    * Normalize height and width if needed, and convert them to a plain string of digits plus px, if they don't already
    * have px
    **/
    private void convertHeightOrWidth()
    {
        // Runs at the end of initCrosstabStyleSection, after the per-measure fallbacks have filled
        // in widths and heights, so inherited values are converted too.
        applyConversions(mMeasureLabelStyle);
        applyConversion(mMeasureHeaderLabelStyle);
        applyConversions(mMeasureSubtotalLabelStyle);
        applyConversion(mMeasureHeaderSubtotalLabelStyle);
        applyConversions(mMeasureTotalLabelStyle);
        applyConversion(mMeasureHeaderTotalLabelStyle);
        applyConversions(mColHeaderStyle);
        applyConversions(mRowHeaderStyle);
        applyConversions(mColHeaderSubtotalStyle);
        applyConversions(mRowHeaderSubtotalStyle);
        applyConversions(mMeasureStyle);
        applyConversions(mMeasureSubtotalColStyle);
        applyConversions(mMeasureSubtotalRowStyle);
        applyConversions(mMeasureTotalRowStyle);
        applyConversions(mMeasureTotalColStyle);
    }
    
    /**
     * Copies only the keys whose value in the target is null, so values already in the target win
     * over the defaults.
     */
    private void applyDefautPropertiesIfNecessary(Map<String,String> srcMap, Map<String,String> tgtMap)
    {
        for(Map.Entry<String,String> ent:srcMap.entrySet())
        {
            String k = ent.getKey();
            String v = ent.getValue();
            if(tgtMap.get(k) == null)
                tgtMap.put(k,v);
        }
        
    }

    /**
     * Returns the select attribute of the first repeatWith under the first section element, or ""
     * when there is no section or no repeatWith.
     */
    private String getFirstRepeatSelect(NodeList rcSectionList)
    {
        String rSelect="";
        XMLElement sectLabel = null;
        if(rcSectionList != null && rcSectionList.getLength() > 0)
        {
           sectLabel = (XMLElement)rcSectionList.item(0);
           NodeList repeatWithList = sectLabel.getChildrenByTagName("repeatWith");
           if(repeatWithList != null && repeatWithList.getLength() > 0)
           {
              rSelect = ((Element)repeatWithList.item(0)).getAttribute("select");
           }   
        }
        return rSelect;
    }
    
    /**
    * Initialize Crosstab style section.
    *
    * @param crosstab crosstab definition
    */
    private void initCrosstabStyleSection(Element crosstab)
    {
        // Fills every style map this class reads and records the shape counts.
        // buildCrosstabStyleSection runs it before anything else.
        XMLElement cr = (XMLElement)crosstab;
        NodeList rowSectionList = cr.getElementsByTagName("RowLabels");
        NodeList colSectionList = cr.getElementsByTagName("ColLabels");
        // For HTML only, the instance context path comes from the repeat selects: the non-empty
        // one if only one is set, otherwise their path intersection. filteredSelect later uses
        // this value for HTML.
        if(mModelContext.getRenderType() == TagDef.HTML)
        {
           String rowSectionSelect = getFirstRepeatSelect(rowSectionList);
           String colSectionSelect = getFirstRepeatSelect(colSectionList);
           mModelInstanceContextPath = "";
           if(rowSectionSelect.length() == 0)
                mModelInstanceContextPath = colSectionSelect;
           else if(colSectionSelect.length() == 0)
                mModelInstanceContextPath = rowSectionSelect;
           else
                mModelInstanceContextPath = XDOUtil.pathIntersect(rowSectionSelect,colSectionSelect);          
        }
        NodeList measureSectionList = cr.getElementsByTagName("RowData");
        // The level counts are the number of RowLabels, ColLabels and RowData descendants. Later
        // loops assume that the per-level maps and NodeLists have exactly these many entries.
        m_rcnt = (rowSectionList != null)?rowSectionList.getLength():0;
        m_ccnt = (colSectionList != null)?colSectionList.getLength():0;
        m_mcnt = (measureSectionList != null)?measureSectionList.getLength():0;
        sLog.info("The shape of the Pivot Table (ROWS, COLS, MEASURES) is (" + m_rcnt + ", " + m_ccnt + ", " + m_mcnt + ")!");

        // First pass over the crosstab's own properties. Behaviour keys set flags; border and
        // padding keys become default cell properties; other margin keys go to addMarginProperty;
        // total and subtotal keys, plus plain "margin", are collected in gMap for the second pass.
        NodeList nl = ((XMLElement)crosstab).getChildrenByTagName("Property");
        Map<String,String> gMap = new HashMap<String,String>();
        if(nl != null && nl.getLength() > 0)
        {
            int len = nl.getLength();
            for(int i=0; i<len; i++)
            {
                String k =  ((Element)nl.item(i)).getAttribute("key");
                String v =  ((Element)nl.item(i)).getAttribute("value");
                // highlight-totals: "true" gives global scope, "false" and any other value give
                // local scope.
                if(k.equals("highlight-totals")) {
                    String fm = v;
                    if(!("true".equals(v) || "false".equals(v))) {
                      fm = "local";
                    } else {
                      fm = "true".equals(v)?"global":"local";
                    }
                    if("local".equals(fm) || "global".equals(fm))
                        mConditionalFormatScope=fm;
                } else if(k.startsWith("subtotal")) {
	                // "subtotal-row".substring(9) is "row"; a bare "subtotal" key gives "". Only
	                // the first valid behaviour per axis is kept, because later ones find the
	                // field already set.
	                String subK=k.length()>8?k.substring(9):"";
	                if ( "row".equals(subK) && isSubtotalBehavior(v) && mSubtotalRowBehavior==null ) {
                         mSubtotalRowBehavior=v;
                         if( v.endsWith("outline") ) {
                            if ( v.equals("before-outline") ) {
                                bSubtotalRowBeforeOutline = bSubtotalRowBeforeOutline?bSubtotalRowBeforeOutline:v.equals("before-outline");
                            } else  {
                                bSubtotalRowAfterOutline = bSubtotalRowAfterOutline?bSubtotalRowAfterOutline:v.equals("before-outline");
                            }
                         }
                         // A key accepted as a subtotal behaviour skips gMap. A rejected
                         // subtotal-row or subtotal-column value still falls through and is filed
                         // as a style under its full key.
                         continue;
                    } else if ( "column".equals(subK) && isSubtotalBehavior(v) && mSubtotalColBehavior==null) {
                        mSubtotalColBehavior=v;
                        if( v.endsWith("outline") ) {
                            if ( v.equals("before-outline") ) {
                                bSubtotalColumnBeforeOutline = bSubtotalColumnBeforeOutline?bSubtotalColumnBeforeOutline:v.equals("before-outline");
                            } else  {
                                bSubtotalColumnAfterOutline = bSubtotalColumnAfterOutline?bSubtotalColumnAfterOutline:v.equals("before-outline");
                            }
                         }
                        continue;
                    }
                } else if ( k.startsWith("display") ) {
	                if ( "display-column-header-inline".equals(k) ) {
                        bSubtotalColumnBeforeOutline = v.equals("true");
                    } else if ( "display-row-header-inline".equals(k) ) {
                        bSubtotalRowBeforeOutline = v.equals("true");
                    }
                } else if(k.startsWith("summary")) {
	                mGlobalPropertyMap.put(k,v);
	            }
                // Plain "margin" is tested before the margin prefix, so it lands in gMap and then
                // in mGlobalStyle, while keys such as "margin-top" go to addMarginProperty.
                if (k.startsWith("total") || k.startsWith("subtotal")|| k.equals("margin") )
                    gMap.put(k,v);
                else if(k.startsWith("border") || k.startsWith("padding") || k.startsWith("margin")) {
                	if ( k.startsWith("margin") ) {
							        addMarginProperty(k, v);
                	} else {
								   mDefaultCellProperties.put(k, v);
                	}
                }
            }
        }
        // Second pass: strips the "total-" or "subtotal-" prefix and classifies the rest. Anything
        // else left in gMap (only "margin") becomes a global style.
        for(Map.Entry<String,String> ent: gMap.entrySet())
        {
           String k = ent.getKey();
           String v = ent.getValue();
           if(k.startsWith("total"))
           {
              // A total key needs a character after "total-" (at least 7 chars); shorter keys are
              // logged and skipped.
              if(k.length() < 7)
              {
                  sLog.warning("Property key for total must contain at least 7 chars");
                  continue;
              }
              String sub_k = k.substring(6);
              classifyProperties(sub_k,k,v,false);
           }
           else if(k.startsWith("subtotal"))
           {
              // A subtotal key needs a character after "subtotal-" (at least 10 chars); shorter
              // keys are logged and skipped.
              if(k.length() < 10)
              {
                  sLog.warning("Property key for total must contain at least 10 chars");
                  continue;
              }
              String sub_k = k.substring(9);
              classifyProperties(sub_k,k,v,true);
           }
           else
               mGlobalStyle.put(k,v);
        }
        // Total label cells take the crosstab's border and padding defaults wherever they set no
        // value of their own.
        applyDefautPropertiesIfNecessary(mDefaultCellProperties,mGlobalTotalColLabelStyle);
        applyDefautPropertiesIfNecessary(mDefaultCellProperties,mGlobalTotalRowLabelStyle);
        // Gives each level its own copy of the global subtotal maps. This must come before
        // initRowOrColHeaderMaps, which fetches and writes into these per-level maps.
        initRowOrColPropertyMaps(mGlobalSubtotalColStyle,mSubtotalColStyle,m_ccnt);
        initRowOrColPropertyMaps(mGlobalSubtotalColLabelStyle,mColHeaderSubtotalStyle,m_ccnt);
        initRowOrColPropertyMaps(mGlobalSubtotalRowStyle,mSubtotalRowStyle,m_rcnt);
        initRowOrColPropertyMaps(mGlobalSubtotalRowLabelStyle,mRowHeaderSubtotalStyle,m_rcnt);
        
        // Column headers are done first and rows second; both calls read the behaviour fields set
        // in the first pass.
        initRowOrColHeaderMaps(colSectionList,mColHeaderStyle,mColHeaderSubtotalStyle,false);
        initRowOrColHeaderMaps(rowSectionList,mRowHeaderStyle,mRowHeaderSubtotalStyle,true);
        // Level 0's header width becomes the default cell width; the column block below runs
        // second, so it overrides the row width.
        Map<String,String> rowStyleMap = mRowHeaderStyle.get(new Integer(0));
        if(rowStyleMap != null)
        {
            String rowWidth = rowStyleMap.get("width");
            if(rowWidth != null && rowWidth.length() > 0)
                mDefaultCellWidth = rowWidth;
        }
        Map<String,String> colStyleMap = mColHeaderStyle.get(new Integer(0));
        if(colStyleMap != null)
        {
            String colWidth = colStyleMap.get("width");
            if(colWidth != null && colWidth.length() > 0)
                mDefaultCellWidth = colWidth;
        }
        // Only the first MeasureHeader is read. Its total-, subtotal- and measure-label- keys
        // become header label styles, and any other key becomes a body style shared by all
        // measures.
        NodeList measureLabelList = cr.getElementsByTagName("MeasureHeader");
        Map<String,String> measuresHeaderProps = new HashMap<String,String>();
        if(measureLabelList != null && measureLabelList.getLength() > 0)
        {
            XMLElement propParent = (XMLElement)measureLabelList.item(0);
            NodeList labelPropList = propParent.getChildrenByTagName("Property");
            if(labelPropList != null && labelPropList.getLength() > 0)
            {
              int len2 = labelPropList.getLength();
              for(int i=0; i<len2; i++)
              {
                String k =  ((Element)labelPropList.item(i)).getAttribute("key");
                String v =  ((Element)labelPropList.item(i)).getAttribute("value");
                if(k.startsWith("total"))
                {
                    if(k.length() < 7)
                    {
                        sLog.warning("Property key for total must contain at least 7 chars");
                        continue;
                    }
                    // "total-measure-label-text-color" leaves "measure-label-text-color", and
                    // substring(14) drops "measure-label-" to give "text-color".
                    String sub_k = k.substring(6);
                    if(sub_k.startsWith("measure-label-text"))
                        mMeasureHeaderTotalLabelStyle.put(sub_k.substring(14),v);
                    else
                    {
                        // For other total keys, any text after "label-" in the full key is used;
                        // for example "total-measure-label-width" gives "width". Without "label-",
                        // the text after "total-" is kept.
                        int ind = k.indexOf("label-");
                        if(ind >= 0)
                            sub_k = k.substring(ind+6);
                        mMeasureHeaderTotalLabelStyle.put(sub_k,v);
                    }
                }
                else if(k.startsWith("subtotal"))
                {
                    if(k.length() < 10)
                    {
                        sLog.warning("Property key for total must contain at least 10 chars");
                        continue;
                    }
                    String sub_k = k.substring(9);
                    if(sub_k.startsWith("measure-label-text"))
                        mMeasureHeaderSubtotalLabelStyle.put(sub_k.substring(14),v);
                    else
                    {
                        int ind = k.indexOf("label-");
                        if(ind >= 0)
                            sub_k = k.substring(ind+6);
                        mMeasureHeaderSubtotalLabelStyle.put(sub_k,v);
                    }
                }
                else if(k.startsWith("measure-label-"))
                {
                    // Drops the 14-char "measure-label-" prefix, so "measure-label-color" is
                    // stored as "color".
                    k = k.substring(14);
                    mMeasureHeaderLabelStyle.put(k,v);
                } else {
                    measuresHeaderProps.put(k,v);
                }
              } 
            }
        }
        // Builds separate copies of every header and global map for each measure index, so
        // overrideMeasureProperties can change one measure without touching the others.
        for(int h=0; h< m_mcnt; h++)
        {
            Integer index = new Integer(h);
            Map<String,String> propMap1 = new HashMap<String,String>(mMeasureHeaderLabelStyle);
            mMeasureLabelStyle.put(index,propMap1);
            Map<String,String> propMap2 = new HashMap<String,String>(mMeasureHeaderSubtotalLabelStyle);
            mMeasureSubtotalLabelStyle.put(index,propMap2);
            Map<String,String> propMap3 = new HashMap<String,String>(mMeasureHeaderTotalLabelStyle);
            mMeasureTotalLabelStyle.put(index,propMap3);
            Map<String,String> measuresProps = new HashMap<String,String>(measuresHeaderProps);
            mMeasureStyle.put(index,measuresProps);
            Map<String,String> measuresTotalColProps = new HashMap<String,String>(mGlobalTotalColStyle);
            mMeasureTotalColStyle.put(index,measuresTotalColProps);
            Map<String,String> measuresSubtotalColProps = new HashMap<String,String>(mGlobalSubtotalColStyle);
            mMeasureSubtotalColStyle.put(index,measuresSubtotalColProps);
            Map<String,String> measuresTotalRowProps = new HashMap<String,String>(mGlobalTotalRowStyle);
            mMeasureTotalRowStyle.put(index,measuresTotalRowProps);
            Map<String,String> measuresSubtotalRowProps = new HashMap<String,String>(mGlobalSubtotalRowStyle);
            mMeasureSubtotalRowStyle.put(index,measuresSubtotalRowProps);
            
            // Per-measure properties are applied before the width and height fallbacks below, so a
            // measure's own width or height feeds those fallbacks.
            overrideMeasureProperties(measureSectionList,propMap1,h);
            // Width fallback chain: subtotal column width, else measure width, else 75px; total
            // column width falls back to the subtotal column width. For example, a measure width
            // of 80px with neither subtotal nor total width makes both 80px.
            String subtotalWidth = measuresSubtotalColProps.get("width");
            if(subtotalWidth == null || subtotalWidth.length() == 0)
            {
               String width = measuresProps.get("width");
               if(width == null || width.length() == 0) width = "75px";
               measuresSubtotalColProps.put("width",width);
            }
            String totalWidth = measuresTotalColProps.get("width");
            if(totalWidth == null || totalWidth.length() == 0)
            {
               String width = measuresSubtotalColProps.get("width");
               measuresTotalColProps.put("width",width);
            }
            // Height fallback: subtotal row height comes from the measure height, and total row
            // height from the subtotal row height. If the measure has no height, null is stored.
            String subtotalHeight = measuresSubtotalRowProps.get("height");
            if(subtotalHeight == null || subtotalHeight.length() == 0)
            {
               String height = measuresProps.get("height");
               measuresSubtotalRowProps.put("height",height);
            }
            String totalHeight = measuresTotalRowProps.get("height");
            if(totalHeight == null || totalHeight.length() == 0)
            {
               String height = measuresSubtotalRowProps.get("height");
               measuresTotalRowProps.put("height",height);
            }
        }
        convertHeightOrWidth();
        // With no row or column levels there is only a grand total, so conditional formats are
        // applied globally.
        if((m_ccnt+m_rcnt) == 0)
          mConditionalFormatScope="global";
    }

    /**
     * Puts an independent copy of srcMap at each index 0..levelCnt-1; nothing is added when
     * levelCnt is 0.
     */
    private void initRowOrColPropertyMaps(Map<String,String> srcMap, Map<Integer,Map<String,String>> tgtMap, int levelCnt)
    {
        for(int i=0; i< levelCnt; i++)
        {
              Integer index = new Integer(i);
              Map<String,String> propMap = new HashMap<String,String>(srcMap);
              tgtMap.put(index,propMap);
        }
    }

    /**
     * First sets the outline or indent flags from the axis behaviour. Then, for each level, it
     * builds a fresh header map with a default alignment (top for rows, centered for columns) and
     * files the level's properties into it or into that level's subtotal map. headerProps must
     * hold levelCnt elements, and the subtotal maps must already exist.
     */
    private void initRowOrColHeaderMaps(NodeList headerProps, Map<Integer,Map<String,String>> headerStyleMap, Map<Integer,Map<String,String>> headerSubtotalStyleMap, boolean isRow)
    {
        int levelCnt = isRow?m_rcnt:m_ccnt;
        String subtotalBehavior = isRow?mSubtotalRowBehavior:mSubtotalColBehavior;
        // "none" and null behaviours set no flags, but a non-null "none" is still copied into each
        // level's subtotal map below.
        if(subtotalBehavior != null && !subtotalBehavior.equals("none") )
        {
            if( subtotalBehavior.endsWith("outline")) {
                if (isRow) {
	                if ( subtotalBehavior.startsWith("before") ) bSubtotalRowBeforeOutline = true;
	                else bSubtotalRowAfterOutline = true;
                } else {
	                if ( subtotalBehavior.startsWith("before") ) bSubtotalColumnBeforeOutline = true;
	                else bSubtotalColumnAfterOutline= true;	
                }
                
            } else if ( subtotalBehavior.endsWith("indent") ) {
	            // In the indent case, the flags for both axes are set from both behaviour fields,
	            // whichever axis this call handles.
	            if ( mSubtotalRowBehavior!=null && mSubtotalRowBehavior.endsWith("indent")) {
		            if(mSubtotalRowBehavior.equals("after-indent"))
		                bIsSubtotalRowAfterIndent = true;
		            else
		                bIsSubtotalRowBeforeIndent = true;
	            }
	            if ( mSubtotalColBehavior!=null && mSubtotalColBehavior.endsWith("indent")) {
		            if(mSubtotalColBehavior.equals("after-indent"))
		                bIsSubtotalColumnAfterIndent = true;
		            else
		                bIsSubtotalColumnBeforeIndent = true;
	            }
            }
        }
        
        for(int i=0; i< levelCnt; i++)
        {
            Integer index = new Integer(i);
            // Created by initRowOrColPropertyMaps for every level index below levelCnt.
            Map<String,String> propSubtotalMap = headerSubtotalStyleMap.get(index);
            if(subtotalBehavior != null)
                propSubtotalMap.put("subtotal",subtotalBehavior);
            // The default alignment is put in first, so a level Property with the same key
            // replaces it.
            Map<String,String> propMap = new HashMap<String,String>();
            if(isRow)
                propMap.put("vertical-align","top");
            else
                propMap.put("text-align","center");
            headerStyleMap.put(index,propMap);
            Element parent =(Element)headerProps.item(i);
            NodeList prpts = ((XMLElement)parent).getChildrenByTagName("Property");
            if(prpts != null && prpts.getLength()>0)
            {
                int pcnt = prpts.getLength();
                for(int j=0; j<pcnt; j++)
                {
                  String k=((Element)prpts.item(j)).getAttribute("key");
                  Element prop = (Element)prpts.item(j);
                  String  v=prop.getAttribute("value");
                  // With an outline behaviour, the level's subtotal value is rewritten to "before"
                  // or "after", or "before_none" / "after_none" when it was "none". It is also
                  // written back to the design's Property element, so the design node is changed.
                  if ( isRow && isSubtotalRowOutline() && k.equals("subtotal-row") ) {
	                 String position = isSubtotalRowBeforeOutline()?"before":"after";
                     if ( "none".equals(v) ) v = position + "_" + v;
                     else v = position;
                     prop.setAttribute("value",v);
                  }
                  if ( !isRow && isSubtotalColumnOutline() && k.equals("subtotal-column") ) {
	                 String position = isSubtotalColumnBeforeOutline()?"before":"after";
                     if ( "none".equals(v) ) v = position + "_" + v;
                     else v = position;
                     prop.setAttribute("value",v);
                  }
                  // Any of the three subtotal keys sets the level's "subtotal" entry. An after
                  // value on the row turns on row indent if the indent indicator was already seen.
                  if( k.equals("subtotal") || k.equals("subtotal-row") || k.equals("subtotal-column") )
                  {
                      propSubtotalMap.put("subtotal",v);
                      if( k.equals("subtotal-row") && v.startsWith("after") ) {
                          bSubtotalRowAfter = true;
                          if(bSubRowIndentIndicator) bSubtotalRowIndent = true;
                         }
                  }
                  else if(k.startsWith("subtotal-"))
                  {
                      String sub_k = k.substring(9);
	                  if ( "row-indent".equals(sub_k) ) {
		                  bSubRowIndentIndicator = v.equals("true");
		                  if ( "true".equals(v) && bSubtotalRowAfter ) {
                              bSubtotalRowIndent = true;
                          }
                  	  } else if ( "row".equals(sub_k) ) {
	                      if ( v.startsWith("before") ) {
		                      bSubtotalRowIndent = false;
	                      }
                      } else {
		              	// A subtotal key with "label-" is stored in the subtotal map without
		              	// everything up to "label-", for example "subtotal-label-color" as
		              	// "color". Other subtotal keys go to the header map with their full key.
		              	int ind = sub_k.indexOf("label-");
                        if(ind >=0)
                        {
                            sub_k = sub_k.substring(ind+6);
                            propSubtotalMap.put(sub_k,v);
                        } else 
                            propMap.put(k,v);
	                  }
                  }
                  else if(k.startsWith("total-"))
                      propSubtotalMap.put(k.substring(6),v);
                  else {
                      // Plain keys style the header, and also the level's subtotal cell unless the
                      // subtotal map already has that key.
                      propMap.put(k,v);
                      if( propSubtotalMap.get(k) == null )
                      {
                          propSubtotalMap.put(k,v);
                      }
                  }
                }
            }
        }

    }

    private void overrideMeasureProperties(NodeList measureSections, Map<String,String> propMap, Integer mindex)
    {
        XMLElement rowData = (XMLElement)measureSections.item(mindex);
        NodeList fList = rowData.getChildrenByTagName("Field");
        // Stored in mMeasureInfoMap under this measure index before any of its values are set.
        XDOFieldInfo fldInfo = new XDOFieldInfo("./*");
        mMeasureInfoMap.put(mindex,fldInfo);
        String fieldPath=null;
        if(fList != null && fList.getLength() > 0)
        {
            // The field type is looked up by exact path in the model manager's field type map; it
            // is null when the path is not listed.
            fieldPath = ((XMLElement)fList.item(0)).getText();
            if(fieldPath != null && fieldPath.length()>0)
            {

                fldInfo.setFieldPath(fieldPath);
                Map<String,String> fldTypeMap = getModelManager().getFieldTypeMap();
                String type = fldTypeMap.get(fieldPath);
                fldInfo.setFieldType(type);
            }
        }
        NodeList formulaList = rowData.getChildrenByTagName("formula");
        NodeList propList = rowData.getChildrenByTagName("Property");
        XMLElement formulaNode=null;
        if(formulaList != null && formulaList.getLength() > 0)
        {
            formulaNode = (XMLElement)formulaList.item(0);
            if(fieldPath == null)
            {
                fList = formulaNode.getElementsByTagName("Field");
                if(fList != null && fList.getLength() > 0)
                {
                    fieldPath = ((XMLElement)fList.item(0)).getText();
                    fldInfo.setFieldPath(fieldPath);
                }
            }
            // measureIndex is 1-based: measure 0 is written as "1".
            formulaNode.setAttribute("measureIndex",String.valueOf(1+mindex.intValue()));
            fldInfo.setFormulaNode(formulaNode);
        }
        if(propList != null && propList.getLength()>0)
        {
            Map<String,String>style = mMeasureStyle.get(mindex);
            Map<String,String>totalColStyle = mMeasureTotalColStyle.get(mindex);
            Map<String,String>subtotalColStyle = mMeasureSubtotalColStyle.get(mindex);
            Map<String,String>totalRowStyle = mMeasureTotalRowStyle.get(mindex);
            Map<String,String>subtotalRowStyle = mMeasureSubtotalRowStyle.get(mindex);
            Map<String,String>labelStyle = mMeasureLabelStyle.get(mindex);
            Map<String,String>labelTotalStyle = mMeasureTotalLabelStyle.get(mindex);
            Map<String,String>labelSubtotalStyle = mMeasureSubtotalLabelStyle.get(mindex);

            int len = propList.getLength();
            for (int i=0; i<len; i++)
            {
                // Tests run in order and the first match wins. Underline goes to the data utility,
                // format* keys to format info, and formula/function/totalAggregation keys set the
                // formula. Label keys and total/subtotal row and column keys go to their maps, and
                // the rest go to the body style.
                String k =  ((Element)propList.item(i)).getAttribute("key");
                String v =  ((Element)propList.item(i)).getAttribute("value");
                if ( k.equals("text-decoration") && "underline".equals(v) ) {
	                XDODataUtility du = fldInfo.getDataUtility();
	                if(du == null)
	                {
	                    du = new XDODataUtility();
	                    fldInfo.setDataUtility(du);
	                }
	                du.addProperty(k, v);
                }
                else if(k.startsWith("format") && fldInfo != null)
                    fldInfo.addFormatInfo(k,v);
                else if(k.startsWith("formula") || k.startsWith("function") || k.startsWith("totalAggregation"))
                {
                    // "total" is treated as the "sum" aggregation.
                    if("total".equals(v)) v = "sum";
                    if(fldInfo != null)
                      fldInfo.setFormula(v);
                }
                else if(k.startsWith("measure"))
                {
                    // The label style key is the text after "label" and one more char;
                    // "measure-label-color" (label at 8) gives "color". A key without "label"
                    // after the start is dropped.
                    int ind = k.indexOf("label");
                    if(ind > 0)
                        labelStyle.put(k.substring(ind+6),v);
                }
                else if(k.startsWith("total-measure"))
                {
                    int ind = k.indexOf("label");
                    if(ind > 0)
                        labelTotalStyle.put(k.substring(ind+6),v);
                }
                else if(k.startsWith("subtotal-measure"))
                {
                    int ind = k.indexOf("label");
                    if(ind > 0)
                        labelSubtotalStyle.put(k.substring(ind+6),v);
                }
                else if(k.startsWith("total-"))
                {
                    // "total-row-height" goes to the total row map as "height", and
                    // "total-column-width" to the total column map as "width". Other total- keys
                    // are ignored.
                    String sub_k = k.substring(6);
                    if(sub_k.startsWith("row-"))
                        totalRowStyle.put(sub_k.substring(4),v);
                    else if(sub_k.startsWith("column-"))
                        totalColStyle.put(sub_k.substring(7),v);

                }
                else if(k.startsWith("subtotal-"))
                {
                    String sub_k = k.substring(9);
                    if(sub_k.startsWith("row-"))
                        subtotalRowStyle.put(sub_k.substring(4),v);
                    else if(sub_k.startsWith("column-"))
                        subtotalColStyle.put(sub_k.substring(7),v);
                }
                else
                    style.put(k,v);
            }
        }
    }

/***************************************************************************
  * Generate Crosstab style section.
  *
  * @param crosstab ELement Crosstab definition.
  * @return Crosstab style section
  ***************************************************************************/

    private Element buildCrosstabStyleSection(Element crosstab)
            throws XDOEngineException
   {
     // Fills the maps and counts first; the decorators and sections built below read them.
     initCrosstabStyleSection(crosstab);

        Element styleSection = mXslDoc.createElement("tree-decoration");
        NodeList nl = ((XMLElement)crosstab).getChildrenByTagName("Property");
        // The decorator tree is built only when the crosstab has its own Property children. It has
        // five decorators (global, row, row label, column, column label), each with one tile,
        // styled by mDecor from the matching global map. The ".R", ".RL", ".C" and ".CL" suffixes
        // tell mDecor which of these tiles it is styling.
        if( nl != null && nl.getLength() > 0 )
        {
          Element globalDecor = mXslDoc.createElement("decorator");
          mGlobalDecor = globalDecor;
          styleSection.appendChild(globalDecor);
          Element rowDecor = mXslDoc.createElement("row-decorator");
          styleSection.appendChild(rowDecor);
          Element rowLabelDecor = mXslDoc.createElement("row-label-decorator");
          styleSection.appendChild(rowLabelDecor);
          Element colDecor = mXslDoc.createElement("col-decorator");
          styleSection.appendChild(colDecor);
          Element colLabelDecor = mXslDoc.createElement("col-label-decorator");
          styleSection.appendChild(colLabelDecor);

          /*******************************************create Tile***************/
          Element globalTile = mXslDoc.createElement("tile");
          globalDecor.appendChild(globalTile);
          /**************/
          Element rowTile = mXslDoc.createElement("tile");
          rowDecor.appendChild(rowTile);
          Element rowLabelTile = mXslDoc.createElement("tile");
          rowLabelDecor.appendChild(rowLabelTile);
          /************/
          Element colTile = mXslDoc.createElement("tile");
          colDecor.appendChild(colTile);
          Element colLabelTile = mXslDoc.createElement("tile");
          colLabelDecor.appendChild(colLabelTile);
          /********************************End create Tile*******************************************/
          mDecor.applyRCTotalProperties(mGlobalStyle, globalTile);
          mDecor.applyRTotalProperties(mGlobalTotalRowStyle,rowTile,".R");
          mDecor.applyRTotalProperties(mGlobalTotalRowLabelStyle, rowLabelTile, ".RL");
          mDecor.applyCTotalProperties(mGlobalTotalColStyle, colTile, ".C");
          mDecor.applyCTotalProperties(mGlobalTotalColLabelStyle, colLabelTile,".CL");
         }

        // Row and column sections use the first Row or Column child as their parent and all
        // RowLabels or ColLabels descendants as levels; the field info maps are assigned only when
        // levels exist.
        NodeList rowLabels = ((Element)crosstab).getElementsByTagName("RowLabels");
        Element row = (Element)((XMLElement)crosstab).getChildrenByTagName("Row").item(0);
        if (   rowLabels != null && rowLabels.getLength() > 0 )
        {
            mRowFieldInfoMap = populateSection(row,rowLabels,"row-section",styleSection);
        }

        NodeList colLabels = ((Element)crosstab).getElementsByTagName("ColLabels");
        Element col = (Element)((XMLElement)crosstab).getChildrenByTagName("Column").item(0);
        if (   colLabels != null && colLabels.getLength() > 0 )
        {
            mColFieldInfoMap = populateSection(col,colLabels,"col-section",styleSection);
        }

        // The measure section is populated even without DataValues or RowData, by passing null
        // parent and items, so mMeasureInfoMap is assigned in both branches.
        NodeList crosstabMeasure = ((Element)crosstab).getElementsByTagName("DataValues");
        NodeList measureItems = ((Element)crosstab).getElementsByTagName("RowData");
        if (  crosstabMeasure != null && crosstabMeasure.getLength() > 0 && measureItems.getLength()>0)
        {
            Element parent = (Element)crosstabMeasure.item(0);
            mMeasureInfoMap = populateSection(parent,measureItems,"measure-section",styleSection);
        } else {
	        mMeasureInfoMap = populateSection(null,null,"measure-section",styleSection);
        }

        return styleSection;
    }

    /**
    * In the design Node, the context path needs to be determined in addition to the field list for row/column/measure
    * sections.
    **********************************************************************************************************************/
    private String collectModelProperties(XMLElement designNode)
            throws XDOEngineException
   {
        // Returns the longest select among the column, row and measure field infos, in that order.
        // A later section replaces the current pick only when strictly longer, so ties keep the
        // earlier one. For example, a column select "/a/b" and a row select "/a/b/c" give
        // "/a/b/c". The result is "" when no section has a select, and null when the design node
        // is null.
        if(designNode == null)
        {
            sLog.warning("Design Node if null for generateModel()!");
            return null;
        }
        List<String> colFields = new ArrayList<String>();
        String sel = "";
        if (   mColFieldInfoMap != null && mColFieldInfoMap.size() > 0 )
        {
            String sel0="";
            for(Map.Entry<Integer,XDOFieldInfo> ent:mColFieldInfoMap.entrySet())
            {
                String sel01 = ent.getValue().getSelect();
                // Only non-null selects count; each section's own longest is saved in its
                // mLongest*CtxPath field.
                if(sel01 != null && sel01.length() > sel0.length())
                    sel0 = sel01;
                colFields.add(ent.getValue().getFieldName());
            }
            sel = sel0;
            mLongestColCtxPath = sel0;
        }
        List<String> rowFields = new ArrayList<String>();
        if (   mRowFieldInfoMap != null )
        {
            String sel0="";
            for(Map.Entry<Integer,XDOFieldInfo> ent:mRowFieldInfoMap.entrySet())
            {
                String sel01 = ent.getValue().getSelect();
                if(sel01 != null && sel01.length() > sel0.length())
                    sel0 = sel01;
                rowFields.add(ent.getValue().getFieldName());
            }
            if(sel0.length() > sel.length())
                sel = sel0;
            mLongestRowCtxPath = sel0;
        }
        List<String> measureFields = new ArrayList<String>();
        if (   mMeasureInfoMap != null )
        {
            String sel0="";
            for(Map.Entry<Integer,XDOFieldInfo> ent:mMeasureInfoMap.entrySet())
            {
                String sel01 = ent.getValue().getSelect();
                if(sel01 != null && sel01.length() > sel0.length())
                    sel0 = sel01;
                XDOFieldInfo fldInfo = ent.getValue();
                measureFields.add(fldInfo.getFieldName());
            }
            if(sel0.length() > sel.length())
                sel = sel0;
            mLongestMeasureCtxPath = sel0;
        }
        return sel;
    }

/**
 * Generate Crosstab hypercube model.
 *
 * @param designNode Document Node of Crosstab design
 * @param rh repeater helper
 * @return XMLDocumentFragment the XMLDocumentFragment node for Crosstab
 *   hypercube model including style
 **/

    @Override
    public XMLDocumentFragment createHypercubeModel(XMLElement designNode, RepeaterHelper rh)
            throws XDOEngineException
    {
        // With a repeater the select is made relative to the enclosing loop, and without one the
        // design's filters are applied to the absolute path. The fragment returned holds the style
        // section followed by the tree model.
        String parentCtxPath = (rh == null)?null:rh.getCurrentContextPath();
        mModelInstanceContextPath = XDOUtil.deriveBindingContextPath(designNode);

        // Level 0 of both axes starts at the design's binding path; makeHypercubeModel later
        // overwrites it with the final instance path when that is non-empty.
        mRowContextPathMap.put(0,mModelInstanceContextPath);
        mColContextPathMap.put(0,mModelInstanceContextPath);

        Element styleSection = buildCrosstabStyleSection( designNode );
        String sel = collectModelProperties(designNode);
        String[] offsets = XDOUtil.pathDifferenceOffsets(mModelInstanceContextPath,sel);
        // When all three sections are present and the rows are no deeper than the columns, the
        // longest select becomes the current context path, provided the path offsets from the
        // instance path to it have a non-empty third part.
        if(offsets[2].length() > 0 && m_ccnt>0 && m_rcnt>0 && m_mcnt>0 && mLongestRowCtxPath.length()<=mLongestColCtxPath.length())
        {
            mCurrContextPath = sel;
        }

        Map<String,String> fldTypeMap = mModelMgr.getFieldTypeMap();
        if(rh != null)
        {
          // Outside a grouping: if the last binding equals its intersection with sel, sel is
          // reduced to "./" plus the last step of sel, making it relative to the repeated node.
          if(!rh.isCurrentGrouping())
          {
            String bind = rh.getLastBinding();
            if(bind != null && bind.equals(XDOUtil.pathIntersect(bind,sel)))
                sel = "./" + BaseNodeHelper.getPathEnd(sel);
          }
          else
          {
              // Inside a grouping: a select equal to the instance path becomes current-group().
              // Otherwise a longer parent path replaces the instance path, and the select is
              // derived relative to current-group().
              if(sel != null && sel.equals(mModelInstanceContextPath))
                  sel = "current-group()";
              else{
                  if(parentCtxPath != null && parentCtxPath.length()>mModelInstanceContextPath.length())
                    mModelInstanceContextPath = parentCtxPath;
                  sel = (parentCtxPath == null)?"current-group()":XDOUtil.deriveContextBoundPath(mModelInstanceContextPath,parentCtxPath,"current-group()");
              }
          }
          // An absolute parent path longer than the instance path replaces it before the filter
          // predicate is built against it.
          if(parentCtxPath != null && parentCtxPath.length() > mModelInstanceContextPath.length() && parentCtxPath.startsWith("/")) //start over from the root
            mModelInstanceContextPath = parentCtxPath;
          String pred = XDOFilterHelper.createFilterPredict(designNode,mModelInstanceContextPath, fldTypeMap);
          if(pred != null && pred.length() > 0)
              sel += pred;
        } else
        {
            // Top-level use: the design's filter predicates are recorded as propagated filters and
            // then folded into the select for the instance path.
            Map<String,String> predMap = XDOFilterHelper.derivePredictMap(designNode,fldTypeMap);
            makePropagatedFilters(predMap,mModelInstanceContextPath);
            sel = XDOFilterHelper.getFilteredSelect(mModelInstanceContextPath, predMap);
        }

        Element treeModel = makeHypercubeModel(sel);
        XMLDocumentFragment  docFrag = (XMLDocumentFragment)mXslDoc.createDocumentFragment();
        docFrag.appendChild(styleSection);
        docFrag.appendChild(treeModel);
        return docFrag;
    }

    /*
     * Only filters whose context lies below ctxPath are propagated.
     **/
    void makePropagatedFilters(Map<String,String> predMap, String ctxPath)
    {
        // A null map leaves mPropagatedFilters unchanged. Each key must contain '/'; its parent
        // path (key without last step, e.g. "/R/G" for "/R/G/AMT") is compared with ctxPath, and
        // the filter is kept only when the first offset is empty and the third non-empty.
        if(predMap != null)
          for(Map.Entry<String,String> ent:predMap.entrySet())
          {
              String k = ent.getKey();
              String k0 = k.substring(0,k.lastIndexOf("/"));
              String v = ent.getValue();
              String[] offsets = XDOUtil.pathDifferenceOffsets(ctxPath,k0);
              if(offsets[1].length() == 0 && offsets[2].length()>0)
                  mPropagatedFilters.put(k,v);
          }

    }

    /**
     * Appends only the tree model under parent. The style section is built for its side effects
     * but not attached, and the select is the unfiltered longest field path.
     */
    public void attachHypercubeModel(XMLElement designNode, Element parent)
            throws XDOEngineException
    {
        buildCrosstabStyleSection( designNode );
        String sel = collectModelProperties(designNode);
        parent.appendChild(makeHypercubeModel(sel));
    }

    /**
     * The fragment's ctxSet variable and tree model use the filtered select.
     */
    public XMLDocumentFragment generateXslModel(XMLElement designNode)
            throws XDOEngineException
    {
        buildCrosstabStyleSection( designNode );
        XMLDocumentFragment docFrag = createXslFragment(filteredSelect(designNode));
        return docFrag;
    }

    /**
     * Returns the value of the first Property whose key is "id" and removes that Property from the
     * element, so a second call returns "". It also returns "" when no such Property exists.
     */
    private String fetchId(XMLElement item)
    {
        NodeList li = item.getChildrenByTagName("Property");
        String id="";
        if(li == null)
            return id;
        int len = li.getLength();
        for(int i=0; i<len; i++)
        {
            String k = ((Element)li.item(i)).getAttribute("key");
            if("id".equals(k))
            {
                id =((Element)li.item(i)).getAttribute("value");
                item.removeChild(li.item(i));
                break;
            }
        }
        return id;
    }

      /**
        * Generate Crosstab hypercube xsl and model.
        *
        * @param designNode Document node for Crosstab definition
        * @return the XMLDocument node for Crosstab including style
        *   hypercube model node and xsl for presentation
        */
    public XMLDocument generateModel(XMLElement designNode)
            throws XDOEngineException
    {
        // Builds the XSL into mXslDoc and a result document in mDomDoc holding a copy of the style
        // section, preceded by an xml-stylesheet instruction. Returns null for a null design.
        if(designNode == null)
        {
            return null;
        }
        // The id attribute takes priority; the id Property is used, and removed, only when the
        // attribute is empty.
        String modelId = designNode.getAttribute("id");
        if(modelId == null || modelId.length() == 0)
        {
            String id = fetchId(designNode);
            modelId = id;
        }
        setModelID(modelId);
        // A wrapper element is replaced by its first Crosstab descendant.
        if ( !(designNode instanceof XDOCrosstab))
        {
            designNode = (XDOCrosstab)designNode.getElementsByTagName("Crosstab").item(0);
        }
        Element styleSection = buildCrosstabStyleSection(designNode);
        String sel = filteredSelect(designNode);
        setCurrentContextPath(sel);
        createXSL(sel);
        // The result root takes the design's tag name. importNode makes a deep copy, because the
        // style section belongs to the XSL document.
        Element root = mDomDoc.createElement(designNode.getTagName());

        mDomDoc.appendChild(root);
        Node imported = mDomDoc.importNode(styleSection,true);
        root.appendChild(imported);

        String piTag = "xml-stylesheet";
        String piVal = "type=\"text/xsl\" href=\"model_presenter.xsl\"";
        // insertBefore puts the processing instruction ahead of the root, where a stylesheet
        // instruction must come.
        ProcessingInstruction pi = mDomDoc.createProcessingInstruction(piTag,piVal);
        mDomDoc.insertBefore(pi, root);
        // Table styles are filled in last, after the model and style section exist.
        mDecor.populateTableStyle();
        return mDomDoc;
    }

    /**
     * @return the select of the design's model with its filters; for XML data also the filters'
     *         predicates by path (mPredMap)
     */
    private String filteredSelect(XMLElement designNode) throws XDOEngineException
    {
        // Needs the field info maps, and for HTML the instance path, from an earlier
        // buildCrosstabStyleSection call. Returns the model select with the design's filter
        // predicate appended. For XML_DATA it also builds mPredMap and may move the instance path
        // to the column or filtered path.
        String sel = collectModelProperties(designNode);
        Map<String,String> fldTypeMap = mModelMgr.getFieldTypeMap();
        // Non-HTML renders bind to the design's binding path and narrow the longest select to its
        // intersection with that path; HTML uses the path set from the repeat selects.
        if(mModelContext.getRenderType() != TagDef.HTML) {
            mModelInstanceContextPath = XDOUtil.deriveBindingContextPath(designNode);
            sel = XDOUtil.pathIntersect(sel, mModelInstanceContextPath);
        } else {
            sel = mModelInstanceContextPath;
        }
        // The predicate is built against the chosen select and remembered in
        // mCurrContextPathFilter.
        String pred = XDOFilterHelper.createFilterPredict(designNode,sel, fldTypeMap);
        if(pred != null && pred.length() > 0)
        {
            mCurrContextPathFilter = pred;
            sel += pred;
        }
        if(mModelContext.getRenderType() == TagDef.XML_DATA)
        {
          // When rows are no deeper than columns, the instance path may move to the longest column
          // path. The select is then rebuilt from that path and mPredMap, so the predicate
          // appended above is replaced by the map's filters.
          if(mLongestRowCtxPath.length()<=mLongestColCtxPath.length())
          {
              String[] offsets = XDOUtil.pathDifferenceOffsets(mModelInstanceContextPath,sel);
              if(offsets[2].length() > 0 && m_ccnt > 0 && m_rcnt>0 && m_mcnt>0 && mLongestRowCtxPath.length()<=mLongestColCtxPath.length())
              {
                  mModelInstanceContextPath = mLongestColCtxPath;
              }
              String[] offsets2 = XDOUtil.pathDifferenceOffsets(mLongestRowCtxPath,mLongestColCtxPath);

              if(offsets2[1].length() == 0 && offsets2[2].length()>0)
              {
                  mModelInstanceContextPath = mLongestColCtxPath;
              }
              mPredMap = XDOFilterHelper.derivePredictMap(designNode, fldTypeMap);
              // An extra filter set through mFilterPath and mFilterValue is merged over the
              // design's predicates; entries with the same path replace the design's.
              if(mFilterPath != null)
              {
                  Map<String,String> predMap2 = XDOFilterHelper.makePredictMap(mFilterPath, mFilterValue, fldTypeMap,mModelInstanceContextPath);
                  mPredMap.putAll(predMap2);
              }
              sel = XDOFilterHelper.getFilteredSelect(mModelInstanceContextPath, mPredMap);

          } else
          {
              // When rows are deeper, makeFilteredSelect builds the select. If it changed and the
              // crosstab has row or column levels, that select becomes the instance path. Here
              // mPredMap is built but not folded into the returned select.
              String sel0 = sel;
              sel = makeFilteredSelect(sel,designNode);
              if(!sel.equals(sel0) && (m_ccnt + m_rcnt) > 0) //deepen context path!
              {
                  mModelInstanceContextPath = sel;
              }
              bUseModelInstanceContextPath = true;
              mPredMap = XDOFilterHelper.derivePredictMap(designNode, fldTypeMap);
              if(mFilterPath != null)
              {
                  Map<String,String> predMap2 = XDOFilterHelper.makePredictMap(mFilterPath, mFilterValue, fldTypeMap,mModelInstanceContextPath);
                  mPredMap.putAll(predMap2);
              }
          }
        }
        return sel;
    }

    /**
     * The value depends on which steps have run: initCrosstabStyleSection (HTML), filteredSelect
     * or createHypercubeModel can each replace it.
     */
    @Override
    public String getModelInstanceContextPath() {
        return mModelInstanceContextPath;
    }

    /**
     * Generate Crosstab hypercube xsl and model.
     *  @param designNode Document node for Crosstab definition
     *  @param dataModel Data source input stream
     *  @return the XMLDocument node for Crosstab including style hypercube model node and the model xml
     **/

    public XMLDocument  generateModel(XMLElement designNode, InputStream dataModel)
            throws XDOEngineException
    {
        // Same steps as generateModel(designNode), plus it runs the generated XSL over the data
        // stream and appends the result under the root after the style section. The id and
        // Crosstab-wrapper handling of the other overload are not done here, and a null stream
        // throws XDOEngineException.
        if(designNode == null)
        {
            System.out.println("Design Node if null for generateModel()!");
            return null;
        }

        if(dataModel == null)
        {
            throw new XDOEngineException("Data source if null for generateModel()!");
        }

        Element styleSection = buildCrosstabStyleSection(designNode);
        mModelContext.getContextRoot();
        // the model is rooted at the filtered select of generateModel(designNode)
        String sel = filteredSelect(designNode);
        setCurrentContextPath(sel);
        createXSL(sel );
        Element root = mDomDoc.createElement(designNode.getTagName());
        mDomDoc.appendChild(root);
        Node imported = mDomDoc.importNode(styleSection,true);
        root.appendChild(imported);
        String piTag = "xml-stylesheet";
        String piVal = "type=\"text/xsl\" href=\"model_presenter.xsl\"";
        ProcessingInstruction pi = mDomDoc.createProcessingInstruction(piTag,piVal);
        mDomDoc.insertBefore(pi, root);
        // The transform result is adopted into mDomDoc before being appended, because it was
        // created by another document.
        XMLDocumentFragment result = XDOXsltHelper.transform(mXslDoc, dataModel);
        mDomDoc.adoptNode (result);
        root.appendChild(result);
        mDecor.populateTableStyle();
        return mDomDoc;
    }

    /**
     * Applies mGlobalStyle to the global tile through mDecor.
     */
    protected void initGlobalProperties(NodeList nl, Element globalTile, Element rowTile, Element colTile)
    {
         mDecor.applyRCTotalProperties(mGlobalStyle, globalTile);
    }
    /***************************************************************************
      * Add grand total
      *
      * @param cubeNode dataCube node
      * @param dimD0 The topmost dimension node <dX>
      * @param firstLoop <dX> element in first iteration
      * @return void
      ***************************************************************************/

    private void addGrandTotal(Element cubeNode, Element dimD0, Element firstLoop, boolean isRow)
    {
        // Places the grand total label and the first loop in the cube node. The label text comes
        // from getGrandTotalLabel, and the placement from the whole-key entry "total-row" or
        // "total-column" that classifyProperties stored. For XML_DATA with a loop, the label goes
        // in its own D[0] element, placed before dimD0 when the placement starts with "before" and
        // after it otherwise.
        String totalLabel = getGrandTotalLabel(isRow);
        if(isRow && (m_rcnt == 0))
          bNeedTotalRowLabel = false;
        Map<String,String> globalTotalStyleMap = isRow?mGlobalTotalRowStyle:mGlobalTotalColStyle;
        String totalDir = isRow?"total-row":"total-column";
        String total_placement = globalTotalStyleMap.get(totalDir);

        XMLElement label = (XMLElement)createElement("label");
        label.addText(totalLabel);
        if ( total_placement != null && !total_placement.equals("none") )
        {
            if(firstLoop != null && mModelContext.getRenderType() == TagDef.XML_DATA)
            {
              Element d0 = createElement(D[0]);
              dimD0.appendChild(firstLoop);
              d0.appendChild(label);
              if ( total_placement.startsWith("before") )
              {
                cubeNode.appendChild(d0);
                cubeNode.appendChild(dimD0);
              } else {
                cubeNode.appendChild(dimD0);
                cubeNode.appendChild(d0);
              }
            } else {
              // For HTML, dimD0 was already appended in makeHypercubeModel, so appending it again
              // moves it to the end; the label then follows the loop inside dimD0.
              if(mModelContext.getRenderType() == TagDef.XML_DATA || mModelContext.getRenderType() == TagDef.HTML)
                cubeNode.appendChild(dimD0);
              dimD0.appendChild(label);
            }
          }
          else
          {
            // With no placement or "none", no label is added. The loop is (re)appended under
            // dimD0, and only XML_DATA attaches dimD0 here, because the other renders attached it
            // earlier.
            if(firstLoop != null)
               dimD0.appendChild(firstLoop);
            if(mModelContext.getRenderType() == TagDef.XML_DATA)
              cubeNode.appendChild(dimD0);
          }
    }

    /*********************Create the tree model for the given context path*****/

    public Element makeHypercubeModel(String ctxPath)
    {
        // Builds the tree-model element: grandtotal, a decorator with an empty label, then the row
        // cube and the column cube, with measures under a "global" node in the column section. For
        // XML_DATA the level-0 nodes and loops are attached by addGrandTotal instead of directly.
        Element tree_model = createElement("tree-model");

        XMLElement var=null;
        // Renders other than HTML and XML_DATA declare ctxSet inside the model from the filtered
        // context path, which also becomes the current context path; an empty path adds no
        // variable.
        if(mDecor.getRenderType() != TagDef.HTML && mDecor.getRenderType() != TagDef.XML_DATA)
        {
          var =  (XMLElement) createXslElement("variable","name","ctxSet");
          ctxPath = getFilteredContextPath(ctxPath);
          if(ctxPath != null && ctxPath.length()>0)
          {
             var.setAttribute("select",ctxPath);
             tree_model.appendChild(var);
             setCurrentContextPath(ctxPath);
          }
        }

        Element gtotal = createElement("grandtotal");
        tree_model.appendChild(gtotal);
        Element decor = createElement("decorator");
        tree_model.appendChild(decor);
        Element lbl = createElement("label");
        // Level 0 of both context maps follows the final instance path whenever it is non-empty.
        if(mModelInstanceContextPath != null && mModelInstanceContextPath.length() > 0)
        {
            (mColContextPathMap).put(0,mModelInstanceContextPath);
            (mRowContextPathMap).put(0,mModelInstanceContextPath);
        }

        decor.appendChild(lbl);
        Element rowCubeNode = createElement(RCUBE[0]);

        String row_total = getGrandTotalLabel(true);
        Element rD0 = makeSectionNode(mRowFieldInfoMap,  rowCubeNode, "row-section", row_total );

        // Non-XML_DATA renders attach the level-0 row node and its loop immediately.
        if ( mModelContext.getRenderType() != TagDef.XML_DATA )
        {
            rowCubeNode.appendChild(rD0);
        }
        tree_model.appendChild(rowCubeNode);
        Element firstLoop = makeForEach(0, rD0, mRowFieldInfoMap, true);
        if ( firstLoop != null && mModelContext.getRenderType() != TagDef.XML_DATA )
        {
            rD0.appendChild(firstLoop);
        }

        addGrandTotal(rowCubeNode, rD0, firstLoop, true);

        Element colCubeNode = createElement(CCUBE[0]);
        String col_total = getGrandTotalLabel(false);
        Element cD0 = makeSectionNode(mColFieldInfoMap, colCubeNode, "col-section", col_total );
        if ( mModelContext.getRenderType() != TagDef.XML_DATA )
        {
            colCubeNode.appendChild(cD0);
        }
        tree_model.appendChild(colCubeNode);

        String rel_ctx_path = (var != null)?"$ctxSet":mModelInstanceContextPath;
        rel_ctx_path = "$ctxSet";
        // Measures are addressed through $ctxSet. For XML_DATA any predicate is cut from the
        // current path, so "/R/G[X=1]" becomes "/R/G"; a "[" at position 0 is left in place.
        Element globalNode = createElement("global");
        cD0.appendChild(globalNode);
        String currCtx = mModelInstanceContextPath;
        if(mModelContext.getRenderType() == TagDef.XML_DATA)
        {
          int predictIndex = currCtx.indexOf("[");
          if(predictIndex >0)
              currCtx = currCtx.substring(0,predictIndex);
        }

        makeMeasure(globalNode, rel_ctx_path, currCtx);

        //---------------------handle no row/col/dimension case---------------
        Element firstColLoop=null;
        // XML_DATA with no row or column levels: each measure that has a formula gets an "m"
        // element in the column section. It holds the evaluated expression; failing that, the
        // formula's literal text; failing that, a value-of of $ctxSet[1] followed by the Field's
        // path remainder relative to the instance path. The lookup expects mMeasureInfoMap keys
        // 0..m_mcnt-1.
        if((m_ccnt + m_rcnt) == 0 && mModelContext.getRenderType() == TagDef.XML_DATA)
        {
            //check each measure to see we can get value!
            for(int k=0; k< m_mcnt; k++)
            {
                XDOFieldInfo fldInfo = mMeasureInfoMap.get(new Integer(k));
                 XMLElement formulaNode = fldInfo.getFormulaNode();
                 if(formulaNode != null)
                 {
	                    Element expr = XDOFormulaHelper.evaluateFormulaExpression(mXslDoc,formulaNode,mModelInstanceContextPath,rel_ctx_path,null);
                      Element m = createElement("m");
                      cD0.appendChild(m);
                      if(expr != null)
                          m.appendChild(expr);
                      else {
                        expr = createElement("expr");
                        m.appendChild(expr);
                        NodeList li = formulaNode.getChildrenByTagName("literal");
                        String txt="";
                        if(li != null && li.getLength() > 0)
                        {
                          XMLElement lit = (XMLElement)li.item(0);
                          txt = lit.getText();
                        }
                        if(txt.length() > 0)
                          ((XMLElement)expr).addText(txt);
                        else {
                           li = formulaNode.getChildrenByTagName("Field");
                           if ( li!=null && li.getLength() >0 ) {
		                      XMLElement fld = (XMLElement)li.item(0);
		                      txt = fld.getText();
		                      String [] results = XDOUtil.pathDifferenceOffsets(mModelInstanceContextPath,txt);
                              if(results[2].length() > 0)
                              {
                                String str2 = results[2];
                                expr.appendChild(createXslElement("value-of","select",rel_ctx_path+"[1]"+str2));
		              	      }
	                       }
                        }
                      }
                 }
            }
        } else
        {
            // In every other case the column loops are built from level 0 as usual.
            firstColLoop = makeForEach(0, cD0, mColFieldInfoMap, false);
            if(firstColLoop != null && mModelContext.getRenderType() != TagDef.XML_DATA)
            {
                cD0.appendChild(firstColLoop );
            }
        }

        // Column grand total placement follows the same rules as the rows.
        addGrandTotal(colCubeNode, cD0, firstColLoop, false);
        return tree_model;
    }

    /*********************************************************/

    @Override
    protected Element makeForEach(int level, Element currDim, Map<Integer,XDOFieldInfo> infoMap, boolean isRow)
    {
       // Delegates to the superclass for every render type.
       if(mModelContext.getRenderType() != TagDef.XML_DATA)
          return super.makeForEach(level,currDim,infoMap,isRow);
       return super.makeForEach(level,currDim,infoMap,isRow);

    }

    /**
     * Declares ctxSet with the given path, records it as the context root, and then appends the
     * tree model built for that path.
     */
    protected XMLDocumentFragment createXslFragment(String ctxPath)
    {
        DocumentFragment docFrag =(DocumentFragment)getDocument().createDocumentFragment();
        Element var =  createXslElement("variable");
        var.setAttribute("name","ctxSet");
        var.setAttribute("select",ctxPath);
        setContextRoot(ctxPath);
        docFrag.appendChild(var);
        docFrag.appendChild(makeHypercubeModel(ctxPath));
        return (XMLDocumentFragment)docFrag;
    }


    protected XMLDocument createXSL(String ctxPath)
    {
        // Builds an XSLT 2.0 stylesheet and makes it the root of mXslDoc, with a match="/"
        // template that wraps the tree model.
        Element xslTop  =  createXslElement("stylesheet","version","2.0");
        if(mModelContext.getRenderType() == TagDef.HTML)
        {
           XMLDocument xslDoc = (XMLDocument)xslTop.getOwnerDocument();
           XslTemplateFactory factory = new XslTemplateFactory(xslDoc);
           factory.createGlobalParameters(xslTop);
           // the model's loops select $ctxSet, which only the other renders declare in the model
           Element ctxSet = createXslElement("variable","name","ctxSet");
           ctxSet.setAttribute("select",ctxPath);
           xslTop.appendChild(ctxSet);
        }
        // The template wraps the tree model; for XML_DATA it is kept in mMainTemplate for later
        // use rather than being placed in the stylesheet.
        Element template  = createXslElement("template","match","/");
        Element tree_model = makeHypercubeModel(ctxPath);
        XMLDocument doc = (XMLDocument) tree_model.getOwnerDocument();
        template.appendChild(tree_model);
        mXslDoc.appendChild(xslTop);
        if ( mModelContext.getRenderType() != TagDef.XML_DATA )
        {
            xslTop.appendChild(template);
        } else {
          mMainTemplate=template; //do not append the template as an xsl element!
        }
        // Namespace declarations are added after the stylesheet is assembled.
        XslDataCubePresenter.setNamespaces(xslTop);
        return mXslDoc;
    }

    /**
     * Sums widths over the D[level] children recursively. A child with "v" children contributes
     * its own subtree's width, and a child without them contributes mAggrWidthSubtotal. An element
     * with no D[level] children counts as one measure width. For example, two D[0] children, the
     * first with "v" and no D[1] children and the second with no "v", give mAggrWidthMeasure +
     * mAggrWidthSubtotal.
     */
    int evaluateWidth(XMLElement elem, int level)
    {
        NodeList nl = elem.getChildrenByTagName(TagDef.D[level]);
        int cum=0;
        if(nl != null && nl.getLength() > 0)
        {
            int len = nl.getLength();
            for(int i=0; i< len; i++)
            {
                XMLElement child = (XMLElement)nl.item(i);
                NodeList vl = child.getChildrenByTagName("v");
                if( vl != null && vl.getLength() != 0)
                    cum += evaluateWidth(child, level + 1);
                else
                    cum += mAggrWidthSubtotal;
            }
        }
        else
        {
            cum += mAggrWidthMeasure;
        }
        return cum;
    }

    /**
     * Overridden with an empty body, so no column widths are generated by this class.
     */
    @Override
    void generateColumnWidths(Element table)
    {
    }

   /**
    * Returns "" for every path.
    */
   @Override
   protected String deriveLeafField(String path)
    {
        return "";
    }

}
