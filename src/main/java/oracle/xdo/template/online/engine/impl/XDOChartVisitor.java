/*
 * Turns a chart node of the template model into an XSL-FO block whose instream-foreign-object
 * holds an XSL variable with the chart's graph XML, plus a value-of call that renders it.
 * visit(XDOChart) builds the block, instream and variable and pushes them on the model manager
 * stack. It then hands the Graph child to visit(XDOGraph), which appends the graph element built
 * from the chart's Property children. visit(XDOLocalGridData) fills a ChartHelper, taken from that
 * graph element's user object, with dimension and measure info, and writes the context variable,
 * separators, tuple variables and counts. The RowLabels, ColLabels and DataValues visitors read
 * the helper from the element on top of the stack and emit XSL for-each loops over $r-tuples and
 * $c-tuples. The fields mChart, mGraph and mCtxVar carry state between these visits, so the chart
 * visit must come first for each chart.
 */
package oracle.xdo.template.online.engine.impl;

import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.util.XDOAbstractNodeVisitor;
import oracle.xdo.template.online.engine.util.XDODecorator;
import oracle.xdo.template.online.model.api.Chart;
import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.chart.XDOChart;
import oracle.xdo.template.online.model.chart.XDOGraph;
import oracle.xdo.template.online.model.chart.XDOImageSize;
import oracle.xdo.template.online.model.chart.XDOLocalGridData;
import oracle.xdo.template.online.model.cube.XslTemplateFactory;
import oracle.xdo.template.online.model.dom.XDOCell;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.util.BaseNodeHelper;
import oracle.xdo.template.online.model.util.ChartHelper;
import oracle.xdo.template.online.model.util.NodeHelper;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.XDOFilterHelper;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xdo.template.online.model.util.XDOUtil;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Decorates another node visitor and shares its node factories, model manager stack and logger
 * through the base decorator.
 */
