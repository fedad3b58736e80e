package oracle.xdo.template.online.engine.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.chart.XDOImageSize;
import oracle.xdo.template.online.model.dom.XDOBinding;
import oracle.xdo.template.online.model.dom.XDOCell;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.util.NodeHelper;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.TableHelper;
import oracle.xdo.template.online.model.util.XDONodeInterface;
import oracle.xdo.template.online.model.util.XDOUtil;

import org.w3c.dom.Document;

/**
 * Deals with Decoration features of styling.
 * Just add new properties to decorator here
 * supposed to be used on leaf elements only.
 */
public abstract class XDODecorator extends XDOAbstractNodeVisitor {

    /**
     * An xsl "variable" element named "ctxSet", built once in the constructor; it is never null
     * after construction.
     */
    XDOElement mCtxVariable = null;
    String mCtxPath = null;

    /*
     * visitor for main template. Added to decorator.
     */
    protected XDOAbstractNodeVisitor mVisitor;
    protected Set<String> mPrpKeys;
    protected Set<String> mTblPrpKeys;
    protected Set<String> mDecorPrpKeys;
    
    protected boolean bShowAttributes = true;
    protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template.online.engine.util");

    /**
     * Copies the model manager, factories and attribute flag from the main visitor, so both emit
     * nodes into the same model; init() runs last to fill the property key sets.
     */
    protected XDODecorator(XDOAbstractNodeVisitor visitor)
    {      
      mVisitor = visitor;
      mModelMgr = mVisitor.mModelMgr;
      bShowAttributes = ((XDOAbstractNodeVisitor)mVisitor).bShowAttributes;
      mFoNodeFactory = mVisitor.mFoNodeFactory;
      mXslNodeFactory = mVisitor.mXslNodeFactory;
      mXDONodeFactory = mVisitor.mXDONodeFactory;
      mChartNodeFactory = mVisitor.mChartNodeFactory;
      mSharedNodeFactory = mVisitor.mSharedNodeFactory;
      String ctxVarName = "ctxSet";
      mCtxVariable = mXslNodeFactory.createElement("variable");
      mCtxVariable.setAttribute("name", ctxVarName);
      init();
    }

    public XDOElement getContextVariable()
    {
      return mCtxVariable;
    }

    public String getContextPath()
    {
      return mCtxPath;
    }

    protected String getContextVariableName()
    {
      return mCtxVariable.getAttribute("name");
    }
    
    public void setContextPath(String ctxPath)
    {
      mCtxPath = ctxPath;
    }

    /**
     * True only after setContextPath has been given a non-null path.
     */
    public boolean hasContextSet()
    {
      return (mCtxPath != null);
    }

    /**
     * Return supported style property keys
     * @return property keys as Set
     */
    public Set getPropertyKeys()
    {
      return mPrpKeys;
    }

    /**
     * Return supported style property keys
     * for line decoration elements
     * @return property keys as Set
     */
    public Set getDecorationPropertyKeys()
    {
      return mDecorPrpKeys;
    }


    private void init()
    {
      /* Currently supported style properties.
       * If you add a new style property key
       * put it here, so its supported by all
       * types of document (Solo file, Table and List...)
       */
      mPrpKeys = new HashSet<String>();
      mDecorPrpKeys = new HashSet<String>();
      
      //fonts
      mPrpKeys.add("font-family");
      mPrpKeys.add("font-size");
      mPrpKeys.add("font-weight");
      mPrpKeys.add("font-style");
      mPrpKeys.add("background-color");
      mPrpKeys.add("color");
      mPrpKeys.add("padding");
      mPrpKeys.add("color");
      mPrpKeys.add("text-decoration");

      //@ decoration mainly for chart elements
      mPrpKeys.add("width");
      mPrpKeys.add("height");
      mPrpKeys.add("margin");

      mPrpKeys.add("border-top");
      mPrpKeys.add("border-bottom");
      mPrpKeys.add("border-left");
      mPrpKeys.add("border-right");

      // needs decoration support
      mDecorPrpKeys.add("width");
      mDecorPrpKeys.add("height");
      mDecorPrpKeys.add("margin");

      mDecorPrpKeys.add("border-top");
      mDecorPrpKeys.add("border-bottom");
      mDecorPrpKeys.add("border-left");
      mDecorPrpKeys.add("border-right");
      

      //align
      mPrpKeys.add("text-align");
      mPrpKeys.add("vertical-align");
      //@ for foster-parent (call-function)
      mPrpKeys.add("function");

      mPrpKeys.add("formatStyle");
      mPrpKeys.add("formatType");
      mPrpKeys.add("formatMask");      

      //for table support
      // don't use formatting as they are not supported for the mode
      mTblPrpKeys = new HashSet<String>();
      mTblPrpKeys.addAll(mPrpKeys);
      mTblPrpKeys.remove("formatStyle");
      mTblPrpKeys.remove("formatType");
      mTblPrpKeys.remove("formatMask");
    }    

