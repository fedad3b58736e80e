/*
 * Generates an XSLT 2.0 stylesheet that turns the cube's tree-model into a decorated report.
 * transformTreeModel embeds the model fragment in a model-section variable, copies the
 * tree-decoration, and declares Measure, RowSection and R0 from it. It then emits a tree-model/d0
 * structure made of nested for-each loops, one per row group plus one for data rows, with subtotal
 * rows produced through evalSubtotalRow calls. Named templates for decoration, cell formatting,
 * subtotal evaluation, data row cells, optional top elements and formula evaluation are appended
 * to the same stylesheet root. While the loops are built, the formatting templates that group
 * labels need are added through the model state manager's registerTemplate.
 */
package oracle.xdo.template.online.model.cube;

import java.util.Map;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.util.XDOFieldInfo;
import oracle.xdo.template.online.model.util.XDOFormulaHelper;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 *Builds XSL from the tree-model
 */
public class XslDataCubePresenter extends XslHypercubePresenter
{
    protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template.online.model.cube");
    public static final String ORAXDK_NAMESPACE        = "http://www.oracle.com/XSL/Transform/java/";
    /**
     * Appending the class name to the XDK Java extension URI binds the xdoxslt prefix to that
     * class's functions, such as xdo_format_number used in evalSubtotalRow.
     */
    public static final String XDOXSLT_NAMESPACE       = ORAXDK_NAMESPACE + "oracle.xdo.template.rtf.XSLTFunctions";
    public static final String SVG_NAMESPACE           = "http://www.w3.org/2000/svg";
        
    /**
     * Declares the xdoxslt prefix on the stylesheet element, which the xdoxslt:xdo_format_number
     * call in evalSubtotalRow needs.
     */
    protected static void setNamespaces(Element e)
    {
       e.setAttribute("xmlns:xdoxslt",XDOXSLT_NAMESPACE);
    }
    
    /**
     * Row level count captured at construction; makeForEachNode is given this value plus one so
     * the innermost tr loop gets its own level.
     */
    private int m_rcnt = 0;
    /**
     * Element name used both by createDataCell and by the subtotal cells in evalSubtotalRow.
     */
    private String mDataCellTag = "m";

    public XslDataCubePresenter(XslHypercubeModeler modeler)
    {
        super(modeler,XDOXslPresenter.XSL_MODEL);                
        m_rcnt = modeler.getRowLevelCount();
    }
    
    /**
     * Returns null; this presenter produces its stylesheet through transformTreeModel instead.
     */
    public XMLDocument generateXsl(String matchName)
    {
        return null;
    }
    
    public void addFormulaTemplate()
    {
        Element formulaTemplate = XDOFormulaHelper.createEvalExpressionTemplate(mXslTemplateFactory);
        mXslRoot.appendChild(formulaTemplate);
    }
    
