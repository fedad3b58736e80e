/*
 * Builds an XSL tree model for a table report item from its design element. prepareTableInfo reads
 * each ColumnCell into an XDOFieldInfo, sorts columns into grouping fields (those with a
 * repeatWith binding) and measures, records subtotal rows, and works out the context paths the
 * model selects from. createHypercubeModel then builds filter variables, calls makeHypercubeModel
 * for the tree-model element, and adds a tree-decoration section holding header labels, row and
 * measure decorators, subtotal rows and conditional formatting. The steps share the inherited
 * field-info maps and context-path fields, so prepareTableInfo must run before the model and
 * decoration are built. transformTreeModel and its helpers emit a stylesheet that walks a built
 * model through evalRow and evalSubtotalRow templates.
 */
package oracle.xdo.template.online.model.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.dom.XDOColumnCell;
import oracle.xdo.template.online.model.dom.XDOField;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOFieldInfo;
import oracle.xdo.template.online.model.util.XDOFilterHelper;
import oracle.xdo.template.online.model.util.XDOFormulaHelper;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xdo.template.online.model.util.XDOUtil;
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
 * Relies on inherited state from XslHypercubeModeler (mColFieldInfoMap, mRowFieldInfoMap,
 * mMeasureInfoMap, mSubtotalRows, mTgtSubtotalRows, the context paths and mDecor). Several of
 * these are filled as side effects, so the call order in createHypercubeModel matters.
 */
public class XslTableModeler extends XslHypercubeModeler {
  /**
   * A single static logger for every instance, used for the failure and warning messages below.
   */
  protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template.online.model.util");
  /**
   * Name of the attribute that ties a label or cell decorator to an attribute set the model
   * manager registers.
   */
  protected static String mATTR_SET = "attrSet";
  /**
   * Set from the table's "previewRows" property only when it parses to a positive number;
   * otherwise both preview fields keep 0 and "".
   */
  int mPreviewNumber = 0;
  String mPreviewNumberStr = "";
  /**
   * Holds the table node's own Property children after prepareTableInfo; getTableProperties
   * returns the NodeList itself.
   */
  NodeList mTableProperties = null;
  List<String> mXPathList = new ArrayList<String>();
  /**
   * Path segments of the longest parent path found by deriveContextRootSet. deriveLeafField
   * compares against it, so deriveContextRootSet must run first.
   */
  String[] mMaxParentPathArr = null; 
  /**
   * Longest parent path among the measure fields, which is the row context the detail cells are
   * read from.
   */
  String mTableDetailsContextPath = null;
  String mCurrentCtxVarName = "";
  /**
   * Column index to formula element for columns whose formula is a real-valued function. Any entry
   * makes makeHypercubeModel build a work-table variable.
   */
  Map<Integer, XDOElement> mColRealFunctor = new HashMap<Integer, XDOElement>();
  Map<String, Map<String, String>> mCellTextAttrSetMap = new HashMap<String, Map<String, String>>();
  Map<String, Map<String, String>> mCellStyleAttrSetMap = new HashMap<String, Map<String, String>>();
  Map<String, Map<String, String>> mCellValAttrSetMap = new HashMap<String, Map<String, String>>();
  /**
   * One width string per column, added in column order as prepareTableInfo visits them.
   */
  List<String> mFieldWidthList = null;
  /**
   * Creates the call-template, with-param and variable elements in the stylesheet document passed
   * to the constructor.
   */
  XslTemplateFactory mFac = null;
  /**
   * Name of the template that top_n and bottom_n filters call.
   */
  String mGenTopElements = "generateTopElements";

  /**
   * The model manager's document must contain an element child. The loop skips leading non-element
   * nodes such as processing instructions, and the DataType children of that element are
   * registered as field types before the type map is cached.
   */
  public XslTableModeler(XslModelContext modelContext, XMLDocument xslDoc, 
                         XDOModelStateManager mgr) {
    super(modelContext, xslDoc, mgr);
    mFieldWidthList = new ArrayList<String>();
    XMLDocument doc = mgr.getDomDocumentNode();
    Node rt = doc.getFirstChild();
    while(! (rt instanceof Element)){
      rt = rt.getNextSibling();
    }      
    NodeList typeList = ((XMLElement)rt).getChildrenByTagName("DataType");
    mgr.registerFieldTypes(typeList);
    mFieldTypeMap = mgr.getFieldTypeMap();
    mFac = new XslTemplateFactory(xslDoc);
  }

  /**
   * Returns the list itself, so a caller's changes show up in this modeler's state.
   */
  public List<String> getFieldWidthList(){
    return mFieldWidthList;
  }

  public NodeList getTableProperties() {
    return mTableProperties;
  }
  
  public Map<Integer, XDOFieldInfo> getColFieldInfoMap(){
    return mColFieldInfoMap;
  }


  /**
   * Stores only the first Row child of parent as the subtotal row for that level. Level 0 is the
   * table-wide row; column i's repeatWith uses level i+1, so the key is the column index plus one,
   * not the group count. A later call for the same level replaces the entry.
   */
  private void setAnalyticRowIfAny(int level, XMLElement parent){
    if(parent == null)return;
    NodeList li = parent.getChildrenByTagName("Row");
    XMLElement row = null;
    if(li != null && li.getLength()>0){
      row = (XMLElement)(li.item(0));
      mSubtotalRows.put(new Integer(level), row);
    }      
  }
  
