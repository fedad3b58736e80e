/*
 * Turns a table model node into an XSL-FO table wrapped in XSL looping code, working as a
 * decorator around another visitor. visit drives the work: a TableHelper built there carries
 * column, repeater, sort and context-variable state through every step. It builds the header with
 * makeTableHeader, builds one row repeater per repeat-with node, and, for helper type 'n', builds
 * the context variable, the row for-each, sorting, predicate filtering, cumulative-sum resets and
 * body cells. It then attaches the repeater tree with its analytic sub-rows
 * (processAnalyticSubRows) and visits child Row nodes with the table body pushed on the model
 * stack.
 */
package oracle.xdo.template.online.engine.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.util.XDOAbstractNodeVisitor;
import oracle.xdo.template.online.engine.util.XDODecorator;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.dom.XDORow;
import oracle.xdo.template.online.model.dom.XDOTable;
import oracle.xdo.template.online.model.fo.FoTableBody;
import oracle.xdo.template.online.model.fo.FoTableHeader;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.BaseNodeHelper;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.TableHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xdo.template.online.model.util.XDOUtil;
import oracle.xdo.template.online.model.xsl.XslForEach;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XDOTableVisitor extends XDODecorator
{
    /**
     * Model state manager of the wrapped visitor, read once in the constructor to reach its XSL
     * node factory.
     */
    XDOModelStateManager mgr                    = null;
    XslNodeFactory       mXslFacotry            = null;

    /**
     * The wrapped visitor's state manager must return an XslNodeFactory from getXslNodeFactory, or
     * the cast throws ClassCastException.
     */
    public XDOTableVisitor(XDOAbstractNodeVisitor visitor)
    {
        super(visitor);
        mgr = visitor.getModelStateManager();
        mXslFacotry = (XslNodeFactory)mgr.getXslNodeFactory();
    }

    /**
     * headCellList is indexed by column, and each inner list holds that column's header cells from
     * level 0 down; this transposes it into one header row per level. Example: column A with [a0,
     * a1] and column B with [b0] give row 0 = [a0, b0] and row 1 = [a1]. Any failure, including
     * the get(0) on an empty column list, is rethrown as XDOEngineException.
     */
    XDOElement makeTableHeader(List<List<XDOElement>> headCellList, TableHelper th) throws XDOEngineException
    {
        FoTableHeader tHeader = (FoTableHeader)mFoNodeFactory.createElement("table-header");
        tHeader.setUserObject(th);
        try {
            int len = headCellList.size();
            List<List<XDOElement>> cellList = new ArrayList<List<XDOElement>>();
            // The level count is the largest level count of any column, so every level of every
            // column has a row list to go into.
            int rowLevelCnt = headCellList.get(0).size();
            for (List<XDOElement> col : headCellList) {
                rowLevelCnt = Math.max(rowLevelCnt, col.size());
            }
            for (int i = 0; i < rowLevelCnt; i++) {
                cellList.add(new ArrayList<XDOElement>());
            }

            // The cell at level h of each column goes into row list h, which always exists because
            // rowLevelCnt is the maximum depth; shorter columns just leave the deeper rows with
            // fewer cells.
            for (int j = 0; j < len; j++) {
                List<XDOElement> li = headCellList.get(j);
                int lsz = li.size(); // col level number
                for (int h = 0; h < lsz; h++) {
                    XDOElement elem = li.get(h);
                    List<XDOElement> rowList = cellList.get(h);
                    rowList.add(elem);
                }
            }

            // create row for foTable
            for (int k = 0; k < rowLevelCnt; k++) {
                XDOElement row = (XDOElement)mFoNodeFactory.createElement("table-row");
                List li = cellList.get(k);
                int lsz = li.size();
                for (int h = 0; h < lsz; h++) {
                    XDOElement hdrCell = (XDOElement)li.get(h);
                    // Each header cell is rebuilt by the helper rather than appended as is.
                    XDOElement cell = th.makeHeaderCell(mFoNodeFactory, hdrCell);
                    row.appendChild(cell);
                }
                tHeader.appendChild(row);
            }
        }
        catch (Exception e) {
            sLog.warning("makeTableHeader call failed!");
            throw new XDOEngineException(e);
        }

        return tHeader;
    }

    /**
     * Order matters: columns and repeaters must be processed before the header and body are built,
     * and the first repeater sets the context path that later select expressions build on.
     */
    public void visit(XDOTable node) throws XDOEngineException
    {
        preVisitProcess(node);
        // One helper instance holds all state for this table until releaseTable at the end.
        TableHelper th = new TableHelper(mXslNodeFactory, mXslNodeFactory);
        Map<String, String> fieldTypes = mModelMgr.getFieldTypeMap();
        th.setFieldTypes(fieldTypes);

        XDOElement table = th.makeTable(mFoNodeFactory, mModelMgr);

        // begin construction of table
        Map<String, String> fieldTypeMap = mModelMgr.getFieldTypeMap();
        th.applyDecorProperties(node, table);

        // The top of the model stack is the current output parent, used only to find the enclosing
        // XSL loop.
        XDOElement parent = (XDOElement)mModelMgr.peek();
        RepeaterHelper rh = getRepeaterHelper();
        th.setRepeaterHelper(rh);
        // With no repeater helper, both the repeater path and the repeater variable stay null, and
        // the branches below that need them are skipped.
        String repeaterContextPath = rh != null ? rh.getCurrentContextPath() : null;
        String repeaterVariable =
            rh != null ? rh.getCurrentRepeaterVariable() : null;

        // The enclosing loop may be an XslForEachGroup, a plain XslForEach or null; the
        // data-binding section below branches on which it is.
        XDOElement loop = getParentLoopContext(parent);
        List<XDOElement> colList = new ArrayList<XDOElement>();
        List<List<XDOElement>> headCellList = new ArrayList<List<XDOElement>>();
        List<XDOElement> rowRepts = new ArrayList<XDOElement>();

        // Fills the three lists: column elements, header cells per column, and the repeat-with
        // nodes that become row repeaters.
        th.processTableColumns(node, mFoNodeFactory,
                               colList, headCellList, rowRepts);
        boolean bIsGroup = loop instanceof XslForEachGroup;
        th.setGroupContext(bIsGroup ? (XslForEachGroup)loop : null);

        // Outside a group context, a non-empty repeater path moves the context path up one level
        // with parentPath.
        if(!bIsGroup && repeaterContextPath != null &&
            repeaterContextPath.length() > 0)   {
            // */xx[*/*/*/ns1:Id/text() = $gid]
            // goto the outer repeat context
            setContextPath(BaseNodeHelper.parentPath(repeaterContextPath));
        }

        th.setColumnList(colList); // save column index setting

        // A header failure is logged and swallowed, so the table is still built, only without a
        // header.
        try {
            table.appendChild(makeTableHeader(headCellList, th));
        } catch (XDOEngineException e) {
            sLog.warning("Internal Exception is caught when visiting table!");
            e.printStackTrace();
        }

        Iterator it = rowRepts.iterator();
        // The number of row repeaters; zero later makes the row loop iterate $ctxSet directly.
        int rowGrpCnt = rowRepts.size();
        th.setRowLevelCnt(rowGrpCnt);
        int index = 0;
        while(it.hasNext())
        {
            XDOElement e = (XDOElement)it.next();
            // Handle sub Row nodes of this repeater
            NodeList subs = e.getChildrenByTagName("Row");
            if(subs != null && subs.getLength() > 0)
            {
                XDOElement sub = (XDOElement)subs.item(0);
                th.addAnalyticRow(index, sub);
            }
            else
            {
                /** Handle analytic sub Row */
                XDOElement columnCell = (XDOElement)e.getParentNode();
                subs = columnCell.getChildrenByTagName("Row");
                if(subs != null && subs.getLength() > 0)
                {
                    XDOElement sub = (XDOElement)subs.item(0);
                    th.addAnalyticRow(index, sub);
                }
            }

            // Every element in rowRepts must be an XDORepeatWith for this cast.
            XDOElement repeater = createRepeater((XDORepeatWith)e, th);
            th.addSortElement(repeater, index);
            th.appendRowRepeater(repeater);

            // Only the outermost repeater is rebound: its original select is kept, and the
            // repeater itself now iterates $ctxSet.
            if(index == 0)  // setup the ctxSet variable
            {
                String ctxVarName = repeater.getAttribute("select");
                String vname = repeater.getAttribute("select");
                String currCtx = "$ctxSet";
                repeater.setAttribute("select", currCtx);

                if(ctxVarName != null && ctxVarName.length() > 0 &&
                    ctxVarName.charAt(0) == '$' && rh != null)
                {
                    // patch context variable to correct context path,
                    // such as $cat/order/order/atlas
                    String ctxPath = rh.getCurrentContextPath();
                    String varPath = rh.getCurrentRepeaterVariable();
                    int len = varPath.length();
                    String tmp = ctxVarName.substring(1, Math.min(len + 1, ctxVarName.length()));
                    if(varPath.equals(tmp))
                    {
                        ctxVarName = ctxPath + ctxVarName.substring(len+1);
                    }
                }

                // The patched path becomes the context path, the context variable is initialised
                // from the unpatched select vname, and the patched path is registered as an alias
                // of $ctxSet.
                setContextPath(ctxVarName);

                XDOElement ctxVar = getContextVariable();
                th.initContextVariable(ctxVar, vname, node, fieldTypeMap);
                th.addCtxVar(ctxVarName, currCtx);
            }
            index++;
        }

        FoTableBody tBody = (FoTableBody)mFoNodeFactory.createElement("table-body");
        tBody.setUserObject(th);
        table.appendChild(tBody);
        // copy the context var for xsl:for-each per row
        XDOElement ctxVar = getContextVariable();
        List<List<XDOElement>> spanList = new ArrayList<List<XDOElement>>();

        // Returns the row that will receive the body cells and fills spanList for the repeater
        // tree built at the end.
        XDOElement row = prepareRowGroupSection(tBody, th, spanList);
        //creation of table build-up finished, start data binding
        XDOElement leaf = row;
        int len = colList.size();
        // The data-binding section runs only for helper type 'n'; otherwise the leaf stays the
        // bare row and only the repeater tree is attached.
        if(th.getHelperType() == (int)'n')  {
            // group by model    rowRepts may be empty
            int ind = rowRepts.size();
            String currentLoop = "current-group()";
            String path = null;
            // With no row repeaters, the loop path is the parent path of the first column's first
            // Field text, so colList must be non-empty and that column must have a Field child.
            if(ind == 0)
            {
                XDOElement firstCol = colList.get(0);
                NodeList nodeList = firstCol.getChildrenByTagName("Field");
                XDOElement fld = (XDOElement)nodeList.item(0);
                path = fld.getText();
                currentLoop = BaseNodeHelper.parentPath(path);
            }
            // work on context variable to make the right context path
            if (bIsGroup && loop != null) {
                String currentCtxPath = currentLoop; // default -- inner group by
                // The inner group keeps current-group(); when row repeaters exist, the helper's
                // common context path is used instead.
                if("current-group()".equals(currentLoop) && ind > 0)
                {
                    // if inner group by, find common context path
                    currentCtxPath = th.getCommonContextPath();
                }

                String cstr = makeContextPath((XslForEachGroup)loop, currentCtxPath);
                String currVar = cstr; // default value
                // check for DB object group by BEGIN
                if(rh != null)
                {
                    String tmpStr = null;
                    String path1 = rh.getCurrentContextPath();
                    String repeaterVar = rh.getCurrentRepeaterVariable();
                    if(path1 != null && repeaterVar != null && 
                        path1.length() > 0  && repeaterVar.length() > 0)
                    {
                        tmpStr = th.pathContainmentDifference(currentCtxPath, path1);
                    }
                    
                    // A difference longer than one character is attached under the repeater
                    // variable, e.g. "/line" with variable "ord" gives "$ord/line"; a single
                    // character gives just "$ord".
                    if(tmpStr != null)
                    {
                        if(tmpStr.length() > 1)
                            currVar = "$" + repeaterVar + "/" + tmpStr.substring(1);
                        else
                            currVar = "$" + repeaterVar;
                    }

                    // A non-variable path is made relative by removing the part it shares with the
                    // outer repeater's last binding. Example: a leftover "/line" yields ".//line".
                    if(!hasContextSet())
                    {
                        // create context var
                        RepeaterHelper rhOuter = getRepeaterHelper();
                        if(rhOuter != null && !currVar.startsWith("$"))
                        {
                            String lastBinding = rhOuter.getLastBinding();
                            String pathIntersect = XDOUtil.pathIntersect(lastBinding, currVar);
                            String leafPath = XDOUtil.pathMinus(currVar, pathIntersect);
                            if(leafPath != null && leafPath.startsWith("/"))
                                currVar = "." + "/" + leafPath;
                        }

                        th.initContextVariable(getContextVariable(), currVar, node, fieldTypeMap);
                        setContextPath(currVar);
                    }
                }
                // check for DB object group by END
            }
            else if (loop != null)
            {
                // non groupby model repeat section
                XslForEach forEach = (XslForEach)loop;
                // Save it.   */order or */order/order
                if(repeaterContextPath != null && repeaterVariable != null)
                    th.addCtxVar(repeaterContextPath, repeaterVariable);
                String sel = forEach.getAttribute("select");
                // figure out difference between currentLoop and sel
                if(currentLoop.length() > sel.length())
                    currentLoop = th.pathContainmentDifference(currentLoop, sel);
                else    // the current loop has contained sel
                {
                    sLog.warning("Please use grouping features for performance!");
                    // e.g */order/order/orderlineItem[$ctxSet2/*/orderLineItem]
                    String repeaterVar = rh.getCurrentRepeaterVariable();
                    // The containment difference is tried in both directions, and argPath tracks
                    // which path served as the base.
                    String currPath = getContextPath();
                    String argPath = currPath;
                    String diff = (currPath == null || sel == null) ? null :
                        th.pathContainmentDifference(currPath, sel);
                    if(diff == null && currPath != null && sel != null)
                    {
                        diff = th.pathContainmentDifference(sel, currPath);
                        argPath = sel;
                    }
                    if(diff != null)
                    {
                        String pnt = BaseNodeHelper.getPathEnd(argPath);
                        String v = "$" + repeaterVar; 
                        // When the base path's last step equals the difference without its first
                        // two characters, the context is the repeater variable's parent; otherwise
                        // the difference minus its first character is appended to the variable.
                        if(pnt.equals(diff.substring(2, diff.length())))
                            v += "/parent::*";
                        else
                            v += diff.substring(1, diff.length());
                        ctxVar.setAttribute("select", v);
                    }
                }
            }

            String currentLoopSave = null;

            // The table data filter becomes a predicate, e.g. "current-group()" with "a>1" gives
            // "current-group()[a>1]".
            String filter = th.getNodeFilter();   // Table Data Filter
            if(filter != null && filter.length() > 0)
            {
                currentLoop = currentLoop + "[" + filter + "]";
            }

            // The context variable must sit before the body so it is in scope for the row loop.
            table.insertBefore(ctxVar, tBody);
            th.setCurrCtxStr(ctxVar.getAttribute("name"));

            // With a context set and no row repeaters, the loop reads the context variable, and
            // the original loop path is kept as a fallback select.
            if(hasContextSet() && rowGrpCnt == 0)
            {
                currentLoopSave = currentLoop;
                currentLoop = "$" + ctxVar.getAttribute("name"); 
            }

            String sel = ctxVar.getAttribute("select");
            if(currentLoopSave != null)
            {
                if(sel == null || sel.length() == 0)
                    ctxVar.setAttribute("select", currentLoopSave );
            }
            else
            {
                if(!hasContextSet())
                {
                    ctxVar.setAttribute("select", currentLoop );
                    sel = currentLoop;
                }
                else // with context set 
                {
                    // With a context set but no select yet, the select is derived from the common
                    // path of all measure fields. The measure field map must not be empty here, or
                    // iter.next() throws NoSuchElementException.
                    if(sel == null || sel.length() == 0)
                    {
                        RepeaterHelper hp = getRepeaterHelper(); 
                        if(hp != null)
                        {
                            String bind = hp.getLastBinding();
                            Map<Integer, String> flds = th.getMeasureFields();
                            Iterator<String> iter = flds.values().iterator();
                            String measurePath = iter.next();
                            while(iter.hasNext())
                            {
                                String nextPath = iter.next();
                                measurePath = XDOUtil.pathIntersect(measurePath, nextPath);
                            }

                            String intersect = XDOUtil.pathIntersect(measurePath, bind);
                            // If the measures' common path lies under the last binding, the select
                            // is ".//" plus its last step; otherwise it is ".".
                            if(bind.equals(intersect))
                                sel = ".//" + BaseNodeHelper.getPathEnd(measurePath);
                            else
                                sel = ".";
                        }
                    }
                }
            }

            // set select filter
            String filterStr = BaseNodeHelper.getNodeFilterString(node, fieldTypes);
            // The node filter is appended to the chosen select; otherwise the select is only
            // filled in when it is still empty, so an existing select is never overwritten.
            if(filterStr != null && filterStr.length() > 0)
                ctxVar.setAttribute("select", sel + "[" + filterStr + "]");
            else    // do not miss the select attribute
            {
                String selected = ctxVar.getAttribute("select");
                if((selected == null || selected.length() == 0) &&
                    sel != null && sel.length() > 0)
                    ctxVar.setAttribute("select", sel);
            }

            if(rowGrpCnt == 0)
                currentLoop = "$ctxSet"; // context set

            // Row loop: every body row is emitted once per node of currentLoop.
            leaf = mXslNodeFactory.createElementWithSelect("for-each", currentLoop);

            // Support Sort
            XDOTable tbl = (XDOTable)node;
            String sortOrder = tbl.getSortDirection();

            // Sorting is added only when a sort direction is set; field and data type come from
            // the table node.
            if(sortOrder != null && sortOrder.length() > 0)
            {
                XDOElement sort = mXslNodeFactory.createElement("sort");
                sort.setAttribute("select", tbl.getSortField());
                sort.setAttribute("order", sortOrder);
                sort.setAttribute("data-type", tbl.getSortType());
                leaf.appendChild(sort);
            }

            // post top n
            // and 
            //    $xx/xx[position() <= n]
            String tblPredicate = tbl.getPredicate();
            // With a predicate, the real data variable becomes ctxSet0, and a filtered copy is
            // published under the name ctxSet.
            boolean bHasPredicate = tblPredicate != null && tblPredicate.length() > 0;
            String ctxBase = bHasPredicate ? "ctxSet0" : "ctxSet"; 
            ctxVar.setAttribute("name", ctxBase);

            if(bHasPredicate)
            {
                String treeCopy = "treeCopy";
                XMLElement treeVar = mXslNodeFactory.createElement("variable");
                treeVar.setAttribute("name", treeCopy);
                // Iterates $ctxSet0 in the same sort order and wraps each item that passes the
                // predicate in a tuple element.
                XMLElement fe = mXslNodeFactory.createElementWithSelect("for-each", "$" + ctxBase);
                treeVar.appendChild(fe);

                if(sortOrder != null && sortOrder.length() > 0)
                {
                    XDOElement sort = mXslNodeFactory.createElement("sort");
                    sort.setAttribute("select", tbl.getSortField());
                    sort.setAttribute("order", sortOrder);
                    sort.setAttribute("data-type", tbl.getSortType());
                    fe.appendChild(sort);
                }

                XMLDocument doc = mXslNodeFactory.getDocumentNode();
                XMLElement tuple = (XMLElement)doc.createElement("tuple");
                XMLElement tif = mXslNodeFactory.createIfElementWithTestAndChild(tblPredicate,
                        tuple);
                fe.appendChild(tif);
                XMLElement starForEach = mXslNodeFactory.createElementWithSelect("for-each", "*");
                tuple.appendChild(starForEach);
                XMLElement elem = mXslNodeFactory.createElement("element");
                elem.setAttribute("name", "{name(.)}");
                tuple.appendChild(elem);
                XMLElement valueOfElem = mXslNodeFactory.createElement("value-of");
                valueOfElem.setAttribute("select", ".");
                elem.appendChild(valueOfElem);
                // Appending elem again moves it under the inner for-each (DOM appendChild
                // relocates an attached node), so each child element is copied with its name and
                // string value.
                starForEach.appendChild(elem);
                // copy the filtered tuples to another variable
                table.insertBefore(treeVar, tBody);
                String treeSelect = "$" + treeCopy + "/" + "tuple";
                // Points ctxSet at the filtered tuples, so later code that reads $ctxSet sees only
                // rows that passed the predicate.
                XMLElement newVar = mXslNodeFactory.createAttributedVariable("ctxSet", treeSelect);
                table.insertBefore(newVar, tBody);
            }   

            XDOElement root = (XDOElement)mVisitor.getRootNode();
            root.getFirstChild();
            // Cumulative-sum columns whose scope level equals the visitor's current repeat-section
            // count get a reset placeholder before the body.
            int startIndex = mVisitor.getNumberOfRepeatSections();
            List<String> currentCumsumVars = new ArrayList<String>();
            for(int j = 0; j < len; j++)
            {
                Integer ci = new Integer(j);
                TableHelper.ColumnInfo colInfo = th.getColumnInfo(ci);
                if(colInfo.hasCumSum())
                {
                    XDODataUtility du = colInfo.getDataUtility();
                    int scp = du.getCumSumScopeLevel();
                    if(scp == startIndex)
                        currentCumsumVars.add(du.getCumsumVarName());

                    String cumVarName = du.getCumsumVarName();
                    mXslNodeFactory.createAttributedVariable(cumVarName, "number(0)");
                }
            }
            // place-holder for cumsum
            for(String fldVar : currentCumsumVars)
            {
                // Resets each in-scope cumulative sum to 0 through the XDO context before the rows
                // are emitted.
                String setVarExpr = "xdoxslt:set_variable($_XDOCTX,'" + fldVar + "', '0')";
                XDOElement dummy = mXslNodeFactory.createElementWithSelect("value-of", setVarExpr);

                table.insertBefore(dummy, tBody); 
            }

            th.addForEachSortElements(leaf, tbl.getSortField()); 

            XMLElement rowParent = leaf;

            // if Conditional Formatting is turned on for this TABLE object
            XMLElement rvar = th.makeConditionalFormattingVariable(node, fieldTypes);
            if(rvar != null)
                rowParent.appendChild(rvar);

            // With row repeaters, the row's position within the group is captured in a variable
            // named by the helper for that depth.
            if (ind > 0) {
                // <xsl:variable name="pos1" select="position()"/> // for-each-group
                String posStr = th.getPosVarAt(ind);
                XDOElement var = mXslNodeFactory.createElementWithSelect("variable", "position()");
                var.setAttribute("name", posStr);
                rowParent.appendChild(var);
            }

            rowParent.appendChild(row);
            int start = rowRepts.size();
            // The first rowRepts.size() columns get no body cell here; cells start after them.
            for(int j = start; j < len; j++ )
            {
                XDOElement col = colList.get(j);
                TableHelper.ColumnInfo colInfo = th.getColumnInfo(j);

                // need to make a test here (row color)
                String bgcolor = th.getAltRowColor();
                if(bgcolor != null && bgcolor.length() > 0)
                {
                    Element attrColor = mXslNodeFactory.createElement("attribute");
                    attrColor.setAttribute("name", "background-color");
                    Element valOf = mXslNodeFactory.createValueOfElement("\'" + bgcolor + "\'", false);
                    attrColor.appendChild(valOf);
                    XMLElement testIf = mXslNodeFactory.createIfElementWithTestAndChild("position() mod 2 = 0", attrColor);

                    colInfo.setAltRowColorRule(testIf);
                }

                XDOElement cell = th.makeBodyCell(mFoNodeFactory, mXslNodeFactory,
                        col, colInfo);

                // Copies each property of $rowRuleSet as an attribute of the cell, named by @name
                // with @value as its value.
                if(rvar != null)
                {
                    // need to insert first child to cell a xsl:for-each block
                    // select="$rowRuleSet/property"
                    //   <xsl:attribute name="{@name}"><xsl:value-of select="@value"/></xsl:attribute>
                    Node firstNode = cell.getFirstChild();

                    XMLElement forEach = mXslNodeFactory.createElementWithSelect("for-each",
                            "$rowRuleSet/property");
                    XMLElement attrElem = mXslNodeFactory.createElement("attribute");
                    attrElem.setAttribute("name", "{@name}");
                    forEach.appendChild(attrElem);
                    attrElem.appendChild(mXslNodeFactory.createValueOfElement("@value", false));

                    // Inserted before the first child, because XSLT requires attributes to be
                    // added before any child content of the element.
                    cell.insertBefore(forEach, firstNode);
                }

                row.appendChild(cell);
            }
        }

        // Hangs the row loop (or the bare row) as the leaf of the repeater tree, then adds the
        // analytic sub-rows, then attaches the tree to the body.
        XDOElement repeaterRoot = th.getRowRepeaterTreeWithNewLeaf(leaf, spanList);
        processAnalyticSubRows(repeaterRoot, th);
        tBody.appendChild(repeaterRoot);

        // Child Row nodes are visited with the body on the model stack so their output lands
        // inside it; the stack is popped afterwards.
        NodeList nodelist = node.getChildrenByTagName("Row");
        int cnt = nodelist.getLength();
        if(cnt > 0) {
            mModelMgr.push(tBody);
            for(int h = 0; h < cnt; h++)    {
                XDORow trow = (XDORow)nodelist.item(h);
                ((XDONodeVisitor)mVisitor).visit(trow);
            }
            mModelMgr.pop();
        }
        th.releaseTable(mModelMgr);
        postVisitProcess(node);
    }

    /**
     * Walks down the repeater tree one level per row repeater, appending level i's analytic
     * sub-row to the current node, then moves into the last xsl:for-each-group child. When a level
     * has no such child, the next level's row is appended to the same node.
     */
    void processAnalyticSubRows(XDOElement reptRoot, TableHelper th)
    {
        int levelCnt = th.getRowRepeaters().size();
        XDOElement rept = reptRoot;
        XDOElement parent = reptRoot;
        for(int i = 0; i < levelCnt; i++)
        {
            XDOElement subRow = th.getAnalyticRow(i);
            if(subRow != null)
            {
                XDOElement row = (XDOElement)mFoNodeFactory.createElement("table-row");
                row.setUserObject(th);
                th.processAnalyticRow(mFoNodeFactory, mXslNodeFactory, subRow, row, i, null);

                parent.appendChild(row);
            }

            NodeList nodes = rept.getChildrenByTagName("xsl:for-each-group");
            int cnt = nodes.getLength();
            if(cnt > 0)
            {
                rept = (XDOElement)nodes.item(cnt-1);
                parent = rept;
            }
        }
    }
}