    public XMLDocument transformTreeModel(XMLDocumentFragment modelFrag)
    {
        mModelMgr.getFieldTypeMap();
        
        XMLDocument firstXsl = mModeler.getDocument();        
        Element xslTop = createXslElement("stylesheet", "version", "2.0");        
        // The new stylesheet element also becomes mXslRoot, so every template appended later,
        // including those registered inside makeForEachNode, lands in this stylesheet.
        mXslRoot = xslTop;
        setNamespaces(xslTop);        
        createGlobalParameters(xslTop);  
               
        Element template = createXslElement("template", "match", "/");

        Element rootNode = firstXsl.createElement("Report");        
        
        Element modelVar = createXslElement("variable", "name","model-section");
        // The model fragment becomes the content of the model-section variable, so the data the
        // later selects read is carried inside the stylesheet itself.
        modelVar.appendChild(modelFrag);
        rootNode.appendChild(modelVar);
     
        Element copyOf = createXslElement("copy-of", "select", "$model-section/tree-decoration");
        rootNode.appendChild(copyOf);
        
        // These variables are siblings that follow model-section, which keeps it in scope for
        // their selects.
        Element measure = createVariable("Measure", "$model-section/tree-decoration/measure-section");
        Element rowSect = createVariable("RowSection", "$model-section/tree-decoration/row-section");
        Element R0 = createVariable("R0", "$model-section/tree-model/R0");
        rootNode.appendChild(measure);
        rootNode.appendChild(rowSect);
        rootNode.appendChild(R0);    
        
        template.appendChild(rootNode);
               
        firstXsl.appendChild(xslTop);
        xslTop.appendChild(template);
                 
        Element treeModel = mXslDoc.createElement("tree-model");
        rootNode.appendChild(treeModel);
        
        Element d0 = mXslDoc.createElement("d0");                
        treeModel.appendChild(d0);
         
        // grand total row ahead of the groups
        if( mCubeModeler.getSubtotalRowAt(new Integer(0)) != null )
        {            
            // Index 0 selects RowSection/row[1] and, because the group argument is 0, the absolute
            // value set $R0/d0/str/m.
            d0.appendChild(makeSubtotalRow(0,0));
        }  
        // One loop level per row group plus one for the tr data rows; 2 groups give 3 nested
        // for-each levels.
        Element forEach = makeForEachNode(m_rcnt+1);
        d0.appendChild(forEach);
        treeModel.appendChild(d0);    
        
        xslTop.appendChild(makeApplyDecorationTemplate("applyDecoration"));
        
        Element cellFormatting = makeCellFormattingTemplate();
        xslTop.appendChild(cellFormatting);
                
        xslTop.appendChild(createEvalSubtotalRowTemplate());
                
        // The global conditional formatting flag decides how the dataRowCells template is built.
        boolean bHasCondition = mCubeModeler.bHasGlobalConditionalFormatting;
        Element temp = makeDataRowTemplate("dataRowCells", bHasCondition);
        
        xslTop.appendChild(temp);
        
        XDOModelStateManager mgr = mCubeModeler.getModelManager();
        // The top-elements template is added only when the state manager reports that it is
        // needed.
        if( mgr.needForTopElementsTemplate() )
        {
            XslTemplateFactory fac = getFactory();
            xslTop.appendChild(mgr.createGenerateTopElementsTemplate(fac));
        }
        
        // The formula evaluation template is appended last, after all the row and cell templates.
        addFormulaTemplate();
        
        return firstXsl;
    }
    
    /**
     * Returns a fragment holding a single evalSubtotalRow call. The decorator row is 1-based in
     * XPath, so subtotal index 2 selects $RowSection/row[3]. Inside a group (currGroup > 0) the
     * values are the group's own str/m children; otherwise they are the top-level $R0/d0/str/m.
     */
    private DocumentFragment makeSubtotalRow(int subtotalIndex,int currGroup)
    {
        DocumentFragment docFrag = mXslDoc.createDocumentFragment();
        String groupSel = "$RowSection/row[" + String.valueOf(subtotalIndex + 1) + "]";

        Element ct = createXslElement("call-template", "name", "evalSubtotalRow");
            
        Element wp1 = createXslElement("with-param", "name", "valueSet");
        String paramSel = currGroup > 0 ? "str/m" : "$R0/d0/str/m";
        wp1.setAttribute("select", paramSel);
        Element wp2 = createXslElement("with-param", "name", "decorSet");            
        wp2.setAttribute("select", groupSel);
        ct.appendChild(wp1);ct.appendChild(wp2);
        
        docFrag.appendChild(ct);        
        return docFrag;
    }
    