  /**
   * Fills the per-column field info, grouping and measure maps, counts and context paths in one
   * pass over the ColumnCell children. It returns the model instance context path, or null when
   * the table has no columns. A failure inside the main loop is logged and rethrown as
   * XDOEngineException.
   */
  private String prepareTableInfo(XMLElement node, RepeaterHelper rh) throws XDOEngineException {
      // column properties: traverse the subnodes of each column to build field info
      NodeList tblColumns = node.getChildrenByTagName("ColumnCell");
      String ctxPath = "";
      int numCols;
      // With no columns, createHypercubeModel also returns null and builds nothing.
      if((numCols = tblColumns.getLength()) == 0)return null;
      setAnalyticRowIfAny(0, node);
      mTableProperties = node.getChildrenByTagName("Property");
      // Stops at the first previewRows property, valid or not. A non-numeric value throws
      // NumberFormatException here, before the try block, so it is not wrapped.
      for(int p=0; p<mTableProperties.getLength(); p++){
        Element prop = (Element)mTableProperties.item(p);
        String key = prop.getAttribute("key");
        String val = prop.getAttribute("value");
        if("previewRows".equals(key)){
          if(val != null && val.length()>0){
            int v = Integer.parseInt(val);
            if(v > 0){
              mPreviewNumber = Integer.parseInt(val);
              mPreviewNumberStr = val;
            }
          }
          break;
        }
      }
      // Sorted maps keep iteration in ascending index order. fldPaths is keyed by measure index
      // and bindPaths by column index.
      Map<Integer, String> fldPaths = new TreeMap<Integer, String>();
      Map<Integer, String> bindPaths = new TreeMap<Integer, String>();  
      List<String> fldParentPaths = new ArrayList<String>();
      List<String> tableDetailsFieldCtxPaths = new ArrayList<String>();
      // Columns are numbered separately within each kind: group indexes and measure indexes both
      // start at 0 whatever the column position.
      int numGroups = 0, numMeasures = 0;

      try {
      // The row map is rebuilt on each call, while column entries are put by column index into the
      // existing inherited map.
      mRowFieldInfoMap = new TreeMap<Integer, XDOFieldInfo>();
      Map<String, String> fldTypeMap = mModelMgr.getFieldTypeMap();
      for(int i=0; i<numCols; i++) {
          XDOFieldInfo fldInfo = new XDOFieldInfo();
          // The map entry is stored before the info is filled in, and the rest of the loop changes
          // the same object.
          mColFieldInfoMap.put(new Integer(i), fldInfo);
          XDOColumnCell col = (XDOColumnCell) tblColumns.item(i);        
          NodeList hdrCells, exprs, fields, reps; 

          // column properties = HeaderCell properties + ColumnCell properties
          NodeList propList = col.getChildrenByTagName("Property");
          if(propList != null && propList.getLength()>0)fldInfo.setPropertyList(propList);
        
          hdrCells = col.getChildrenByTagName("HeaderCell");
          exprs = col.getChildrenByTagName("formula");
          XDOElement expr = null;
          // Only the first formula child counts. For a real-valued function with a sorted first
          // Field, the sort settings are copied and the formula is marked hasSort, which
          // makeHypercubeModel checks.
          if(exprs != null && exprs.getLength()>0){
            expr = (XDOElement)exprs.item(0);          
            boolean bIsRealFunctor = XDOFormulaHelper.isRealValuedFunction(expr);
            if(bIsRealFunctor){
              fields = col.getChildrenByTagName("Field");
              if(fields != null && fields.getLength()>0){
                XDOField fld = (XDOField)fields.item(0);
                String sortOrder = fld.getAttribute("sortOrder");
                String sortPriority = fld.getAttribute("sortPriority");
                if(sortOrder != null && sortOrder.length()>0){
                  fldInfo.setSortOrder(sortOrder);
                  fldInfo.setSortPriority(sortPriority);
                  fldInfo.setFieldType("number");
                  expr.setAttribute("hasSort", "true");
                }
              }
              mColRealFunctor.put(i, expr);
            }
            fldInfo.setFormulaNode(expr);
          }
          // Only the first HeaderCell is used. Its Property children feed both the header property
          // list and the key/value map that createHypercubeModel reads label text from.
          if(hdrCells != null && hdrCells.getLength()>0 && hdrCells.item(0) instanceof XMLElement){
            XMLElement hdrCell = (XMLElement) hdrCells.item(0);
            Map<String, String> propMap = getPropertyMap((XMLElement)hdrCells.item(0));
            NodeList hPropList = hdrCell.getChildrenByTagName("Property");
            if(hPropList != null && hPropList.getLength()>0)fldInfo.setHeaderPropertyList(hPropList);
            fldInfo.setHeaderPropertyMap(propMap);
          }
          String  fldPath = "";
          reps = col.getChildrenByTagName("repeatWith");
          
          Map<String, String> prpMap = PropertyCollectionHelper.getProperties(col);
          XDODataUtility du = new XDODataUtility();
          // A runningTotal formula is applied before the properties are scanned, so a later
          // non-empty formula* property calls setFormula again with its own value.
          if(expr != null && expr.getAttribute("runningTotal").equals("true")){
            du.setFormula("runningTotal");
            fldInfo.setFormula("runningTotal");
          }
          // Property keys listed in sCSSProperies become CSS for the cell. Other keys are matched
          // by prefix: format*, formula* (non-empty only), url*, and text-decoration unless its
          // value is "none". Any other key is dropped.
          for(Map.Entry<String, String> ent: prpMap.entrySet()) {
            if(sCSSProperies.contains(ent.getKey()))fldInfo.addCSSProperty(ent.getKey(), ent.getValue());
            else {
              String propKey = ent.getKey();
              String propVal = ent.getValue();
              if (propKey.startsWith("format")) {
                fldInfo.addFormatInfo(propKey, propVal);
              } else if (propKey.startsWith("formula")&& propVal != null && propVal.length() > 0) {
                du.setFormula(propVal);
                fldInfo.setFormula(propVal);
              } else if (propKey.startsWith("url")) {
                du.prepareUrl(propVal);
              } else if (propKey.startsWith("text-decoration") ) {
                if(! "none".equals(propVal) )
                du.addProperty(propKey, propVal);
             }
          }                          
        }
        fldInfo.setDataUtility(du);
        
        // A repeatWith child makes the column a grouping field. Without one, the column is a
        // measure and must hold at least one Field element.
        if(reps != null && reps.getLength()>0){
            fldInfo.setGrouping();
            XMLElement rep = (XMLElement)reps.item(0);
            setAnalyticRowIfAny(i+1, rep);
            // The first binding's select is the full field path, and its parent, everything before
            // the last "/", becomes the group's context path. For example, /DATA/ROW/DEPT gives
            // /DATA/ROW, stored at 1-based group number numGroups+1.
            XMLElement bind = (XMLElement)(rep.getChildrenByTagName("binding").item(0));
            String bindPath = bind.getAttribute("select");
            String bindParent = bindPath.substring(0,bindPath.lastIndexOf("/"));
            mRowContextPathMap.put(numGroups+1, bindParent);
            mCurrContextPath = bindParent;
            // Only the first grouping column sets the instance context path, unless it is already
            // set. Under a current() or current-group() parent the group path is used as is;
            // otherwise the pieces from XDOUtil.pathDifferenceOffsets are appended, dropping the
            // first character of the third piece.
            if(mModelInstanceContextPath == null ||
               mModelInstanceContextPath.length() == 0){
                mParentContextPath = rh == null? mCurrContextPath: rh.getCurrentContextPath();
                if(mParentContextPath.startsWith("current")){
                  mModelInstanceContextPath =  mCurrContextPath;
                }else{
                  String[] offsetPaths = XDOUtil.pathDifferenceOffsets(mParentContextPath, mCurrContextPath);
                  String offset = offsetPaths[1] + (offsetPaths[2].length()>0? offsetPaths[2].substring(1): "");
                  mModelInstanceContextPath =  mCurrContextPath + offset;
                }
             }
            fldPath = bind.getAttribute("select");
            String sortOrder = bind.getAttribute("sortOrder");
            fldInfo.setSelect(bindParent);  
            fldParentPaths.add(bindParent);
            // Grouping sort order is kept only when it is exactly "ascending" or "descending".
            if(sortOrder != null && ("ascending".equals(sortOrder) || "descending".equals(sortOrder))){
              fldInfo.setSortOrder(sortOrder);
            }
            fldInfo.setSectionName("row-section");
            // A missing width leaves the info's existing width string, which is still added so the
            // width list keeps one entry per column.
            String fldWidth = prpMap.get("width");
            fldWidth = convertColumnWidth(fldWidth);
            if(fldWidth != null) {
              fldInfo.setFieldWidthString(fldWidth);
            }
            mFieldWidthList.add(fldInfo.getFieldWidthString());
            // The subtotal style and row info are keyed by 0-based group index.
            mRowHeaderSubtotalStyle.put(new Integer(numGroups), prpMap);
            mRowFieldInfoMap.put(new Integer(numGroups), fldInfo);
            numGroups++;
          }else{ //measure
            // The first Field's text is the full measure path. A missing Field fails here and is
            // wrapped by the catch below.
            NodeList flds = col.getChildrenByTagName("Field");
            XMLElement elem = (XMLElement)(flds.item(0));
            fldPath = elem.getText();
            String parentPath = fldPath.substring(0, fldPath.lastIndexOf("/"));
            tableDetailsFieldCtxPaths.add(parentPath);
            fldInfo.setSelect(parentPath);  
            fldParentPaths.add(parentPath);
            fldInfo.setSectionName("measure-section");
            // Sort attributes are copied even when empty; getAttribute yields "" for an absent
            // attribute.
            String order = elem.getAttribute("sortOrder");
            String priority = elem.getAttribute("sortPriority");
            fldInfo.setSortOrder(order);
            fldInfo.setSortPriority(priority);
            String fldWidth = prpMap.get("width");
            fldWidth = convertColumnWidth(fldWidth);
            if(fldWidth != null) {
              fldInfo.setFieldWidthString(fldWidth);
            }
            if(fldWidth != null) {
              fldInfo.setFieldWidthString(fldWidth);
            }
            mFieldWidthList.add(fldInfo.getFieldWidthString());
              
            mMeasureInfoMap.put(new Integer(numMeasures), fldInfo);
            fldPaths.put(new Integer(numMeasures), fldPath);
            numMeasures++;
            // The counter is incremented before the put, so mFieldIndexMap holds 1-based measure
            // positions (the second measure maps to 2). mMeasureInfoMap stays 0-based.
            mFieldIndexMap.put(fldPath, new Integer(numMeasures));
          }
          
          // field information in XPath for call template when calculating the ctx set
          bindPaths.put(new Integer(i), fldPath); // fields in order
          // The running intersection here is replaced after the loop by the path derived from
          // deriveContextRootSet.
          ctxPath = (i==0? fldPath.substring(0, fldPath.lastIndexOf("/")): XDOUtil.pathIntersect(fldPath, ctxPath));
            
          // Looked up by full field path; a path with no registered DataType gives null.
          String fldType = fldTypeMap.get(fldPath);
        
          fldInfo.setFieldType(fldType);
          fldInfo.setFieldPath(fldPath);
          // For /DATA/ROW/AMT the field name is AMT.
          String fldName = fldPath.substring(fldPath.lastIndexOf("/")+1);
          fldInfo.setFieldName(fldName);
          if(du.isCumSum()){ //add the target name as cum variable
            du.saveCumVar(fldName);
          }
                
          NodeList hdrs = col.getChildrenByTagName("HeaderCell");
          if(hdrs != null && hdrs.getLength()>0)fldInfo.setHeaderCell((XMLElement)hdrs.item(0));
          
          NodeList condFormats = col.getChildrenByTagName("conditionalFormatting");
          if(condFormats != null && condFormats.getLength()>0){
              fldInfo.setConditionalFormatting((XMLElement)condFormats.item(0));
          }
        }
        // Rebuilds the longest parent path from its segments. ["", "DATA", "ROW"] joins back to
        // "/DATA/ROW", because the empty first segment restores the leading slash.
        String[] arr = deriveContextRootSet(bindPaths);
        ctxPath = arr[0];
        for(int k=1; k<arr.length; k++)ctxPath += "/"+arr[k]; // longest path
        // Each column's bind field is expressed relative to that longest parent path, either as a
        // leaf name or with ../ steps.
        for(Map.Entry<Integer, XDOFieldInfo> ent: mColFieldInfoMap.entrySet()){
            Integer k = ent.getKey();
            XDOFieldInfo fld = ent.getValue();
            String bind = bindPaths.get(k);
            String bindFld = deriveLeafField(bind);
            fld.setBindField(bindFld);
        }
    }catch(Exception e){
        e.printStackTrace();
        sLog.severe("prepareTableInfo() failed");
        ctxPath = null;
        throw new XDOEngineException(e);
    }      
    // Counts of grouping and measure columns; transformTreeModel uses m_rcnt to size its nesting.
    m_rcnt = numGroups; // set row and measure numbers
    m_mcnt = numMeasures;
    mTableDetailsContextPath = XDOUtil.deriveLongestPath(tableDetailsFieldCtxPaths);
    // Inside a repeater, the current context is the repeater's absolute path. With no repeater and
    // no groups, the measure path is both the current and the instance context. With groups and no
    // repeater, the values set in the loop stay.
    if(rh!=null){
        mCurrContextPath = rh.getCurrentContextAbsolutePath();
    }else if(numGroups == 0){
        mCurrContextPath = mTableDetailsContextPath;
        mModelInstanceContextPath = mCurrContextPath;
    }
    return mModelInstanceContextPath;
  }