    /**
     * Returns Map of Parameters
     */
    public Map getParameterMap()
    {
      return mModelMgr.getContext().getParameterMap();
    }

    public XDOAbstractNodeVisitor getMainNodeVisitor()
    {
      return mVisitor;
    }

    /*
     * Node and document visits are delegated
     * to the main visitor.
     */
    @Override
    public void visit(XDONodeInterface node)
    {
      mVisitor.visit(node);
    }
    
    @Override
    public void visit(Document node)
    {
        mVisitor.visit(node);

    }


    @Override
    public void visit(XDOCell node)
    {
      // These node types are not rendered by a decorator; the visit only logs and emits nothing.
      sLog.warning("Visiting XDOCell at XDODecorator!");
    }

    public void visit(XDOImageSize node)
    {
      sLog.warning("Visiting XDOImageSize at XDODecorator!");
    }
    
    @Override
    public void visit(XDORowLabels node) throws XDOEngineException
    {
      sLog.warning("Visiting XDORowLabels at XDODecorator!");
    }
    
    @Override
    public void visit(XDOColLabels node) throws XDOEngineException
    {
      sLog.warning("Visiting XDOColLabels at XDODecorator!");
    }
    
    @Override
    public void visit(XDODataValues node) throws XDOEngineException
    {
      sLog.warning("Visiting XDODataValues at XDODecorator!");
    }

    /**
     * Needs the model manager's top node to be an XDOElement carrying a NodeHelper, and the node
     * to have a binding with a "select" and group="true". Otherwise it logs and returns null
     * without touching the model.
     */
    public XDOElement makeRepeater(XDORepeatWith node)
    {
      XDOElement parent = (XDOElement)mModelMgr.peek();
      // only if parent has helper
      NodeHelper helper = (NodeHelper)parent.getUserObject();
      if(helper == null)
      {
        sLog.severe("No parent has node helper!");
        return null;
      }

      // for-each  or for-each-group
      XDOBinding bd = node.getValidBinding();
      String bindName= null;
      if(bd!= null)
         bindName = bd.getAttribute("select");
      // if group not true or no binding
      String val = node.getAttribute("group");
      if(bindName == null || !"true".equals(val))
      { // if no binding, cannot repeat
        sLog.severe("makeRepeater() for "+node.getNodeName()+" failed!");
        return null;        
      }
      //important sorting attr
      String sortSel = bd.getAttribute("sorting");
      boolean bSort = sortSel != null && sortSel.equals("true");

      // make for-each-group instruction
      String instruction = "for-each";
      if(val.equals("true"))
      {
        instruction = "for-each-group";
      }

      XDOElement feg = mXslNodeFactory.createElement(instruction);
      String repeatSel = node.getAttribute("select");
      String parentPath = getParentRepeaterPath();
      RepeaterHelper rh = getRepeaterHelper();
      // Inside an enclosing repeater, a select equal to its current context path is replaced by
      // that repeater's variable, e.g. context path "ROWSET/ROW" with variable "g1" gives "$g1".
      // Otherwise a select equal to the parent repeater path becomes current-group().
      if(rh != null) // parent already part of repeater
      {
         String cp = rh.getCurrentContextPath();
         String cpVar = rh.getCurrentRepeaterVariable();
         if(repeatSel.equals(cp))
         {
           repeatSel = "$"+cpVar;
         }
      }
      else if(repeatSel.equals(parentPath))// parent already part of repeater
      {
        repeatSel = "current-group()";
      }

      // group-by and the sort key both use the end of the binding path.
      String leafName = NodeHelper.getPathEnd(bindName);
      feg.setAttribute("select", repeatSel);
      feg.setAttribute("group-by", leafName);
      // The sort is appended before anything else, so it stays the first child, as XSLT requires
      // for xsl:sort.
      if(bSort)
      { // add sort
        XDOElement sortEl = mXslNodeFactory.createElement("sort");
        // use name from group by
        sortEl.setAttribute("select", leafName);
        feg.appendChild(sortEl);
      }
      parent.appendChild(feg);

      String useCurrentGroup = bd.getAttribute("grouping");
      if(useCurrentGroup == null || useCurrentGroup.equals("false"))
      {
        sLog.warning("Not using group?");
      }

      // The repeater shares the parent's helper, so nested repeaters made under it pass the helper
      // check.
      feg.setUserObject(helper);

      return feg;
    }

