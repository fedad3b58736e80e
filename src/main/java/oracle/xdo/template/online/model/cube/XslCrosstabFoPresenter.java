/*
 * Adapts the shared crosstab presenter to XSL-FO output. The constructor replaces the markup names
 * the base class reads (cells, rows, links, inline spans, blocks, column definitions) with their
 * fo: equivalents, and widths go through XDODataUtility.convertFoLength. generateLocalXsl builds
 * the table section first. It then registers the named templates that section calls with the
 * modeler's state manager, and each template is appended to the stylesheet root only when
 * registerTemplate returns true. makeCrosstabSection declares its XSL variables before it creates
 * the header and body, so populateTable fills rows that can see every variable.
 */
package oracle.xdo.template.online.model.cube;

import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XslCrosstabFoPresenter extends XslCrosstabPresenter
{
    protected static Logger sLog  = XDOLoggerManager.getLogger("oracle.xdo.template.online.model.util");
    /**
     * Passes XSL_FO to the base presenter and then overwrites the element and attribute names the
     * shared generation code emits. mColumnSpanAttr becomes number-columns-repeated, which lets
     * one fo:table-column definition cover several adjacent columns.
     */
    public XslCrosstabFoPresenter(XslHypercubeModeler modeler)
    {
        super(modeler,XDOXslPresenter.XSL_FO);
        TD                = "fo:table-cell";
        TR                = "fo:table-row";  
        mHREF_TAG         = "fo:basic-link";
        mHREF_ATTR        = "external-destination";
        mSPAN             = "fo:inline";
        mTEXT_STYLE       = "text-decoration";
        mTEXT_DECOR       = "underline";
        mDIV              = "fo:block";   
        mColumnElement    = "fo:table-column";
        mColumnWidthAttr  = "column-width";
        mColumnSpanAttr   = "number-columns-repeated";   
    }
    
    /**
     * Width strings are normalized by XDODataUtility.convertFoLength, whereas the HTML presenter
     * returns them unchanged.
     */
    protected String convertLength(String width)
    {
        return XDODataUtility.convertFoLength(width);
    }

    /**
     * Each named template is appended to mXslRoot only when the manager's registerTemplate returns
     * true for its key. The manager comes from the modeler, so the decision depends on what that
     * manager has already recorded.
     */
    private void registerTemplates( XDOModelStateManager mgr)
    {
        if( mgr.registerTemplate("makePositionOffset") )
            mXslRoot.appendChild(makePositionOffsetTemplate("makePositionOffset"));

        if( mgr.registerTemplate("set-properties") )
            mXslRoot.appendChild(makeSetPropertyTemplate("rset"));
        
        if( mgr.registerTemplate("set-spanned-cell-properties") )
            mXslRoot.appendChild(makeSetSpannedCellPropertyTemplate("rset"));
        
        if( mgr.registerTemplate("applyDecoration") )            
             mXslRoot.appendChild(makeApplyDecorationTemplate("applyDecoration"));
        
        if( mgr.registerTemplate("applyValueFormatting") )
            mXslRoot.appendChild(makeValueFormattingTemplate());
        
        if( mgr.registerTemplate("conditionalFormatting") )
            mXslRoot.appendChild(makeConditionalFormattingTemplate());

        if( mgr.registerTemplate("makeCell") )
            mXslRoot.appendChild(makeCellTemplate("makeCell",false));        
        
        if( mgr.registerTemplate("makeSpannedCell") )
            mXslRoot.appendChild(makeCellTemplate("makeSpannedCell",true)); 
        
        if( mgr.registerTemplate("makeDataCell") )
            mXslRoot.appendChild(makeDataCellTemplate());
        
        if( mgr.registerTemplate("makeMeasureLabelTemplate") )
            mXslRoot.appendChild(createMeasureLabelTemplate());
        
        if( mgr.registerTemplate("makeTotalMeasureTemplate") )
            mXslRoot.appendChild(createMeasureTemplate(true));
        
        if( mgr.registerTemplate("makeMeasureTemplate") )
            mXslRoot.appendChild(createMeasureTemplate(false));

        String id;
        // Column section templates exist only when there are column levels, and there are three
        // variants for row types 0, 1 and 2. With 3 column levels the keys are
        // makeColumnSection_0_3, makeColumnSection_1_3 and makeColumnSection_2_3.
        if( mNumColLevels > 0 )
        {
            id = getMakeColumnTemplateID(0,mNumColLevels);
            if( mgr.registerTemplate(id))
                mXslRoot.appendChild(makeColumnSectionTemplate(0,mNumColLevels));
            
            id = getMakeColumnTemplateID(1,mNumColLevels);
            if( mgr.registerTemplate(id))
                mXslRoot.appendChild(makeColumnSectionTemplate(1,mNumColLevels));
            
            id = getMakeColumnTemplateID(2,mNumColLevels);
            if( mgr.registerTemplate(id))
                mXslRoot.appendChild(makeColumnSectionTemplate(2,mNumColLevels));            
        }          
    }

    /**
     * Builds the registration key from the row type and column count, for example rowType 1 and 4
     * columns give makeColumnSection_1_4.
     */
    private String getMakeColumnTemplateID(int rowType, int numColumns)
    {
        return "makeColumnSection_"+rowType+"_"+numColumns;
    }   
    
    /**
     * Builds the crosstab section and registers the templates it needs.
     */
    public org.w3c.dom.Element generateLocalXsl(String matchName)
    {        
        // The section is built before any templates are registered. The returned element is the
        // horizontal-break wrapper, not the inner fo:table.
        Element elem = makeCrosstabSection();
        XDOModelStateManager modelMgr = mModeler.getModelManager();
        registerTemplates(modelMgr);
        return elem;
    }
        
    /**
     * Logs a warning and then builds a complete stylesheet. Unlike generateLocalXsl, it appends
     * both property templates directly without asking the state manager.
     */
    public XMLDocument generateXsl(String matchName)
    {   
        sLog.warning("Should not be here!");     
        attachCrosstabTemplates(matchName);
        mXslRoot.appendChild(makeSetPropertyTemplate("rset"));
        mXslRoot.appendChild(makeSetSpannedCellPropertyTemplate("rset"));
        getXslDocument();
        XMLDocument xmlDoc = getXslDocument();
        return xmlDoc;
    }
    
    protected org.w3c.dom.Element makeCrosstabSection()
    {
        XMLDocument mXslDoc = this.mXslDoc;
        XDOXslModeler mModeler = this.mModeler;
        // The wrapper lives in the xdofo extension namespace; the fo:table is nested inside it,
        // and the wrapper is what this method returns.
        Element hbreak = mXslDoc.createElementNS("http://xmlns.oracle.com/oxp/fo/extensions", "xdofo:horizontal-break-table");
        
        Element foTable = createFoElement("table");
        String summary = mCubeModeler.getTableSummary();
        foTable.setAttribute("xdofo:table-summary",summary);

        int numRowCnt = mCubeModeler.getRowLevelCount();
        // For a table modeler the measures count as row headers too, so 2 row levels and 3
        // measures give a row-header-count of 5; any other modeler reports just the 2 row levels.
        int cnt = (mCubeModeler instanceof XslTableModeler) ? 
            numRowCnt + mCubeModeler.getNumberOfMeasures() : numRowCnt;
            
        foTable.setAttribute("xdofo:row-header-count", String.valueOf(cnt));
        hbreak.appendChild(foTable);
        
        String mr0 = "$model/" + TagDef.RCUBE[0];
        String cr0 = "$model/" + TagDef.CCUBE[0];
        final String mctx = "$model-context";
        // Order matters: model and decoration select from $model-context, and Measure selects from
        // $decoration, so each variable must be declared after the one it reads.
        foTable.appendChild(createVariable("model-context", "$model-section"));                            
        foTable.appendChild(createVariable("model", mctx+"/tree-model"));
        foTable.appendChild(createVariable("decoration", mctx+"/tree-decoration"));
        foTable.appendChild(createVariable("Measure", "$decoration/measure-section"));
        foTable.appendChild(createVariable(TagDef.RCUBE[0], mr0));
        foTable.appendChild(createVariable(TagDef.CCUBE[0], cr0));   
        
        // These local names shadow the fields, and the loop counts come from mModeler while the
        // header count above comes from mCubeModeler.
        int rowLoopCnt = mModeler.getRowLevelCount();            
        int colLoopCnt = mModeler.getColLevelCount();  
        
        // A table modeler gets one extra row position level, so 2 row levels produce 3 row
        // position variables.
        if( mCubeModeler instanceof XslTableModeler ) 
            rowLoopCnt++;    
        
        // XSLT variables are visible only to following siblings and their descendants, so position
        // variables and column widths must be appended before the table-header and table-body.
        generatePositionVariables(foTable, rowLoopCnt, true);            
        generatePositionVariables(foTable, colLoopCnt, false);    
        prepareColumnWidths(foTable);
                
        Element foTableHeader = createFoElement("table-header");
        foTable.appendChild(foTableHeader);                        
         
        Element foTableBody = createFoElement("table-body");
        foTable.appendChild(foTableBody);
        // populateTable receives both targets and fills the header rows and body rows.
        populateTable(foTableHeader, foTableBody);        
        return hbreak;
    }
    
    /**
     * Returns null; the FO presenter supplies no data cell element of its own.
     */
    Element createDataCell()
    {
        return null;
    }
}