  //
  // converts a column width given in inches or centimetres to pixels.
  //
  // @param widthString        width concatenated with unit. ex. 1cm
  // @return String            width in px, or the input unchanged for other units.
  //
  private String convertColumnWidth(String widthString) {
    // A null width returns null. Widths ending in "in" or "cm" become whole pixels; any other
    // unit, such as "50px" or "20%", is returned unchanged.
    String converted = widthString;
    if(widthString == null) return widthString;

    if((widthString.endsWith("in") || 
       widthString.endsWith("cm"))) {
      // The length from convertLength is divided by 1000, scaled by 96/72 and truncated. A result
      // of 72000 gives 72, then 96, so "96px".
      double d = XDODataUtility.convertLength(widthString)/1000.0;
      int convertedWidth = (int)(d * 96.0/72.0);
      converted = String.valueOf(convertedWidth) +"px";
    }
    return converted;
  }
  
  
  /**
   * Builds the tree-model element inside a new fragment. For non-HTML render types it first
   * declares the ctxSet variables, then adds grandtotal, decorator and the row cube with its
   * nested for-each.
   */
  public  Element  makeHypercubeModel(String ctxPath, 
                                      List<Element> varList) {                                    
    Element tree_model  = (Element)createElement("tree-model");
    XMLDocumentFragment frag = (XMLDocumentFragment)mXslDoc.createDocumentFragment();
    frag.appendChild(tree_model);
    String ctxSelect = "ctxSet";
    Element ctxVar = null;
      if(mDecor.getRenderType()!= TagDef.HTML){
        ctxVar = createXslElement("variable", "name", ctxSelect);
        ctxPath = getFilteredContextPath(ctxPath);
        if(ctxPath != null && ctxPath.length()>0){    
            String sel = ctxPath;
            if(varList != null && varList.size()>0){
                    int vCnt = 0;
                    String vCtx0 = ctxSelect + Integer.toString(vCnt);
                    ctxVar.setAttribute("name",  vCtx0);
                    ctxVar.setAttribute("select",  ctxPath);
                    tree_model.appendChild(ctxVar);
                 for(Element v: varList) {
                    String vSel = v.getAttribute("name");
                    if("treeCopy".equals(vSel)) sel = "$"+vSel +"/*";
                    else sel ="$"+ vSel;                
                    tree_model.appendChild(v);
                    ctxVar = v;
                    vCnt++;
                 }
                ctxVar = createXslElement("variable", "name", ctxSelect);
              }
              // Positional filters are appended only for XML_DATA output and only when the select
              // is still an absolute path, not a variable reference.
              if(mDecor.getRenderType() == TagDef.XML_DATA) { 
                List<String> positionalFilters = getModelManager().getPositionalFilters();
                if(positionalFilters != null && positionalFilters.size()>0 && sel.startsWith("/")) {
                  for(int i=0; i<positionalFilters.size(); i++){
                    sel = XDOFilterHelper.appendPositionalFilter(sel, positionalFilters.get(i));                 
                  }
                }
              }
            ctxVar.setAttribute("select",  sel);
            tree_model.appendChild(ctxVar);
          }
      }

    Element gtotal = (Element)createElement("grandtotal");
    tree_model.appendChild(gtotal);
    
    Element decor = (Element)createElement("decorator");
        tree_model.appendChild(decor);
        
    Element lbl = (Element)createElement("label");
    decor.appendChild(lbl);
    
    Element rowCubeNode = (Element)createElement(RCUBE[0]);
    String row_total = getGrandTotalLabel(true);
    Element rD0 = makeSectionNode(mRowFieldInfoMap, rowCubeNode, "row-section", row_total);

    int rowLevels = mRowFieldInfoMap.size();
    Element ctxVar0 = null;
        // A work-table variable is needed when the table-level subtotal row has a formula
        // parameter bound to the context field, or when any column uses a real-valued function.
        Element totalRow = mSubtotalRows.get(0);
        boolean bNeedCtxSet = totalRow == null? false: needCtxSet(totalRow);
        if(mColRealFunctor != null && mColRealFunctor.size()>0) 
            bNeedCtxSet = true;
        if(!bNeedCtxSet) {
          for(Map.Entry<Integer, XDOElement> entry: mColRealFunctor.entrySet())
             if("true".equals(((Element)entry.getValue()).getAttribute("hasSort"))) {
                bNeedCtxSet = true;
                break;
             }
        } else{ 
            // The last predicate is stripped before the work table is built, so "/DATA/ROW[AMT>5]"
            // becomes "/DATA/ROW". The path switches to $ctxSet when a ctxSet variable exists and
            // the path matches the current context, or for XML_DATA output.
            String currCtxPath = ctxPath;
            int lastIndex = ctxPath.lastIndexOf("[");
            if(lastIndex>0) currCtxPath  = ctxPath.substring(0, lastIndex); 
            if(ctxVar != null && currCtxPath.equals(mCurrContextPath))
              currCtxPath = "$"+ctxSelect;
            else if(ctxVar!= null && mDecor.getRenderType() == TagDef.XML_DATA)
              currCtxPath =  "$"+ctxSelect;
            if(mModelInstanceContextPath.length() == 0 && 
               mCurrContextPath!= null && mCurrContextPath.length()>0)
              mModelInstanceContextPath = mCurrContextPath;

            // The work table variable is named mDerivedCtxSetName+"0". Row-level selects below
            // read its tr children.
            ctxVar0 = createWorkTableVariable(currCtxPath, (mDerivedCtxSetName+"0"), 0);
            rD0.appendChild(ctxVar0);
        }
        rowCubeNode.appendChild(rD0); 
    tree_model.appendChild(rowCubeNode); 

    // Fills mTgtSubtotalRows, which createHypercubeModel copies into the row-section after this
    // method returns.
    deriveTargetSubtotalRows();
    if(XDODataUtility.hasCumsum()){
        resetCumVarsAt(0, rD0);
    }
    // Rows come from $ctxSet directly, or from the work table's tr elements when one was built.
    String ctxSel0 = (ctxVar0==null?"$ctxSet":"$"+mDerivedCtxSetName+"0/tr");
    attachAnalyticRow(0, (XMLElement)rD0, ctxSel0);
    // With grouping columns the rows are nested from level 0; without them a flat for-each emits
    // one row per detail record.
    if(rowLevels>0){
       rD0.appendChild(makeForEach(0, rD0, mRowFieldInfoMap, true));
    }else{
       rD0.appendChild(makeForEachMeasureRow(ctxSel0, 0));
    }
    return tree_model;
  }

  /**
   * Searches all descendant formula elements, not only direct children, and returns true at the
   * first parameter whose bind-to-context attribute is "true".
   */
  private boolean needCtxSet(Element totalRow){
    NodeList formulaList = totalRow.getElementsByTagName("formula");
    int len = formulaList.getLength();
    for(int i=0; i<len; i++){
      Element formulaNode = (Element)(formulaList.item(i));
      NodeList params = formulaNode.getElementsByTagName("parameter");
      if(params != null){
        int plen = params.getLength();
        for(int j=0; j<plen; j++){
          Element param = (Element)(params.item(j));
          String str = param.getAttribute(XDOFormulaHelper.BIND_TO_CONTEXT_FIELD);
          if(str != null && "true".equals(str))return true;
        }
      }
    }
    return false;
  }
  