public class XDOChartVisitor extends XDODecorator implements XDOGraph.Visitor, 
                                     XDOLocalGridData.Visitor, XDOImageSize.Visitor {

  /**
   * Output graph element built by processChartProperties; visit(XDOGraph) attaches it, and
   * visit(XDOLocalGridData) reads the ChartHelper from its user object.
   */
  XDOElement mGraph = null;
  /**
   * XSL variable holding the chart data context; visit(XDOLocalGridData) sets its select, and
   * processDimension may append the node filter before the tuple builders read it.
   */
  XDOElement mCtxVar = null;
  /**
   * Source chart node of the current visit, passed to the chart filter helper when the tuple model
   * is built.
   */
  XMLElement mChart = null;
  /**
   * Static, so shared by every instance; it starts at -1, so the first increment yields 0.
   */
  private static int sChartCnt = -1;
  /**
   * Defaults to a comma and is replaced by the model state manager's dimension separator when a
   * manager exists.
   */
  String mSeparator = ",";
  
  /**
   * The wrapped visitor's manager is cast to XDOModelStateManager, so any other implementation
   * fails here with ClassCastException; a null manager keeps the comma.
   */
  protected XDOChartVisitor (XDOAbstractNodeVisitor visitor) {
        super(visitor);
        XDOModelStateManager mgr = (XDOModelStateManager) visitor.getModelStateManager();
        if ( mgr != null) {
          mSeparator = mgr.getDimensionSeparator();
        }
  }  
  private static void incrementChartCnt() {
    sChartCnt ++;
  }

  /**
   * Records the chart, gives the helper the chart node factory and builds mGraph from the Property
   * children; returns the first Graph child, which visit(XDOChart) has already checked exists.
   */
  protected XDOGraph prepareGraphNode(XDOChart node, ChartHelper ch) {
    mChart = (XMLElement) node;
    ch.setChart(node);
    NodeList children = node.getChildrenByTagName("Graph");
    XDOGraph child = (XDOGraph) children.item(0);
    NodeList properties = node.getChildrenByTagName("Property");
    ch.setFactory(mChartNodeFactory);
    mGraph = ch.processChartProperties(mChartNodeFactory, mXslNodeFactory, properties);
    return child;
  }
  
  /**
   * Sets rowCount and colCount on the LocalGridData element and appends it to the graph. An axis
   * with dimensions gets a count variable through processDimension; otherwise the count falls back
   * to the number of measures, or 1 when there are none. For example, no dimensions and three
   * measures give rowCount "3" and colCount "1".
   */
  private void preProcessRowAndColumnSections(XDOElement graph, XDOElement localGridData,
                                            ChartHelper chartHelper) {
    int nMeasures = chartHelper.getNumMeasures();
    String cntStr = "1";
    if ( nMeasures > 0) 
      cntStr = String.valueOf(nMeasures);
    if ( chartHelper.getRowDimension() > 0) {
        processDimension(chartHelper, graph, localGridData, true);
    }
    else {
      localGridData.setAttribute("rowCount", cntStr);
    }
    if ( chartHelper.getColumnDimension() > 0) {
        processDimension(chartHelper, graph, localGridData, false);
    }
    else if ( chartHelper.getRowDimension() > 0) {
      String chartType = (String) chartHelper.getGraph().getAttribute("graphType");
      if ( "BUBBLE".equals(chartType)) {
        // this is for synchronize bubble,
        // but the number of measure gives how many Cells are needed
        // so it's column's Cell count
        cntStr = (String) localGridData.getAttribute("rowCount");
      }
      localGridData.setAttribute("colCount", cntStr);
    }
    else
        localGridData.setAttribute("colCount", "1");

    // Appended after any rowcnt or colcnt variables that processDimension added to the graph, so
    // those XSL variables precede the element whose attribute value templates use them.
    graph.appendChild(localGridData);      
  }
    
  /**
   * Builds the tuple variables for one axis and inserts them into the graph's parent ahead of the
   * graph element. When the filter helper returns no tuple model, a composite tuple over the axis
   * dimensions is built instead. When it does return one, the fragment is inserted and the axis is
   * recorded as the top-elements direction.
   */
  private void handleRowOrColumnFilter(ChartHelper helper, Element graph, 
                                     String currSelect, boolean isRow) {
      int row_dim = helper.getRowDimension();
      Element varStore = (Element) helper.getGraphNodeParent();
      String tuplesName = isRow ? "r-tuples" : "c-tuples";
      // With a base tuple the built variable is named base-tuples, and a derived r-tuples or
      // c-tuples tree is added further down.
      String varName = helper.needBaseTuple() ? "base-tuples": tuplesName;
      XMLDocument xslDoc = mXslNodeFactory.getDocumentNode();
      XMLElement xslRoot = (XMLElement) BaseNodeHelper.getDocumentElement(xslDoc);
      XslTemplateFactory fac = new XslTemplateFactory(xslDoc);
      XDOModelStateManager mgr = mXslNodeFactory.getModelStateManager();
      int totalDim = helper.getColumnDimension() + helper.getRowDimension();
      DocumentFragment docFrag = XDOFilterHelper.createTupleModelForChartFilter(
        helper, mChart, mXslNodeFactory, mCtxVar, isRow);
      if ( docFrag == null) {
        // When the two axes together have more than one dimension, the row call builds its
        // composite tuple from the row dimension count.
        if ( totalDim > 1 && isRow) {
          // row and column contain filter at the same time, the two filters should 
          // deal together in the topElementsTamplte
            Element compositeTuple = helper.makeCompositeTuple(mXslNodeFactory, 
                                     row_dim, mCtxVar, varName, isRow);
            varStore.insertBefore(compositeTuple, graph);
        }
        else {
          int dim = isRow ? helper.getRowDimension() : helper.getColumnDimension();
            Element compositeTuple = helper.makeCompositeTuple(mXslNodeFactory, dim, 
                                     mCtxVar, varName, isRow);
            varStore.insertBefore(compositeTuple, graph);
        }
      }
      
      if ( docFrag != null) {
        String direction = isRow ? "row" : "column";
        helper.setTopElementsDirection(direction); // mark it is filtered
        varStore.insertBefore(docFrag, graph);
      }
      
      // The top-elements template, when the manager asks for one, goes to the root of the XSL
      // stylesheet rather than next to the graph.
      if ( mgr.needForTopElementsTemplate()) {  
          Element topElementTemplate = 
                   (Element) mgr.createGenerateTopElementsTemplate(fac);
          if ( topElementTemplate != null) 
            xslRoot.appendChild(topElementTemplate);
      }
      // Inserted before the graph but after the base-tuples variable placed above, so it comes
      // later in document order than that variable.
      if ( helper.needBaseTuple() ) {
        Element derivedTuples = helper.makeDerivedTupleTree(mXslNodeFactory, mCtxVar, tuplesName);
        varStore.insertBefore(derivedTuples, graph);        
      }    
  }
  
  /**
   * Applies the pending node filter, builds the axis tuples and sets this axis's count attribute
   * on the LocalGridData element.
   */
  private void processDimension(ChartHelper helper, Element graph, Element lgd, boolean isRow) {      
    String rcCnt = isRow ? "rowCount" : "colCount";
    int rdim = helper.getRowDimension();
    int cdim = helper.getColumnDimension();
    int dim = isRow ? rdim : cdim;
    List infoList = isRow ? helper.getRowDimensionInfoList() : helper.getColumnDimensionInfoList();
    String fstr = helper.getNodeFilter();
    String currSelect = (String) mCtxVar.getAttribute("select");

    // The filter is added to the context select only once: clearing it on the helper stops the
    // column call, which follows the row call, from adding it again. For example, select "$v/ROW"
    // with filter "AMT>0" becomes "$v/ROW[AMT>0]".
    if (currSelect != null && currSelect.length() > 0 && fstr != null) {
      currSelect = currSelect + "[" + fstr + "]";
      mCtxVar.setAttribute("select", currSelect);
      helper.setNodeFilter(null);
    }
    handleRowOrColumnFilter(helper, graph, currSelect, isRow); 

    // The count is an XSL variable counting tuple elements, and the attribute holds "{$rowcnt}" or
    // "{$colcnt}", an attribute value template evaluated when the stylesheet runs.
    if ( dim > 0) {
      if ( isRow) {
        String sel = "count($r-tuples/tuple)";
        Element rowCntVar = mXslNodeFactory.createVariableWithNameAndSelect("rowcnt", sel);
        lgd.setAttribute(rcCnt, "{$rowcnt}");        
        graph.appendChild(rowCntVar);
      } else {
        String sel = "count($c-tuples/tuple)";
        Element colCntVar = mXslNodeFactory.createVariableWithNameAndSelect("colcnt", sel);
        lgd.setAttribute(rcCnt, "{$colcnt}");        
        graph.appendChild(colCntVar);
      }
    }
    else {
        // An axis without dimensions counts measures, with a minimum of 1.
        int numMeasure = helper.getNumMeasures();
        if ( numMeasure == 0)
            numMeasure = 1;
        String cntStr = String.valueOf(numMeasure);
        lgd.setAttribute(rcCnt, cntStr);
     } 
    
  }
  
  /**
   * Appends Label elements to a RowLabels or ColLabels output node; rowDim holds the column
   * dimension count and colDim the row dimension count. When the source has no Label children or
   * either count is zero, labels are generated from the measures. Otherwise each source Label's
   * text is copied in order.
   */
  private void processChildLabel(XDOElement tgtNode, XDOElement srcNode) throws XDOEngineException{
    ChartHelper helper = (ChartHelper) tgtNode.getUserObject();
    int rowDim = helper.getColumnDimension();
    int colDim = helper.getRowDimension();
    NodeList li = srcNode.getElementsByTagName("Label");
    int len = li.getLength();

    if ( len == 0 || rowDim == 0 || colDim == 0) {
      XDOElement label = null;
      if (helper != null) {
        // Measure labels are written when any dimension exists or the source is RowLabels, so a
        // ColLabels source with no dimensions at all gets no labels.
        if ( rowDim + colDim > 0 ||
              (srcNode instanceof XDORowLabels)) {
          List measureInfoList = helper.getMeasureInfoList();
          int nm = measureInfoList.size();
          for (int i = 0; i < nm; i ++) {
            NodeHelper.MeasureInfo measureInfo = (NodeHelper.MeasureInfo) measureInfoList.get(i);
            // One label per measure. Later overrides win: leaf field name, then the "Cumulative "
            // prefix for cumulative sums, then the label property at the same index, then the
            // gauge row label. A cumulative measure on SALES with no label property and no gauge
            // label gives "Cumulative SALES".
            String fld = measureInfo.getLeafField();
            if ( measureInfo.isCumSum())
              fld = "Cumulative " + fld;
            // a label property value replaces the field name
            String labelFld = helper.getLabelPropertyValueAt(i);
            if ( labelFld != null && labelFld.length() > 0) {
              fld = labelFld;
            }
            String gaugeRowLabel = helper.getGaugeRowLabel();
            if (gaugeRowLabel != null) {
              fld = gaugeRowLabel;
            }
            label =
            (XDOElement) mSharedNodeFactory.createElementWithChildText("Label", fld);
            tgtNode.appendChild(label);
          }
        }
      } else {
        label =
        (XDOElement) mSharedNodeFactory.createElementWithChildText("Label", "");
        tgtNode.appendChild(label);        
      }  
    }else {
      // Reached only when the source has labels and both dimension counts are nonzero.
      for (int i = 0; i < len; i++) {
        String text = ((XDOElement)li.item(i)).getText();
        XDOElement label = 
          (XDOElement) mSharedNodeFactory.createElementWithChildText("Label", text);
        tgtNode.appendChild(label);
      }
    }
  }
  
  /**
   * Writes one RowData per measure, each holding the axis measure expression the helper builds for
   * index j; used when there is no row dimension.
   */
  private void populateDataValuesWithRowData(ChartHelper helper, 
                                    Element dataValues) {
      int nMeasure = helper.getNumMeasures();
      for (int j=0; j<nMeasure; j++) {
          XDOElement rowData = mSharedNodeFactory.createElement("RowData");
          dataValues.appendChild(rowData);
          Element tmpParent = helper.makeAxisMeasure(mXslNodeFactory, j, false);
          rowData.appendChild(tmpParent);
      }    
  }
  
  /**
   * Builds the FO block, the instream-foreign-object with its fixed width and height, and the
   * _XDOCHARTXML variable, then visits the Graph child inside them. The three pushes and the three
   * pops after the graph visit must stay in mirror order.
   */
  public void visit(XDOChart node) throws XDOEngineException {
    preVisitProcess(node);
    XMLElement top = mModelMgr.peek();
    NodeList nodeList = node.getChildrenByTagName("Graph");
    // A chart without a Graph child produces no output, but preVisitProcess and postVisitProcess
    // still run as a pair.
    if ( nodeList == null || nodeList.getLength() == 0) {
      sLog.warning("No graph chidren while visiting XDOChart.");
      postVisitProcess(node);
      return;
    }
    XDOElement block = mFoNodeFactory.createElement("block");
    ChartHelper ch = new ChartHelper(mXslNodeFactory);
    
    IModelStateManager mgr = mVisitor.getModelStateManager();
    if ( mgr != null) {
        ch.setFieldTypeMap(mgr.getFieldTypeMap());
    }
              
    // Gives the visitor the enclosing for-each-group of the current output node, when there is
    // one.
    XslForEachGroup group = getParentGroupContext((XDOElement)top);
    if ( group != null ) setGroupContext(group);
    XDOGraph graphNode = prepareGraphNode(node, ch);
    String gType = (String)mGraph.getAttribute("graphType");
    // For bubble and scatter charts, the first repeatWith under the first ColLabels is moved to
    // the first RowLabels before the graph is visited.
    if ( "BUBBLE".equals(gType) || "SCATTER".equals(gType)) {
      // should move repeatWith from ColLabels to RowLabels
      NodeList cols = graphNode.getElementsByTagName("ColLabels");
      NodeList rows = graphNode.getElementsByTagName("RowLabels");
      if ( cols != null && cols.getLength() > 0) {
        Element col = (Element) cols.item(0);
        NodeList repts =  ((Element)cols.item(0)).getElementsByTagName("repeatWith");
        if ( repts != null && repts.getLength() > 0) {
          Node rept = col.removeChild(repts.item(0));
          Element row = (Element) rows.item(0);
          row.appendChild(rept);
        }        
      }
    }
    ch.needBaseTuple();
    String w = ch.getChartWidth();
    String h = ch.getChartHeight();
    XDOElement instream = mFoNodeFactory.createElement("instream-foreign-object");
    // The content type comes from the $_XDOCHARTTYPE XSL variable at run time, while width and
    // height are fixed values taken from the helper.
    instream.setAttribute("content-type", "{$_XDOCHARTTYPE}");
    instream.setAttribute("width", w);
    instream.setAttribute("height", h);
    
    XDOElement var = mXslNodeFactory.createElement("variable");
    var.setAttribute("name", "_XDOCHARTXML");
    mXslNodeFactory.getDocumentNode();
    Element graphParent = (Element) graphNode.getParentNode();
    ch.setGraphNodeParent(graphParent);
    // With width 400 and height 300 this gives the SVG type followed by
    // "($_XDOCTX,$_XDOCHARTXML,400, 300, 0, $_XDOCHARTTYPE, $_XDOOUTPUTFORMAT)".
    String pval = ch.getSvgType() + "($_XDOCTX,$_XDOCHARTXML," + w + ", " + h + ", 0, $_XDOCHARTTYPE, $_XDOOUTPUTFORMAT)"; 
    XDOElement valOf = mXslNodeFactory.createValueOfElement(pval, true);
    
    // The variable ends up on top of the stack, so visit(XDOGraph) appends the graph element
    // inside _XDOCHARTXML.
    mModelMgr.push(block);
    mModelMgr.push(instream);
    mModelMgr.push(var);

    top.appendChild(block);
    block.appendChild(instream);
    // The variable is appended before the value-of that reads it, because an XSL variable must be
    // declared before it is used.
    instream.appendChild(var);
    instream.appendChild(valOf);
    ch.setBlockProperties(block);
    
    graphNode.accept(this);
    String altText = ch.getAltText();
    instream.setAttribute("xdofo:alt", altText);

    XMLNode tmp = mModelMgr.pop(); // var
    tmp = mModelMgr.pop();         // instream
    mModelMgr.pop();               // block
    postVisitProcess(node);
  }
  

  /**
   * Attaches the prepared graph element under the element on top of the stack, which is the
   * _XDOCHARTXML variable. The graph then stays on top while its children are explored, so
   * LocalGridData finds it as its parent. A missing graph element is only logged.
   */
  @Override
  public void visit(XDOGraph node) {
    preVisitProcess(node);
    if ( mGraph == null) {
      sLog.warning("Graph node is not available!");
    }
    XMLElement parent = mModelMgr.peek();
    parent.appendChild(mGraph);
    mModelMgr.push(mGraph);
    explore(node);
    mModelMgr.pop();
    postVisitProcess(node);
  }

  /**
   * Fills the chart helper from the grid's labels and data values and computes the data context
   * path. It writes the context variable and separators into the chart XML variable and the counts
   * into a new LocalGridData element. Its children are then visited with that element on top of
   * the stack.
   */
  @Override
  public void visit(XDOLocalGridData node) {
    
    preVisitProcess(node);      
    XDOElement parent = (XDOElement) mModelMgr.peek();
    ChartHelper chartHelper = (ChartHelper) parent.getUserObject();
    
    String ctxPath = XDOUtil.deriveBindingContextPath(node);
    chartHelper.setChartModelContextPath(ctxPath);
    
    // Only the first child of each kind is read, and only when it has the expected model type; the
    // counts used below depend on this info.
    NodeList colLabels = node.getChildrenByTagName("ColLabels");
    if ( colLabels != null && colLabels.getLength() > 0 
          && (colLabels.item(0) instanceof XDOColLabels)) {
      chartHelper.populateDimensionInfo((XDOColLabels)colLabels.item(0));
    }
    
    NodeList rowLabels = node.getChildrenByTagName("RowLabels");
    if ( rowLabels != null && rowLabels.getLength() > 0 
          && (rowLabels.item(0) instanceof XDORowLabels)) {     
      chartHelper.populateDimensionInfo((XDORowLabels)rowLabels.item(0));
    }

    NodeList dataVlues = node.getChildrenByTagName("DataValues");
    if ( dataVlues != null && dataVlues.getLength() > 0 
          && (dataVlues.item(0) instanceof XDODataValues)) {
      chartHelper.populateMeasureInfo((XDODataValues)dataVlues.item(0));
    }    
  
    XDOElement localGridData = mChartNodeFactory.createElement("LocalGridData");
    localGridData.setUserObject(chartHelper);

    String ctxVarPath = null;
    RepeaterHelper repeaterHelper = getRepeaterHelper();
    if ( repeaterHelper != null) {
        ctxVarPath = repeaterHelper.getCurrentRepeaterVariable();
    }
    mCtxVar = getContextVariable();
    mCtxVar.getAttribute("select");

    Element graphParent = (Element) parent.getParentNode();
    chartHelper.setGraphNodeParent(graphParent);
    // Each insertion goes before the chart variable's first child as it stood at entry, so the
    // resulting order is context variable, X_SEP, Y_SEP, then the graph.
    Node firstChild = graphParent.getFirstChild();
    graphParent.insertBefore(mCtxVar, firstChild);   
    
    int colDim = chartHelper.getColumnDimension();
    int rowDim = chartHelper.getRowDimension();    
    
    Element ySep = chartHelper.getYSeparator();
    // Y_SEP, with literal '-', is created only for more than one column dimension and is stored on
    // the helper. X_SEP is inserted when the helper already has one or there is more than one row
    // dimension, but a new one is not stored.
    if ( colDim > 1 && ySep == null) {
        ySep = mXslNodeFactory.createVariableWithNameAndSelect("Y_SEP", "'-'");
        chartHelper.setYSeparator(ySep);
    }
    Element xSep = chartHelper.getXSeparator();
    if ( xSep != null) {
        graphParent.insertBefore(xSep, firstChild);
    }
    else if (rowDim > 1) {
        xSep = mXslNodeFactory.createVariableWithNameAndSelect("X_SEP", "'-'");
        graphParent.insertBefore(xSep, firstChild);
    }
    if ( ySep != null)
        graphParent.insertBefore(ySep, firstChild);

    String path = null;
    String contextPath = chartHelper.getLocalMaximalCommonPath();
    // With a repeater variable, the context path is rebased onto that variable; without one, the
    // absolute maximal common path is used as is.
    if ( ctxVarPath != null) {
      XDOElement repeaterParent = BaseNodeHelper.getParentRepeater(parent);
      if ( repeaterParent == null 
          || (repeaterParent instanceof XslForEachGroup)) {
        // the current context node is outside of for-each
        String parentPath = repeaterHelper.getCurrentContextAbsolutePath();
        // Outside a for-each, the path is built only when the second part of the offsets result is
        // empty, and the third part is appended to the variable.
        String result[] = XDOUtil.pathDifferenceOffsets(parentPath, contextPath);
        if ( result[1].length() == 0) {
          path = "$" + ctxVarPath + result[2];
        }
      }
      else {
        String parentCtxPath = (String) repeaterParent.getAttribute("select");
        if ( contextPath != null
            && parentCtxPath != null 
            && contextPath.length() > parentCtxPath.length()) {
          int len = parentCtxPath.length();
          // The prefix must end at a step boundary. With parent "/DATA/G" and context "/DATA/G/ROW",
          // substring gives "/ROW" and path becomes "$v/ROW".
          if ( parentCtxPath.equals(contextPath.substring(0, len)) && contextPath.charAt(len) == '/') {
            path = "$" +ctxVarPath + contextPath.substring(len);
          }
        }
      }
  
    }
    else
      path = contextPath;
      
    // If no path was found and the last binding equals its intersection with the context path, the
    // select becomes "./" followed by the context path's last step.
    if ( path == null && repeaterHelper != null) {
      String bind = repeaterHelper.getLastBinding();
      if ( bind != null && bind.equals(XDOUtil.pathIntersect(bind, contextPath))) {
        path = "./" + BaseNodeHelper.getPathEnd(contextPath);
      }
    }
    
    // The grid's grandparent decides whether chart filters apply; its node name must be exactly
    // "Chart".
    Node chartNode = node.getParentNode().getParentNode();
    // no predicate (not "null") when the grandparent is not a Chart, such as a Gauge
    String pred = "";
    if ( chartNode != null && "Chart".equals(chartNode.getNodeName())) {
      XDOElement elem = (XDOElement) chartNode;
      Map<String, String> fldMap = (Map<String, String>) mModelMgr.getFieldTypeMap();
      String pr = XDOFilterHelper.getFilterPredicateString(elem, path, fldMap);
      if ( pr != null && pr.length() > 0) {
        pred = "[" + pr + "]";
      }
      else
        pred = "";
    }
    
    // When no path was found, the select keeps what getContextVariable set and the predicate is
    // dropped.
    if ( path != null && path.length() > 0) {
      mCtxVar.setAttribute("select", path + pred);
    }
    
    // Must run after the select is set, since processDimension appends the node filter to it and
    // the tuple builders read mCtxVar.
    preProcessRowAndColumnSections(parent, localGridData, chartHelper);

    mModelMgr.push(localGridData);
    explore(node);
    mModelMgr.pop();
    postVisitProcess(node);
  }

  /**
   * With row dimensions, one row label is emitted per tuple of $r-tuples; otherwise labels come
   * from processChildLabel.
   */
  @Override
  public void visit(XDORowLabels node) throws XDOEngineException{
    XDOElement rowLabels = mSharedNodeFactory.createElement("RowLabels");
    XDOElement top = (XDOElement) mModelMgr.peek();
    top.appendChild(rowLabels);
    ChartHelper helper = (ChartHelper) top.getUserObject();
    rowLabels.setUserObject(helper);
    int dim = helper.getRowDimension();
    if ( dim == 0) {
      processChildLabel(rowLabels, node);
    }
    else {
      Element label = helper.makeRowLabel(mXslNodeFactory, dim);
      Element forEach = 
        mXslNodeFactory.createElementWithSelect("for-each", "$r-tuples/tuple");
      forEach.appendChild(label);
      rowLabels.appendChild(forEach);
    }
  }

  /**
   * Mirrors the row label visit for columns, looping over $c-tuples; makeColumnLabel takes no
   * dimension count.
   */
  @Override
  public void visit(XDOColLabels node) throws XDOEngineException {
    XDOElement colLabels = mSharedNodeFactory.createElement("ColLabels");
    XDOElement top = (XDOElement) mModelMgr.peek();
    top.appendChild(colLabels);
    ChartHelper helper = (ChartHelper) top.getUserObject();
    colLabels.setUserObject(helper);
    int dim = helper.getColumnDimension();
    if ( dim == 0) {
      processChildLabel(colLabels, node);
    }
    else {
      Element label = helper.makeColumnLabel(mXslNodeFactory);
      Element forEach = 
        mXslNodeFactory.createElementWithSelect("for-each", "$c-tuples/tuple");      
      forEach.appendChild(label);
      colLabels.appendChild(forEach);
    }
  }

  /**
   * Writes the cell values: a loop over row tuples when rows have dimensions, otherwise one
   * RowData per measure. With no measures only a warning with the counts is logged, and no
   * DataValues element is appended.
   */
  @Override
  public void visit(XDODataValues node) throws XDOEngineException{
    XDOElement parent = (XDOElement) mModelMgr.peek();
    ChartHelper chartHelper = (ChartHelper) parent.getUserObject();
    int colDim = chartHelper.getColumnDimension();
    int rowDim = chartHelper.getRowDimension();
    int numMeasure = chartHelper.getNumMeasures();
    
    String chartInfo = "Col: " + colDim + ", Row: " + rowDim + ", Measure: " + numMeasure;
    XDOElement dataValues = mSharedNodeFactory.createElement("DataValues");
    if ( numMeasure < 1) {
      sLog.warning(chartInfo);
      return;
    }
    dataValues.setUserObject(chartHelper);
    if ( numMeasure == 0) {
        String str = "No measure element is available!";
        sLog.warning(str + " when visiting XDODataValues.");
    }
    else if ( rowDim > 0) {
      parent.appendChild(dataValues);
      
      // Each row tuple yields one RowData: with column dimensions it holds one Cell per column
      // tuple, otherwise one Cell per measure.
      XDOElement rowData = mSharedNodeFactory.createElement("RowData");
      Element forEach = 
        mXslNodeFactory.createElementWithSelect("for-each", "$r-tuples/tuple");
      dataValues.appendChild(forEach);
      
      int c_dim = chartHelper.getColumnDimension();
      if ( c_dim > 0 ) 
      {
          XDOElement cell = mSharedNodeFactory.createElement("Cell");
          Element colForEach = 
            mXslNodeFactory.createElementWithSelect("for-each", "$c-tuples/tuple");
          rowData.appendChild(colForEach);
          String tMember = Chart.TUPLE_MEMBER[rowDim];
          // bind_set selects tuples under the member indexed by the row dimension count. It joins
          // the row loop before RowData, which is appended last, so it is declared before use.
          Element bindVar = mXslNodeFactory.createVariableWithNameAndSelect("bind_set", tMember + "/tuple");
          forEach.appendChild(bindVar);
          String filterStr = "";
          // One variable per column dimension plus an equality filter joined with "and"; for c_dim
          // 2 the filter is TUPLE_MEMBER[0]= $col_val_1 and TUPLE_MEMBER[1]= $col_val_2.
          for (int j=0; j<c_dim; j++) {
              String varName = "col_val_" + (j+1);
              Element colVar = mXslNodeFactory.createVariableWithNameAndSelect(varName, Chart.TUPLE_MEMBER[j]);          
              colForEach.appendChild(colVar);
              filterStr += Chart.TUPLE_MEMBER[j] + "= $" + varName;
              if ( j < c_dim -1)
                  filterStr += " and ";
          }
          colForEach.appendChild(cell);
          // The cell sums only the first measure member over the bind_set tuples that match the
          // current column tuple.
          String measureArg = "$bind_set[" + filterStr + "]/" + Chart.MEASURE_MEMBER[0];
          String func = "sum";
          Element aggrMeaure = mXslNodeFactory.createValueOfElement(func + "(" +  measureArg + ")", false);
          cell.appendChild(aggrMeaure);
      }
      else {
          for (int k=0; k < numMeasure; k++) {
              XDOElement cell = mSharedNodeFactory.createElement("Cell");
              rowData.appendChild(cell);
              String mVal = Chart.MEASURE_MEMBER[k];
              // Each measure member goes through number(), so the cell holds a numeric value.
              cell.appendChild(mXslNodeFactory.createValueOfElement("number("+mVal+")",false));
          }          
      }
      forEach.appendChild(rowData);
    }
    else {
        parent.appendChild(dataValues);
        populateDataValuesWithRowData(chartHelper, dataValues);
    }
  }
  
  /**
   * Image size and Cell nodes are not expected under this visitor; both visits only log a warning
   * and emit nothing.
   */
  @Override
  public void visit(XDOImageSize node) {
    sLog.warning("XDOChartVisitor is visiting " + node.getTagName() + " !");
  }

  @Override
  public void visit(XDOCell node) {
    sLog.warning("Visiting XDOCell with XDOChartVisitor!");
  }
}