    /**
     * Called inside the innermost for-each over tr, so rowIndex is the tr's position in that loop,
     * srcRow is the tr itself and decorSet is the measure decorations.
     */
    private Element makeDataRowCells()
    {
        String groupSel =  "$Measure";        
        Element ct = createXslElement("call-template", "name", "dataRowCells");
        Element wp1 = createXslElement("with-param", "name", "rowIndex");
        wp1.setAttribute("select", "position()");
        Element wp2 = createXslElement("with-param", "name", "decorSet");
        wp2.setAttribute("select", groupSel);
        Element wp3 = createXslElement("with-param", "name", "srcRow");
        wp3.setAttribute("select", ".");
        ct.appendChild(wp1);ct.appendChild(wp2);ct.appendChild(wp3);
        return ct;
    }
    /**
     * Builds the loops innermost-first: i counts down from numRowLevels, and each new xsl:element
     * wraps the previous for-each, so the returned for-each is the outermost one (i = 1). With 3
     * levels, i = 3 selects tr and i = 2 selects TagDef.D[2]. The outermost loop, i = 1, selects
     * TagDef.D[1] under $ + RCUBE[0] + / + D[0]. With a single level both rules apply and the one
     * loop selects tr under that same prefix.
     */
    private Element makeForEachNode(int numRowLevels)
    {
        Element prevForEach =null, forEach = null, xslElem = null, prevXslElem = null;

        for( int i=numRowLevels;i>0;i-- )
        {                       

            String sel = TagDef.D[i];
            if( i == numRowLevels)
            {
                sel = "tr";
            }           
            if( i == 1)
            {
                sel = "$"+TagDef.RCUBE[0]+"/"+TagDef.D[0]+"/" + sel;
            }
                     
            // for-each loop            
            forEach = createXslElement("for-each", "select", sel);
        
            // xsl:element tr or d0...
            xslElem = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform","xsl:element");    
            // The attribute value template copies the name of the current source element onto the
            // generated element.
            xslElem.setAttribute("name", "{name()}");
            forEach.appendChild(xslElem);
            
            // Only the innermost level emits data row cells; group levels instead get a rowspan, a
            // label and an optional subtotal row.
            if( i == numRowLevels )
            {
                xslElem.appendChild(makeDataRowCells());
            }
            if( i < numRowLevels )
            {                
                // rowspan attr...
                String rs = "count(.//tr)";
                int numGroups = numRowLevels - 1;
                if( i < numGroups )
                {
                    for( int j=0;j<numGroups - i;j++)
                    {
                        int ind = i+1;
                        String dpath = "d"+ind;
                        for(int k=0;k<j;k++)
                        {                            
                            dpath += "/"+TagDef.D[ind+k+1];
                        }
                        rs += " + count(" + dpath + "/str" + ")";
                    }
                }
                Element valOf = createXslElement("value-of", "select", rs);
                Element xslAttr = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform","xsl:attribute");
                xslAttr.setAttribute("name", "rowspan");
                xslAttr.appendChild(valOf);
                xslElem.appendChild(xslAttr);
                
                // The group label/value
                Element vElem = mXslDoc.createElement("v");
                // Group level i uses the i-th decorator, since XPath positions start at 1.
                String sel0 = "$RowSection/decorator[" + String.valueOf(i) + "]";
                
                // Field info is keyed from 0, so group level i reads entry i - 1; its field path
                // looks up the field type.
                XDOFieldInfo fldInfo = mCubeModeler.mColFieldInfoMap.get(new Integer(i-1));
                String fmt     = fldInfo.getFormatter();
                String fldType = mCubeModeler.mFieldTypeMap.get(fldInfo.getFieldPath());                
                if( fmt != null && fmt.length() > 0)
                {
                    String formatTypeStr = "number".equals(fldType) ? "formatter":"date-formatter";
                    XMLElement formatter = (XMLElement)mXslDoc.createElement(formatTypeStr);
                    formatter.addText(fmt);                               
                }

                Element ct = null;
                // Any non-null formatter, even an empty one, routes the label through
                // applyValueFormatting. That path first registers the property, value formatting
                // and conditional formatting templates, which are appended to the stylesheet root
                // only when registerTemplate returns true.
                if( fmt != null )
                {
                    XDOModelStateManager mgr = mCubeModeler.mModelMgr;
                    if( mgr.registerTemplate("set-properties") )
                        mXslRoot.appendChild(makeSetPropertyTemplate("rset")); 
                
                    if( mgr.registerTemplate("applyValueFormatting") )
                        mXslRoot.appendChild(makeValueFormattingTemplate());
                
                    if( mgr.registerTemplate("conditionalFormatting") )
                        mXslRoot.appendChild(makeConditionalFormattingTemplate());                 
                               
                
                    ct = createCallTemplate("applyValueFormatting");        
                    ct.appendChild(createWithParam("value","./v"));
                    ct.appendChild(createWithParam("decorator",sel0));
                }
                else
                {
                    // Without a formatter the label goes straight to applyDecoration with the
                    // group's decorator.
                    ct = createCallTemplate("applyDecoration");
                    ct.appendChild(createWithParam("decorator",sel0));
                    ct.appendChild(createWithParam("field","./v"));
                }
                vElem.appendChild(ct);
                xslElem.appendChild(vElem);
                
                
                // sub total for this group
                Element subRowElem = (Element)mCubeModeler.mSubtotalRows.get(i);
                // The subtotal's RowSection index is the number of subtotal keys below i. With
                // subtotals at keys 0 and 2, group 2 gets index 1 and therefore
                // $RowSection/row[2]; because i is at least 1, the values come from the relative
                // str/m.
                if( subRowElem != null )
                {
                    Map<Integer,XMLElement> subMap = mCubeModeler.getSubtotalRows();
                    int lcnt = 0;
                    for( java.util.Map.Entry<Integer,XMLElement> ent : subMap.entrySet())
                    {               
                        int subInd = ent.getKey();
                        if(subInd < i)
                            lcnt++;                        
                    }
                    int gind = i;
                    DocumentFragment currSubtotal = makeSubtotalRow(lcnt, gind);
                    xslElem.appendChild(currSubtotal);
                }
            }
                        
            // previous element under this level
            if( prevForEach != null)   
                xslElem.appendChild(prevForEach);
            
            prevXslElem = xslElem;                              
            prevForEach = forEach;
        }   
        // The outermost for-each, with every deeper level nested inside it.
        return forEach;
    }    