  public void setFieldTypeMap(Map<String, String> fldMap){  
    mFieldTypeMap = fldMap;
  }  
  
  @Override
  public XMLDocumentFragment createHypercubeModel(XMLElement node, RepeaterHelper rh) throws XDOEngineException{
    XMLDocumentFragment docFrag = null;

    try 
    { 
      // A null result means the table has no columns, and the whole model is skipped.
      String sel = prepareTableInfo(node, rh);
      if (sel == null) return null;

      // Inside a repeater the select is rewritten relative to current-group() or current(), with
      // the step from the current context to the measure path appended when pathDifferenceOffsets
      // returns a non-empty difference.
      if(rh!=null){
        String[] result = XDOUtil.pathDifferenceOffsets(mCurrContextPath,
                                                        mTableDetailsContextPath);
        sel = (rh.isCurrentGrouping()? "current-group()": "current()");
        if(result[1].length() + result[2].length() >0){
          sel += ("/" + result[1] + (result[2].length()>0? result[2].substring(1): ""));
        }
      }
      // A relative select moves the current context to the measure path. An absolute select with
      // no repeater makes the measure path, or the select itself when that path is empty, the
      // current, instance and selected context.
      if(sel != null && sel.startsWith("current")){
        mCurrContextPath = mTableDetailsContextPath;
      }else if(rh == null){
        if(mTableDetailsContextPath == null || mTableDetailsContextPath.length() == 0)
          mTableDetailsContextPath = sel;
        mCurrContextPath = mTableDetailsContextPath;
        mModelInstanceContextPath = mTableDetailsContextPath;
        sel = mModelInstanceContextPath;
      }else{
        mCurrContextPath = mModelInstanceContextPath;
      }
      // Filter variables must be built before the filtered select and model, because
      // makeHypercubeModel chains them in list order.
      List<Element> li = makeFilterVariables(node, sel);
      sel = makeFilteredSelect(sel, node);         
      Element treeModel = makeHypercubeModel(sel, li);

      docFrag = (XMLDocumentFragment)mXslDoc.createDocumentFragment();
      // The decoration section holds one label-decorator per column under table-header, grouping
      // decorators and subtotal rows under row-section, and measure decorators under
      // measure-section.
      Element styleSection = mXslDoc.createElement("tree-decoration");
      docFrag.appendChild(styleSection);
      Element tblHdr = mXslDoc.createElement("table-header");
      styleSection.appendChild(tblHdr);
      Element row_section = mXslDoc.createElement("row-section");
      styleSection.appendChild(row_section);
        Map<Integer, XMLElement> srcRows = getSubtotalRows();
        if(srcRows != null){
          for(Map.Entry<Integer, XMLElement> ent: mTgtSubtotalRows.entrySet()){
            row_section.appendChild(ent.getValue());
          }
        }
      Element cell_section = mXslDoc.createElement("measure-section");
      styleSection.appendChild(cell_section);
      // Counts measures as they are met, so each conditional formatting gets a "di" value. For
      // columns group, measure, measure the values are 0, 1 and 2.
      int measInd =0;
      for(Map.Entry<Integer, XDOFieldInfo> entry: mColFieldInfoMap.entrySet()){
        XDOFieldInfo fldInfo= (XDOFieldInfo)entry.getValue();
        Element labelDecor = mXslDoc.createElement("label-decorator");
        tblHdr.appendChild(labelDecor);
        Map<String, String> props = fldInfo.getHeaderPropertyMap();
        // Label text is taken from title, then text, then label, then the field name. A non-empty
        // title is removed from the map so applyProperties does not also emit it.
        String v = (String)props.get("title");
        if(v == null || v.length() == 0)v = (String)props.get("text");
        else props.remove("title");
        if(v == null || v.length() == 0)v = (String)props.get("label");
        if(v == null || v.length() == 0)v = fldInfo.getFieldName();
        labelDecor.setAttribute ("text", v);
        if(mDecor.getRenderType() == TagDef.XML_DATA) 
          applyProperties(labelDecor, props);
          
        // The text-decoration attribute exists only when applyProperties ran above, for XML_DATA
        // output with a value other than "none". It is copied into a child element.
        String labelDecoration = labelDecor.getAttribute("text-decoration");
        if(labelDecoration != null && labelDecoration.length()>0) {
          XMLElement labelDecorElement = (XMLElement)mXslDoc.createElement("text-decoration");
          labelDecorElement.addText(labelDecoration);
          labelDecor.appendChild(labelDecorElement);
        }
        String cell_tile = "tile";        
        Element decor = mXslDoc.createElement("decorator");
        applyDecoration(decor, fldInfo);
        // For non-XML_DATA output, header and cell properties are registered as attribute sets
        // with the "hc_" and "c_" prefixes, and the returned names are linked through attrSet.
        if(mDecor.getRenderType() != TagDef.XML_DATA) {
           updateHeaderWidth(fldInfo);
           NodeList headerPropertyList = fldInfo.getHeaderPropertyList();
           String headerAttrSetName = mModelMgr.addAttributeSets("hc_", headerPropertyList);
           labelDecor.setAttribute (mATTR_SET, headerAttrSetName);
   
           NodeList propertyList = fldInfo.getPropertyList();
           String attrSetName = mModelMgr.addAttributeSets("c_", propertyList);
           decor.setAttribute (mATTR_SET, attrSetName);
        }
        Element tile = mXslDoc.createElement(cell_tile);        
        decor.appendChild(tile);
        
        XMLElement textDecoration = null;
        // Picks up a text-decoration child that applyDecoration may have added, so conditional
        // formatting below can carry the same decoration.
        NodeList txtDecList =((XMLElement)decor).getChildrenByTagName("text-decoration");
        if(txtDecList!=null && txtDecList.getLength()>0){
          textDecoration = (XMLElement)txtDecList.item(0);
        }
        String fmt = fldInfo.getFormatter();
        String fldType = mFieldTypeMap.get(fldInfo.getFieldPath());
        // A date-typed field gets a date-formatter element, any other type a formatter.
        if(fmt != null && fmt.length()>0){
          String formatTypeStr = "date".equals(fldType)? "date-formatter":"formatter";
          XMLElement formatter = (XMLElement) mXslDoc.createElement(formatTypeStr);
          formatter.addText(fmt);
          decor.appendChild(formatter);
        }  
        // Grouping decorators always receive their CSS as property children. Measure decorators
        // receive CSS only for XML_DATA output, and a numeric measure with a formula also gets a
        // func element reading "formula".
        if(fldInfo.isGrouping()){
          row_section.appendChild(decor);
          applyProperties(tile, fldInfo.getFieldCSSMap());
        }else{
          measInd++;
          if("number".equals(fldType)){
            Element formalaNode = fldInfo.getFormulaNode();
            if(formalaNode!=null){
              XMLElement fun0 = (XMLElement)mXslDoc.createElement("func");
              fun0.addText("formula");
              decor.appendChild(fun0);
            }
          } 
          cell_section.appendChild(decor);
          if(mDecor.getRenderType() == TagDef.XML_DATA)
              applyProperties(tile, fldInfo.getFieldCSSMap());
        }
        XMLElement condf = fldInfo.getConditionalFormatting();
        if(condf != null){
          condf.setAttribute("di", String.valueOf(measInd));
          XMLElement localCondFormatting = 
                                (XMLElement)makeLocalConditionalFomatting(condf);
          // When the cell has a text decoration, it is appended to every style in the local
          // formatting and added as a final TEXT_DECORATION disjunction. For XML_DATA output the
          // decorator's own text-decoration element is then removed.
          if(textDecoration!= null){
            NodeList styles = localCondFormatting.getElementsByTagName("style");
            String decoration = textDecoration.getText();
            if(styles != null && styles.getLength()>0){
                for(int i=0; i<styles.getLength(); i++){
                    XMLElement style = (XMLElement)(styles.item(i));
                    style.addText(";text-decoration:"+decoration);
                }
            }  
            XMLElement cond = (XMLElement)createElement("disjunction");
            localCondFormatting.appendChild(cond);
            cond.setAttribute("op", "TEXT_DECORATION");
            XMLElement lastStyle = (XMLElement)createElement("style");
            cond.appendChild(lastStyle);
            lastStyle.addText("text-decoration:"+decoration);
            Node parent = textDecoration.getParentNode();
            if(mDecor.getRenderType() == XML_DATA)parent.removeChild(textDecoration);
          }
          tile.appendChild(localCondFormatting);
        }
      }
      NodeList cfs = node.getChildrenByTagName("conditionalFormatting");
      Element cFormatting = null;
      // Only the first table-level conditionalFormatting is used, and it sets the global
      // formatting flag.
      if(cfs!=null && cfs.getLength()>0) {
        XMLElement cf = (XMLElement)cfs.item(0);
        if(cf != null) {
          bHasGlobalConditionalFormatting = true; 
          cFormatting = makeConditionalFomatting(cf);
           cell_section.appendChild(cFormatting);
        }
      }
      
      Map<String, String> tblPropMap = PropertyCollectionHelper.getProperties(node);
          String altColor = tblPropMap.get("altRowColor");
          // Alternate row colour becomes a MOD disjunction in the global formatting. The
          // formatting element is attached only if no table-level formatting was attached above.
          if(altColor != null && altColor.length()>0)
              {
              mGlobalConditionalFormatting = makeAltRowColorFomatting(altColor);
              if(!bHasGlobalConditionalFormatting)
                          cell_section.appendChild(mGlobalConditionalFormatting);
                  bHasGlobalConditionalFormatting = true;
          }

        // The tree model goes after tree-decoration, and transformTreeModel's variables select
        // both by name.
        docFrag.appendChild(treeModel);
    }catch(Exception e){
      sLog.severe("General Exception is caught in XslTableModeler.createHypercubeModel(): " + e.getMessage());
      throw new XDOEngineException(e);
    }
    return docFrag;
  }