    /**
     * Complete repeater tag.
     * Default implementation only logs a warning
     * @param node
     * @param repeater
     * @return null
     */
    public String completeRepeater(XDORepeatWith node, XDOElement repeater)
    {
       sLog.warning("Calling completeRepeater!");
       return null;
    }

    /**
     *
     * prepares row group section
     * @param tBody
     * @param th
     * @param spanList
     * @return the table row
     */
    public XDOElement prepareRowGroupSection(XDOElement tBody, TableHelper th,
                                             List<List<XDOElement>> spanList)
    {
      XDOElement row = mFoNodeFactory.createElement("table-row");
      int rowLevels = th.getNumOfRowRepeaters();
      List<XDOElement> repts = th.getRowRepeaters();
      String[] rowSpans = th.getRowSpans();
      String[] rowSums = th.getRowSums();

      // variables for spanning area
      for(int k=0; k<rowLevels; k++)
      {
        XDOElement sumVariable = mXslNodeFactory.createVariableWithNameAndSelect(rowSums[k], "number(0)");
        tBody.appendChild(sumVariable);
      }


      // j counts levels from 1, and the repeater, column and property lookups use j-1.
      for(int j=1; j<=rowLevels; j++)
      {
         //////////////////////////////////////////////////////////////////
        // handle row group spanning
        //
        XDOElement rowRepeater = th.getRowRepeatersAt(j-1);
        String groupBy = rowRepeater.getAttribute("group-by");

        // set default sorting info for row
        Object rh = getRepeaterHelper();
        // The default sort goes only on the outermost level, and only when the table has no sort
        // info of its own.
        if(j==1 && !th.hasSortInfo())
        {
          XDOUtil.addDefaultSortElement(th, rowRepeater, rh != null);
        }


        /////
        //create foCell with
        XDOElement cell = null;
        // Type 110 styles the cell from its column and column info, and type 120 from its property
        // map. Any other type leaves the cell unstyled.
        if(th.getHelperType() == 110)
        {
          //add style info
          XDOElement col = (XDOElement)th.getColumnList().get(j-1);
          TableHelper.ColumnInfo colInfo = th.getColumnInfo(j-1);
          cell = th.makeGroupCell(mFoNodeFactory, mXslNodeFactory, groupBy, col, colInfo);
        }
        else
        {
          cell = th.makeComplexCell(mFoNodeFactory, mXslNodeFactory, groupBy, true);
          if(th.getHelperType() == 120)
          {
            Map prpMap = th.getPropertyMapAt(j-1, true);
            th.applyProperties(prpMap, cell);
          }
          else
          {
            sLog.warning("Unsupported decorator type found!");
          }

        }

         XDOElement child = cell;
         int testCnt = rowLevels;
         String testStr = "";

         //added for crosstab
         if(th.getHelperType() == 110)
         {
           testCnt++; //test current levels only
           if(j < rowLevels)
              testStr = " and $"+th.getPosVarAt(rowLevels)+"=1"; // test last point is 1 on test
         }



            // add counts
            if(j < testCnt)
            {
              String spanCntVar = "{$"+th.getRowSpanAt(j)+"}";
              // Reached only for type 110, because otherwise testCnt equals rowLevels.
              if(j == rowLevels) // last row
              {
                 // switch for last row is just count
                spanCntVar = "{count(current-group())}";
              }
              // test rows with lower numebers
              String posStr = "$"+th.getPosVarAt(j)+"=1";
              for(int k=j+1; k<rowLevels; k++)
              {
                 posStr += " and $"+th.getPosVarAt(k)+"=1";
              }
              testStr = posStr + testStr;

              // The cell is written only at the first position of its group and spans the group's
              // rows; at other positions the if emits nothing, so no duplicate cell appears.
              cell.setAttribute("number-rows-spanned", spanCntVar);
              //create if
              child = mXslNodeFactory.createIfElementWithTestAndChild(testStr, cell);
            }
            row.appendChild(child);

            /* make vars to find cell span info
            * don't do it for last row
            */
           List<XDOElement> reptChildren;
           if(j < rowLevels)
           {
              reptChildren  = th.getCellSpanCounts(repts, rowSpans, rowSums, j);
           }
           else
           {
              reptChildren  = new ArrayList<XDOElement>();
           }
            spanList.add(reptChildren);
      }
      return row;
    }

}