    /**
     * Builds a template named evalSubtotalRow or evalRow that copies each node in $valueSet as an
     * element with the same name and its string value. The subtotal form wraps the loop in a str
     * element, and only the plain row form declares a rowIndex parameter.
     */
    Element createEvalRowTemplate(boolean isSubtotal)
    {
        String tempName = isSubtotal ? "evalSubtotalRow" : "evalRow";
        Element temp = createXslElement("template", "name", tempName);    
        temp.appendChild(createXslElement("param", "name", "valueSet"));
        temp.appendChild(createXslElement("param", "name", "decorSet"));
        
        // for-each loop            
        Element forEach = createXslElement("for-each", "select", "$valueSet");        
        // xsl:element copying the source element name
        Element xslElem = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform","xsl:element");    
        xslElem.setAttribute("name", "{name()}");           
        forEach.appendChild(xslElem);            
        
        Element valOf = createXslElement("value-of", "select", ".");         
        xslElem.appendChild(valOf);
        
        Element parent = forEach;
        if(isSubtotal)
        {            
            Element subtotal = mXslDoc.createElement("str");            
            subtotal.appendChild(forEach);   
            parent = subtotal;
        }
        else
        {
            temp.appendChild(createXslElement("param", "name", "rowIndex"));
        }
        temp.appendChild(parent);
        return temp;
    }
    
    /**
     * Data cells are xsl:element instructions that emit an element named by mDataCellTag.
     */
    Element createDataCell()
    {     
        Element cell = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform","xsl:element");
        cell.setAttribute("name",mDataCellTag);
        return cell;
    }
    
    /**
     * Pairs each decorator cell with the value at the same position, so the third cell in
     * $decorSet/cell takes $valueSet[3]; the resulting cells are wrapped in a str element.
     */
    Element createEvalSubtotalRowTemplate()
    {      
        Element temp = createXslElement("template", "name", "evalSubtotalRow");    
        temp.appendChild(createXslElement("param", "name", "valueSet"));
        temp.appendChild(createXslElement("param", "name", "decorSet"));
        
        Element forEach = createXslElement("for-each", "select", "$decorSet/cell");             
        forEach.appendChild(createVariable("ind","position()"));
        
        // element     
        Element xslElem = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform","xsl:element");
        xslElem.setAttribute("name",mDataCellTag);
        forEach.appendChild(xslElem);        
        appendFormulaValue(xslElem,"$valueSet[$ind]");                
        Element choose = createChoose();
        xslElem.appendChild(choose);
        
        // Numbers are formatted only when the cell has a formatter and the value has text. The
        // date-formatter branch and the fallback both pass $value through unformatted.
        String valSel = "xdoxslt:xdo_format_number($_XDOXSLTCTX, $value, ./formatter)";
        Element when0 = createWhen("count(./formatter/text())>0 and count($value/text())>0");
        when0.appendChild(makeCallApplyDecoration(valSel));
        choose.appendChild(when0);
        
        Element when1 = createWhen("count(./date-formatter/text())>0") ;
        when1.appendChild(makeCallApplyDecoration("$value"));
        choose.appendChild(when1);
        
        Element ot = createOtherwise();
        ot.appendChild(makeCallApplyDecoration("$value"));
        choose.appendChild(ot);
        
        Element subtotal = mXslDoc.createElement("str");
        subtotal.appendChild(forEach );    
        temp.appendChild(subtotal);
        return temp;
    }
    /**
     * Calls applyDecoration with the current decorator cell as context and the given select as the
     * field value.
     */
    private Element makeCallApplyDecoration(String sel)
    {
        Element ct = createCallTemplate("applyDecoration");
        ct.appendChild(createWithParam("decorator","."));
        ct.appendChild(createWithParam("field",sel));        
        return ct;
    }

}