  protected Element makeAltRowColorFomatting(String bgColor) 
  {
          // Created once and then reused, so each call adds another disjunction to the same global
          // formatting element.
          if(mGlobalConditionalFormatting == null)
              mGlobalConditionalFormatting = 
                          (XMLElement)createElement("conditionalFormatting");
          Element conds = mGlobalConditionalFormatting;
          
          XMLElement cond = (XMLElement)createElement("disjunction");
          cond.setAttribute("op", "MOD");
          conds.appendChild(cond);

          // Each disjunction holds a number type, a background-color property and a bgcolor
          // element, each carrying the given colour.
          XMLElement tyElem = (XMLElement)createElement("type");
          tyElem.addText("number");
          cond.appendChild(tyElem);
          
          XMLElement valElem = (XMLElement)createElement("property");
          valElem.setAttribute("key", "background-color");
          valElem.setAttribute("value", bgColor);
          
          XMLElement bgColorElem= (XMLElement)createElement("bgcolor");
          bgColorElem.addText(bgColor);
          cond.appendChild(valElem);
        cond.appendChild(bgColorElem);

          return conds;
  }

  /**
   * Every entry becomes a property child, text-decoration included. That key is also set as an
   * attribute unless its value is "none". Order follows the map's iteration order.
   */
  void applyProperties(Element parent, Map<String, String> props){
    for(Map.Entry<String, String> prop: props.entrySet()){
        String k = prop.getKey();
        String v = prop.getValue();
        if("text-decoration".equals(k)) {
            if( !"none".equals(v))parent.setAttribute("text-decoration", v);
        }
        Element elem = (Element)mXslDoc.createElement("property");
        parent.appendChild(elem);
        elem.setAttribute("key", k);
        elem.setAttribute("value", v);
    }
  }
  
  /**
   * A null element gives an empty map. When keys repeat, the last Property wins.
   */
  Map<String, String> getPropertyMap(XMLElement elem){
    Map<String, String> pmap = new HashMap<String, String>();
    if(elem != null){
        NodeList props = elem.getChildrenByTagName("Property");
        if(props != null){
            int len = props.getLength();
            for(int j=0; j<len; j++){
                Element e = (Element)(props.item(j));
                pmap.put(e.getAttribute("key"), e.getAttribute("value"));
            }
        }  
    }
    return pmap;
  }
  
  /**
   * Over $ctxSet, rows come from makeDetailRow. Over a work table, each tr gets one element per
   * measure reading m[i]; with two measures these are M[1] with m[1] and M[2] with m[2].
   */
  Element makeForEachMeasureRow(String selPath, int level){
    int measureCnt = mMeasureInfoMap.size();
    Element f = createXslElement("for-each", "select", selPath);
    Element tr = null;
    if(selPath.equals("$ctxSet")){
      tr = makeDetailRow(level);
    }else{
      tr = (Element)createElement("tr");
        for(int i=0; i<measureCnt; i++){
          Element m = (Element)createElement(M[i+1]);
          tr.appendChild(m);
          m.appendChild(createXslElement("value-of", "select", "m["+(i+1)+"]"));
        }
      }
    applySortIfAny(f, tr, !selPath.equals("$ctxSet"));
    return f;
  }

  /**
   * Picks the parent path with the most "/" segments, keeping the first one on ties. For
   * "/DATA/G/ROW/AMT" the parent "/DATA/G/ROW" splits into four segments, counting the empty first
   * one. Every path needs a "/".
   */
  String[] deriveContextRootSet(Map<Integer, String> fldPaths){
      int maxLength = 0;
      for(Iterator ite=fldPaths.entrySet().iterator(); ite.hasNext();){
        Map.Entry<Integer, String> ent = (Map.Entry<Integer, String>)ite.next();
        String parent = ent.getValue().trim();
        parent = parent.substring(0, parent.lastIndexOf("/"));
        String[] arr = parent.split("/");
        if(arr.length > maxLength){
          maxLength = arr.length;
          mMaxParentPathArr = arr;
        }
      }
      return mMaxParentPathArr;
  }
  
  @Override
  protected String deriveLeafField(String path){
    String leaf = "";
    if(path != null){
      String[] arr = path.trim().split("/");
      // Case one: the path is one segment longer than the longest parent. With ["", "DATA",
      // "ROW"], "/DATA/ROW/AMT" gives "AMT"; if the prefix differs, the whole path is returned
      // with a warning.
      if(arr.length -1 == mMaxParentPathArr.length){
        for(int i=0; i<mMaxParentPathArr.length;i++){
          if(!arr[i].equals(mMaxParentPathArr[i])){
            sLog.warning("Paths are not compatible!");
            leaf = path;
            break;
          }
        }
        if(leaf.length() == 0) leaf = arr[mMaxParentPathArr.length];
      }else{
        // Case two: find the first segment that differs; endInd stays 0 when none do. With parent
        // ["", "DATA", "G", "ROW"], "/DATA/NAME" differs at index 2, its last index, so two ../
        // steps give "../../NAME".
        int endInd = 0;
        for(int i=0; i<mMaxParentPathArr.length;i++){
          if(!arr[i].equals(mMaxParentPathArr[i])){
           endInd = i;
           break;
          }
        }
        if((endInd < mMaxParentPathArr.length)&&(endInd == (arr.length-1))){
          int steps = mMaxParentPathArr.length - endInd;
          leaf = arr[arr.length-1];
          for(int j=0; j<steps; j++){
            leaf = "../" + leaf;
          }
        }
      }
    }
    return leaf;
  }
    
    @Override
    void generateColumnWidths(Element table) {
    }
  

// XPATH Filter function
  
  List<Element> makeFilterVariables(Element reportItem, String startContext){
    // Builds the chain of filter variables for makeHypercubeModel, or returns null when there are
    // no filters. Plain filters before any top_n or bottom_n are ANDed into ctxSet1 over $ctxSet0.
    // A top_n or bottom_n adds a treeCopy variable, and plain filters after it go into one more
    // ctxSet variable chained on the previous variable.
    List<Element> varList = null;
    NodeList filterList = XDOFilterHelper.getFilterList(reportItem);
      String priFilter = null;
      Element priVar = null;    
    Element fTemp = null;
      String postFilter = null;
      Element postVar = null;
      String currContext = startContext;
      boolean bUsePriFilter = true;
      if(filterList != null && filterList.getLength()>0){
      int fCnt = filterList.getLength();
      // Non-XML_DATA output also records each filter's field path and operator by filter index.
      if(mDecor.getRenderType() != XML_DATA){
        mFilterPath = new String[fCnt];
        mFilterOperator = new String[fCnt];
      }
      mFilterPredictMap = new TreeMap<String, String>();
        int fLen = filterList.getLength();
        Map<String, String> fldTypeMap = mModelMgr.getFieldTypeMap();
        varList = (fLen>0 ? new ArrayList<Element>() :null);
        String type;
          for(int j=0; j<fLen; j++){
          Element filter = (Element )(filterList.item(j)); 
          // Value children are searched in either case spelling. A filter with no value is skipped
          // with a warning.
          NodeList vList = filter.getElementsByTagName("Value");
          if(vList == null || vList.getLength()<1)
            vList = filter.getElementsByTagName("value");
          if(vList != null && vList.getLength()>=1){
             String op =  filter.getAttribute("operator");
             String uri =  filter.getAttribute("column");
             if(uri == null || uri.length() == 0)
               uri =  filter.getAttribute("field");
             if(mDecor.getRenderType() != XML_DATA){
                mFilterPath[j] =  uri;
                mFilterOperator[j] = op;
             }
             type = fldTypeMap.get(uri);
              // A top_n/bottom_n filter with a value wraps a call to generateTopElements in a
              // treeCopy variable. For a first filter "top_n 5" on /DATA/ROW/AMT the call gets
              // contextSet=$ctxSet0, topCnt=number(5), sortField='/DATA/ROW/AMT',
              // sortOrder='descending'.
              if("top_n".equalsIgnoreCase(op) || "bottom_n".equalsIgnoreCase(op)){
                 String val0 = ((XMLElement)(vList.item(0))).getText();
                   if(val0!=null && val0.length()>0){
                     bUsePriFilter = false;
                     mModelMgr.setNeedForTopElementsTemplate();
                   fTemp = (Element)mFac.createCallTemplate(mGenTopElements);                 
                    String order = ("top_n".equalsIgnoreCase(op)? 
                    "descending": "ascending");
                    // Points the top-n call at the latest ctxSet variable: "$ctxSet0" when nothing
                    // came before, "$ctxSet1" after the plain filter variable.
                    currContext = "$" + "ctxSet"+varList.size(); 
                   fTemp.appendChild(mFac.createWithParam("contextSet", currContext));
                   fTemp.appendChild(mFac.createWithParam("topCnt", "number("+val0+")"));
                   fTemp.appendChild(mFac.createWithParam("sortField", "'"+uri+"'"));
                   fTemp.appendChild(mFac.createWithParam("sortOrder", "'"+order+"'"));
                   fTemp.appendChild(mFac.createWithParam("dataType", "'"+type+"'"));
                 }
                 Element xslVar =  mFac.createVariable("treeCopy");
                 xslVar.appendChild(fTemp);
                 varList.add(xslVar);
              }else if(fTemp == null){
                 // Created once, so every plain filter before a top-n step adds to the same
                 // predicate.
                 if(priVar == null){
                   priVar = mFac.createVariable("ctxSet1");
                   priVar.setAttribute("select", "$ctxSet0");
            varList.add(priVar);   
                 }
                 int index =  uri.lastIndexOf("/");
           String fCtxPath = uri.substring(0, index);
           String bindField = uri.substring(index + 1); 
           // The predicate's field is written relative to the instance context path, or to the
           // current context when that is empty, using the offsets from
           // XDOUtil.pathDifferenceOffsets.
           String currCtxPath =  mModelInstanceContextPath;
           if(mModelInstanceContextPath == null || mModelInstanceContextPath.length() == 0)
             currCtxPath =  mCurrContextPath;
           String[] offsetPaths = XDOUtil.pathDifferenceOffsets(currCtxPath, fCtxPath);
          if(offsetPaths[2].length() == 0){
            bindField = offsetPaths[1] + bindField ;
          }else{
            bindField = offsetPaths[2].substring(1) + "/"+ bindField;
          }
           String pred =  XDOFilterHelper.makeFilter(type, vList, op, bindField);  
           priFilter =  (priFilter == null ?  pred: priFilter + " and "+pred);
           // Keyed by the filter field's parent path, so a later filter on the same parent
           // replaces the stored predicate.
           mFilterPredictMap.put(fCtxPath, pred);
               }else{
                if(postVar == null){
                  String vName =  "ctxSet"+varList.size();
                  postVar =  mFac.createVariable(vName);
                  String sel = currContext;
                  if(varList.size()>0){
                    Element prevVar = (Element)(varList.get(varList.size()-1));
                    String vn = prevVar.getAttribute("name");
                    if(vn.startsWith("tree"))
                      sel = "$"+vn+"/*";
                      else sel =  "$"+vn;
                  }    
                  postVar.setAttribute("select", sel);
                  varList.add(postVar);
                }
                postFilter = attachFilter(postFilter, type, vList, op, uri);
               }
          } else{
            sLog.warning("The number of Value's for the filter must at least one!");
          }
      }
    }
    // The ANDed predicates are added only at the end, once every filter is known. The prefilter
    // gets a predicate only when one was built, the post-filter always.
    if(priVar != null){
      String sel = (String)priVar.getAttribute("select");
      if(priFilter!=null && priFilter.length()>0)
      sel +=  "["+priFilter+ "]";
      priVar.setAttribute("select", sel);
    }
    if(postVar != null){
      String sel = (String)postVar.getAttribute("select");
      sel +=  "["+postFilter+ "]";
      postVar.setAttribute("select", sel);
    }
    return varList;
  }

 
  List<Element> generateFilterVariables(Element reportItem, String startContext){
    // Builds the same variable chain as makeFilterVariables but records no filter paths, operators
    // or predicate map. Plain-filter predicates come from attachFilter, relative to the longest
    // parent path, instead of from context offsets.
    List<Element> varList = null;
    NodeList filterList = XDOFilterHelper.getFilterList(reportItem);
      String priFilter = null;
      Element priVar = null;    
    Element fTemp = null;
      String postFilter = null;
      Element postVar = null;
      String currContext = startContext;
      boolean bUsePriFilter = true;
      if(filterList != null && filterList.getLength()>0){
      int fLen = filterList.getLength();
      Map<String, String> fldTypeMap = mModelMgr.getFieldTypeMap();
        varList = (fLen>0 ? new ArrayList<Element>() :null);
          for(int j=0; j<fLen; j++){
          Element filter = (Element )(filterList.item(j)); 
          NodeList vList = filter.getElementsByTagName("Value");
          if(vList == null || vList.getLength()<1)
            vList = filter.getElementsByTagName("value");
          if(vList != null && vList.getLength()>=1){
             String op =  filter.getAttribute("operator");
             String uri =  filter.getAttribute("column");
             if(uri == null || uri.length() == 0)
               uri =  filter.getAttribute("field");
             String type = fldTypeMap.get(uri);
              if("top_n".equalsIgnoreCase(op) || "bottom_n".equalsIgnoreCase(op)){
                String val0 = ((XMLElement)(vList.item(0))).getText();
                   if(val0!=null && val0.length()>0){
                     bUsePriFilter = false;
                     mModelMgr.setNeedForTopElementsTemplate();
                   fTemp = (Element)mFac.createCallTemplate(mGenTopElements);                 
                    String order = ("top_n".equalsIgnoreCase(op)? 
                    "descending": "ascending");
                    currContext = "$" + "ctxSet"+varList.size(); 
                   fTemp.appendChild(mFac.createWithParam("contextSet", currContext));
                   fTemp.appendChild(mFac.createWithParam("topCnt", "number("+val0+")"));
                   fTemp.appendChild(mFac.createWithParam("sortField", "'"+uri+"'"));
                   fTemp.appendChild(mFac.createWithParam("sortOrder", "'"+order+"'"));
                   fTemp.appendChild(mFac.createWithParam("dataType", "'"+type+"'"));
                 }
                 Element xslVar =  mFac.createVariable("treeCopy");
                 xslVar.appendChild(fTemp);
                 varList.add(xslVar);
              }else if(fTemp == null){
                 if(priVar == null){
                   priVar = mFac.createVariable("ctxSet1");
                   priVar.setAttribute("select", "$ctxSet0");
           varList.add(priVar);   
                 }
           if(priFilter == null)
             priFilter = attachFilter(priFilter, type, vList, op, uri);
           else priFilter = priFilter + " and "+attachFilter(priFilter, type, vList, op, uri);
               }else{
                if(postVar == null){
                  String vName =  "ctxSet"+varList.size();
                  postVar =  mFac.createVariable(vName);
                  String sel = currContext;
                  if(varList.size()>0){
                    Element prevVar = (Element)(varList.get(varList.size()-1));
                    String vn = prevVar.getAttribute("name");
                    if(vn.startsWith("tree"))
                      sel = "$"+vn+"/*";
                      else sel =  "$"+vn;
                  }    
                  postVar.setAttribute("select", sel);
                  varList.add(postVar);
                }
                postFilter = attachFilter(postFilter, type, vList, op, uri);
              }
          } else{
            sLog.warning("The number of Value's for the filter must at least one!");
          }
      }
    }
    if(priVar != null){
      String sel = (String)priVar.getAttribute("select");
      sel +=  "["+priFilter+ "]";
      priVar.setAttribute("select", sel);
    }
    if(postVar != null){
      String sel = (String)postVar.getAttribute("select");
      sel +=  "["+postFilter+ "]";
      postVar.setAttribute("select", sel);
    }
    return varList;
  }

  String attachFilter(String pred, String type, NodeList vList, String op, String uri){
    // A non-empty field path is reduced to its leaf or ../ form before XDOFilterHelper builds the
    // predicate.
    if(uri != null && uri.length()>0)uri = deriveLeafField(uri);
    return XDOFilterHelper.attachFilter(pred, type, vList, op, uri);     
  }
  
  Element makeGenerateTopElementsTemplate(String ctx, String topCnt, String selIndex, String order){
    return null;
  }
      
  public XMLDocument generateModel(XMLElement designNode) throws  XDOEngineException{
    // A null design node prints a message to standard output and returns null.
    if(designNode ==null)
    {
      System.out.println("Design Node if null for generateModel()!");  
      return null;
    }  
    setModelID(designNode.getAttribute("id"));
    // The model context is the longest select among the row and measure field infos, plus any
    // predicate XDOFilterHelper builds from the design node.
    String sel = "";
    List<String> rowFields = new ArrayList<String>();
    if(mRowFieldInfoMap != null){
      for(Map.Entry<Integer, XDOFieldInfo> ent: mRowFieldInfoMap.entrySet()){
        String sel0 = ent.getValue().getSelect();
        if(sel0 != null && sel0.length()>sel.length()){
          sel = sel0;
        }    
        rowFields.add(ent.getValue().getFieldName());
      }
    }
    List<String> measureFields = new ArrayList<String>();
    if(mMeasureInfoMap != null){
      for(Map.Entry<Integer, XDOFieldInfo> ent: mMeasureInfoMap.entrySet()){
        String sel0 =  ent.getValue().getSelect();
        if(sel0 != null && sel0.length()>sel.length()){
          sel = sel0;
        }    
        XDOFieldInfo fldInfo = ent.getValue();
        measureFields.add(fldInfo.getFieldName());
      }
    }
      
    Map<String, String> fldTypeMap = mModelMgr.getFieldTypeMap();
    String pred = XDOFilterHelper.createFilterPredict(designNode, sel, fldTypeMap);
    if(pred != null && pred.length()>0) sel +=pred;
    setCurrentContextPath(sel);

    Element styleSection = null;
    
    Element root = mDomDoc.createElement(designNode.getTagName());
    mDomDoc.appendChild(root);
    Node imported = mDomDoc.importNode(styleSection, true);
    root.appendChild(imported);
    String piTag = "xml-stylesheet";
    String piVal = "type=\"text/xsl\" href=\"model_presenter.xsl\"";
    // The processing instruction goes before the root so the model document names
    // model_presenter.xsl as its stylesheet.
    ProcessingInstruction pi =  mDomDoc.createProcessingInstruction(piTag, piVal);
    mDomDoc.insertBefore(pi, root);
    mDecor.populateTableStyle();
    return mDomDoc;
  }


  public XMLDocument transformTreeModel(XMLDocumentFragment modelFrag){
        
        mModelMgr.getFieldTypeMap();
        XMLDocument firstXsl = (XMLDocument)getDocument(); //style sheet node
    // Emits a version 2.0 stylesheet whose "/" template outputs a Report element. The model
    // fragment is held in the model-section variable, and the Measure, RowSection and R0 variables
    // point into it.
    Element xslTop = (Element)createXslElement("stylesheet", "version", "2.0");
    Element template = (Element)createXslElement("template", "match", "/");
    Element rootNode = firstXsl.createElement("Report");
    Element modelVar = (Element)createXslElement("variable", "name", "model-section");
    modelVar.appendChild(modelFrag);

    rootNode.appendChild(modelVar);
        Element measure = (Element)createVariable("Measure", "$model-section/tree-decoration/measure-section");
        Element rowSect = (Element)createVariable("RowSection", "$model-section/tree-decoration/row-section");
        Element R0 = (Element)createVariable("R0", "$model-section/tree-model/R0");
    rootNode.appendChild(measure);
    rootNode.appendChild(rowSect);
    rootNode.appendChild(R0);
        
        template.appendChild(rootNode);
        firstXsl.appendChild(xslTop);
        xslTop.appendChild(template); 
            
       // The decoration section is copied to the output unchanged, ahead of the rebuilt
       // tree-model.
       Element  copyOf = (Element)createXslElement("copy-of", "select", "$model-section/tree-decoration");
 
        rootNode.appendChild(copyOf);
        Element treeModel = (Element)mXslDoc.createElement("tree-model");
        rootNode.appendChild(treeModel);


        Element d0 = mXslDoc.createElement("d0");
        treeModel.appendChild(d0);
        // The table-level subtotal row is emitted first, then a nest of m_rcnt+1 for-each levels:
        // one per grouping column plus the innermost tr level.
        d0.appendChild(makeSubtotalRow(0));
        Element forEach = (Element) makeForEachNode(m_rcnt+1);
        d0.appendChild(forEach);
        treeModel.appendChild(d0);
        
        
        // Both row templates are added to every stylesheet, whether or not subtotal rows exist.
        xslTop.appendChild((Element)createEvalRowTemplate(false));
        xslTop.appendChild((Element)createEvalRowTemplate(true));
    return firstXsl;
}
  private DocumentFragment makeSubtotalRow(int groupIndex){
    
      DocumentFragment docFrag = (DocumentFragment) mXslDoc.createDocumentFragment();
    // Only nested levels copy the group value v ahead of the subtotal.
    if(groupIndex >0){
        Element vElem = (Element)mXslDoc.createElement("v");
        vElem.appendChild(createXslElement("value-of", "select", "v"));
        docFrag.appendChild(vElem);
    }
    // Decorators come from the (groupIndex+1)-th row in RowSection, so level 2 uses row[3]. Values
    // are read relative to the group node, except at level 0, which reads from $R0/d0.
    String groupSel = "$RowSection/row["+String.valueOf(groupIndex+1)+"]";
    Element ct = (Element) createXslElement("call-template", "name", "evalSubtotalRow");
    Element wp1 = (Element)createXslElement("with-param", "name", "valueSet");
    String paramSel = (groupIndex>0? "str/m": "$R0/d0/str/m");
    wp1.setAttribute("select", paramSel ); 

    Element wp2 =  (Element)createXslElement("with-param", "name", "decorSet");
    wp2.setAttribute("select", groupSel);
    ct.appendChild(wp1);
    ct.appendChild(wp2);
    docFrag.appendChild(ct);
    return docFrag;    
  }

  /**
   * Calls evalRow with the current row's m children, the $Measure decorators and the row's
   * position().
   */
  private Element  makeRow(){
    String groupSel = "$Measure";
    Element ct = (Element) createXslElement("call-template", "name", "evalRow");
    Element wp1 = (Element)createXslElement("with-param", "name", "valueSet");
    wp1.setAttribute("select", "m"); 

    Element wp2 =  (Element)createXslElement("with-param", "name", "decorSet");
    wp2.setAttribute("select", groupSel);
    
    Element wp3 =  (Element)createXslElement("with-param", "name", "rowIndex");
    wp3.setAttribute("select", "position()");
    
    ct.appendChild(wp1);
    ct.appendChild(wp2);
     ct.appendChild(wp3);
    return ct;    
  }
  
  /**
   * Builds the nest from the innermost level outward, each new for-each wrapping the previous one.
   * Each level copies the current element under its own name. With numRowLevels 1 the single level
   * selects "$"+RCUBE[0]+"/"+D[0]+"/tr".
   */
  private Element  makeForEachNode(int numRowLevels){
      Element prevForEach = null;
      Element forEach = null;
          Element xslElem = null, prevXslElem = null;
      for(int i=numRowLevels; i>0; i--){
        String sel = D[i];
        if(i==numRowLevels)sel = "tr";
        if(i==1)sel = "$" + RCUBE[0] + "/" + D[0] +"/"+ sel;
        forEach = (Element)createXslElement("for-each", "select", sel);

          xslElem = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:element");
            xslElem.setAttribute("name", "{name()}");
          forEach.appendChild(xslElem);
        if(i == numRowLevels){
                xslElem.appendChild(makeRow());
        }
        // Rowspan counts all tr below, plus the str subtotal rows of each deeper group. With four
        // levels, level 1 gets "count(.//tr) + count(d2/str) + count(d2/"+D[3]+"/str)".
        if(i < numRowLevels){
            String rs = "count(.//tr)"; 
                int numGroups = numRowLevels-1;
                if(i<numGroups){
                    for(int j=0; j< (numGroups-i); j++){
                            int ind = i+1;
                        String dpath = "d" + ind;
                        for(int k=0; k<j; k++)
                            dpath += ("/"+ D[ind+k+1]);
                        rs += (" + count("+dpath+"/str"+")");
                   }
                }
                Element valOf =  (Element)createXslElement("value-of", "select", rs);
             Element xslAttr = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
          xslAttr.setAttribute("name", "rowspan");
          xslAttr.appendChild(valOf);
            xslElem.appendChild(xslAttr);
            // A subtotal row is emitted only for levels where prepareTableInfo recorded a source
            // Row.
            Element subRowElem = mSubtotalRows.get(i);
            if(subRowElem != null){
                DocumentFragment currSubtotal = makeSubtotalRow(i);
                xslElem.appendChild(currSubtotal);
             }
        }
        if(prevForEach != null)xslElem.appendChild(prevForEach);
        prevXslElem = xslElem;
        prevForEach = forEach;
      }
      return forEach;
  }
  
  
  Element createEvalRowTemplate(boolean isSubtotal) {
    // Both templates copy each node of valueSet as an element of the same name holding its string
    // value. The subtotal variant wraps the copies in a str element, and only evalRow declares
    // rowIndex.
    String tempName = (isSubtotal? "evalSubtotalRow": "evalRow");
    Element temp = (Element)createXslElement("template", "name", tempName);
      
    temp.appendChild(createXslElement("param", "name", "valueSet"));
    temp.appendChild(createXslElement("param", "name", "decorSet"));
    
    Element forEach = (Element)createXslElement("for-each", "select", "$valueSet");
    Element xslElem = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:element");
    xslElem.setAttribute("name", "{name()}");
    forEach.appendChild(xslElem);
    
    xslElem.appendChild(createXslElement("value-of", "select", "."));
    
    Element parent = forEach;
    if(isSubtotal){
        Element subtotal = (Element)mXslDoc.createElement("str");
        subtotal.appendChild(forEach);
        parent = subtotal;
    }else{
      temp.appendChild(createXslElement("param", "name", "rowIndex"));
    }
    temp.appendChild(parent);
    return temp;
  }
  
  Element createVariable(String name, String select) {
    // Creates the element in the XSLT namespace directly, so it does not depend on the
    // createXslElement helper.
    Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:variable");
    e.setAttribute("name", name);
    e.setAttribute("select", select);
    return e;
  }

//
// derive subtotal rows from source row element
// 
  void deriveTargetSubtotalRows(){
    // Turns each source subtotal Row into a row of cell elements, keyed by level in
    // mTgtSubtotalRows. Row-level Property values form base CSS that each cell copies and can
    // override.
    Map<Integer, XMLElement> srcRows = getSubtotalRows();
    int cnt =0;         
      if(srcRows != null){
        Map<Integer, XDOFieldInfo> colFldInfoMap = getColFieldInfoMap();
           for(Map.Entry<Integer, XMLElement> ent: srcRows.entrySet()){
          int currLvl = ent.getKey();
            Element  row = (Element)mXslDoc.createElement("row");
          NodeList rowProps = ent.getValue().getChildrenByTagName("Property");
          Map<String, String> cellCSSMap = new HashMap<String, String>();
          if(rowProps != null && rowProps.getLength()>0){
            int len0 = rowProps.getLength();
            for(int k2=0; k2<len0; k2++){
              Element prop = (Element)(rowProps.item(k2));
              String k = prop.getAttribute("key");
              String v = prop.getAttribute("value");
              cellCSSMap.put(k, v);
            }
          }
            mTgtSubtotalRows.put(ent.getKey(), (XMLElement)row);
        NodeList cells = ent.getValue().getChildrenByTagName("Cell");
        if(cells != null && cells.getLength()>0){
          int len = cells.getLength();
          // Field type comes from column k at level 0, or k+level-1 at deeper levels. Formula info
          // instead aligns cells to the right: with 5 columns and 3 cells, cell 0 updates column
          // 2.
          int indexOffset = mColFieldInfoMap.size() - len;
          for(int k=0; k<len; k++){
                int fldIndex = currLvl == 0? k: k + currLvl - 1;
            String fldPath = colFldInfoMap.get(fldIndex).getFieldPath();
            String fldType = mFieldTypeMap.get(fldPath);
            XMLElement srcCell = (XMLElement)(cells.item(k));
            Element tgtCell = mXslDoc.createElement("cell");
            Map<String, String> tmpCSSMap = new HashMap<String, String>(cellCSSMap);
                    row.appendChild(tgtCell);
                    NodeList props = srcCell.getChildrenByTagName("Property");
            NodeList formulaList = srcCell.getChildrenByTagName("formula");
             XMLElement formulaNode = null;
             if( formulaList != null && formulaList.getLength()>0){
              XDOFieldInfo fldInfo = mColFieldInfoMap.get(k+indexOffset);
              formulaNode = (XMLElement)formulaList.item(0);
              fldInfo.setFormulaAtGroup(formulaNode, ent.getKey().intValue());
              XMLElement fun = (XMLElement)mXslDoc.createElement("func");
              tgtCell.appendChild(fun);
              fun.addText("formula");
             }                        
                        
                    if(props != null && props.getLength()>0){
                    int len2 = props.getLength();
                    int cellPropCnt = 0;
              String cellFormula = null;
              String formatMask = null;
              String label = null;
              for(int k2=0; k2<len2; k2++){
                Element prop = (Element)(props.item(k2));
                String key = prop.getAttribute("key");
                String val = prop.getAttribute("value");
                if(sCSSProperies.contains(key)){
                                tmpCSSMap.put(key, val);
                }else if(formulaNode == null && "formula".equals(key)){
                    if(val != null && val.length()>0 && !val.equals("text")){
                      cellFormula = val;
                      if(val.equals("sum") || val.equals("average") ||
                         val.equals("count") || val.equals("max")||val.equals("min")){
                        XMLElement fun = (XMLElement)mXslDoc.createElement("func");
                        tgtCell.appendChild(fun);
                        fun.addText(val.trim());
                      }else{
                        XMLElement fun = (XMLElement)mXslDoc.createElement("xpathFunc");
                        tgtCell.appendChild(fun);
                        fun.addText(val.trim());
              }
                    }
                }else if(!"label".equals(key) && !"text".equals(key)){
                  if(key.startsWith("formatStyle")){
                                 if(val != null && val.length()>0){
                      XMLElement fun = (XMLElement)mXslDoc.createElement("formatStyle");
                      tgtCell.appendChild(fun);
                                   fun.addText(val.trim());
                        }
                      }else{ //for cell level only
                        boolean bIsRealFunction = XDOFormulaHelper.isRealValuedFunction(formulaNode);
                          // A formatMask becomes a formatter only for a number field or a
                          // real-valued formula. A non-empty label or text property becomes a
                          // label element.
                          if(key.startsWith("formatMask") &&
                             ("number".equals(fldType) || bIsRealFunction)){
                            if(val != null && val.length()>0){
                        formatMask = val;
                        XMLElement fun = (XMLElement)mXslDoc.createElement("formatter");
                        tgtCell.appendChild(fun);
                                  fun.addText(val.trim());
                        }
                      }else{
                         cellPropCnt++;
                      }
                  }
                                }else if(val != null && val.length()>0){
                                   label = val;
                                   XMLElement fun = (XMLElement)mXslDoc.createElement("label");
                                   tgtCell.appendChild(fun);
                                   fun.addText(val.trim());
                }
              }
              // A number field that has both a formula property and a mask gets a second formatter
              // with the same mask.
              if(cellFormula != null && formatMask != null && "number".equals(fldType)){
                     XMLElement fun = (XMLElement)mXslDoc.createElement("formatter");
                     tgtCell.appendChild(fun);
                     fun.addText(formatMask.trim());
              }
            }   // props are not null
                    
            String k0 = null, v0 = null;
            // The merged CSS is written last, as property children of the cell.
            for(Map.Entry<String, String> entry: tmpCSSMap.entrySet()){
                        k0 = entry.getKey();
                        v0 = entry.getValue();
                        Element tgtProp = mXslDoc.createElement("property");
                        tgtCell.appendChild(tgtProp);
                        tgtProp.setAttribute("key", k0);
                        tgtProp.setAttribute("value", v0);
          }   
        } // for
            cnt++;
         }//subtotals 
       }
    }
  }
  
// update label width according to CSS properties if any
  private String updateHeaderWidth(XDOFieldInfo fldInfo){
    // Uses the first non-empty width among the header properties, then among the cell properties,
    // storing it on the field info. Without one it returns "30px" and leaves the header width
    // unchanged.
    NodeList headCellProps = fldInfo.getHeaderPropertyList();
    int len = headCellProps.getLength(); 
    String width = "30px";
    // default width when no width property is found
    boolean widthFound=false;
    for(int i=0; i<len; i++){
      XMLElement elem = (XMLElement)(headCellProps.item(i));
      String k = elem.getAttribute("key");
      if("width".equals(k)){
        String v = elem.getAttribute("value");
        if(v != null && v.length()>0){
          fldInfo.setHeaderCellWidth(v);
          widthFound=true;
          break;
        } 
      } 
    }
    if(!widthFound){
      NodeList cellProps = fldInfo.getPropertyList();
      int cellLen = cellProps != null ? cellProps.getLength() : 0;
       for(int i=0; i<cellLen; i++){
        XMLElement elem = (XMLElement)(cellProps.item(i));
        String k = elem.getAttribute("key");
        if("width".equals(k)){
          String v = elem.getAttribute("value");
          if(v != null && v.length()>0){
            fldInfo.setHeaderCellWidth(v);
            widthFound=true;
            break;
          } 
        } 
      }
    }
    if(widthFound)width = fldInfo.getHeaderCellWidth();
    return width;
  }
}
