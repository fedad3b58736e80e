package oracle.xdo.template.online.model.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.dom.XDORepeatSection;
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XslHypercubeModeler extends XDOXslModeler {

    /**
     * Maps a measure's derived leaf select, as built in makeDetailRow, to that measure's "m[i]"
     * position in a work-table row. applySortIfAny uses it to turn a sort key on source data into
     * a sort key on the work table.
     */
    protected Map<String, String> mSortFieldMap = new HashMap();
    /**
     * When set, populateSection appends an aggregate element carrying the HTML row-section width
     * style to this decorator; while it is null that width style is built but attached nowhere.
     */
    protected Element mGlobalDecor = null;
    /**
     * Predicate map handed to XDOFilterHelper.getFilteredSelect in makeMeasure; any predicate at
     * the end of the returned select is copied onto functor aggregates.
     */
    Map<String, String> mPredMap;

    protected static String sDefaultMeasure = "default measure";
    protected static Logger sLog = 
        XDOLoggerManager.getLogger("oracle.xdo.template.online.model.util");
    /**
     * Maps a simple functor's key to its "md[n]" slot, with n handed out in first-seen order
     * starting at 1. It is created lazily in makeMeasure and lives on the modeler, so the same
     * functor resolves to the same slot across calls and in formula evaluation.
     */
    protected Map<String, String> functorIndexMap = null;
    /**
     * XPath predicate appended to sum arguments so empty text nodes are left out; in XPath an
     * empty string converts to NaN, which would make the whole sum NaN.
     */
    protected String filterEmptyElement = "[.!='']";
    protected String mParentContextPath = "";
    /**
     * Name of the xsl:variable that holds the table work table; its rows are addressed as
     * "$DERIVED_CTXSET/tr" by getDerivedCtxSetName, processLastLevel and attachAnalyticRow.
     */
    protected static String mDerivedCtxSetName = "DERIVED_CTXSET";
    /**
     * The accepted subtotal placement keywords, queried by isSubtotalBehavior; filled once in the
     * static initializer below.
     */
    protected static Set<String> sSubtotalBehavior = new HashSet<String>();
    protected static Set<String> sCSSProperies = new HashSet<String>();

    protected boolean bHasGlobalConditionalFormatting = false;
    /**
     * One conditionalFormatting element created on first use by makeConditionalFomatting; every
     * measure's conditions go into it as disjunction children, unlike
     * makeLocalConditionalFomatting, which starts a fresh element each call.
     */
    protected Element mGlobalConditionalFormatting = null;

    static {

        sCSSProperies.add("font-family");
        sCSSProperies.add("font-size");
        sCSSProperies.add("font-style");
        sCSSProperies.add("font-weight");
        sCSSProperies.add("text-align");
        sCSSProperies.add("width");
        sCSSProperies.add("color");
        sCSSProperies.add("background-color");
        sCSSProperies.add("border-top");
        sCSSProperies.add("border-left");
        sCSSProperies.add("border-right");
        sCSSProperies.add("border-bottom");
        sCSSProperies.add("padding");
        sCSSProperies.add("vertical-align");

        sSubtotalBehavior.add("none");
        sSubtotalBehavior.add("before");
        sSubtotalBehavior.add("after");
        sSubtotalBehavior.add("before-indent");
        sSubtotalBehavior.add("after-indent");
        sSubtotalBehavior.add("before-outline");
        sSubtotalBehavior.add("after-outline");
    }

    String mFilterPredicate = null;
    /**
     * Parallel arrays set together by setFilter: position i of mFilterPath pairs with position i
     * of mFilterValue when XDOFilterHelper builds the filtered select.
     */
    String[] mFilterPath = null;
    String[] mFilterValue = null;
    String[] mFilterOperator = null;
    Map<String, String> mFilterPredictMap = null;
    String mFilteredSelect = null;
    //temp for outline settings
    boolean bSubtotalColumnBeforeOutline = false;
    boolean bSubtotalRowBeforeOutline = false;
    boolean bSubtotalColumnAfterOutline = false;
    boolean bSubtotalRowAfterOutline = false;
    /**
     * Indent flags for subtotal placement; isSubtotalRowIndent and isSubtotalColumnIndent treat
     * either the before or the after flag as indenting.
     */
    boolean bIsSubtotalRowBeforeIndent = false;
    boolean bIsSubtotalRowAfterIndent = false;
    boolean bIsSubtotalColumnBeforeIndent = false;
    boolean bIsSubtotalColumnAfterIndent = false;
    boolean bIsSubtotalColumnIndent = false;
    String mDefaultMeasureCellWidth = "50px";
    /**
     * Global table-level properties; getTableSummary reads its "summary" entry and returns null
     * when none is present.
     */
    Map<String, String> mGlobalPropertyMap = new HashMap<String, String>();
    /**
     * Filled only for XML data output: maps a measure tile's cls value to its conditional format
     * element, and, when the crosstab scope is "global", maps the derived MSTR, MGTR, MST and MGT
     * class names to the same element.
     */
    Map<String, XMLElement> mMeasureConditionalFormatMap = new HashMap<String, XMLElement>();
    /**
     * mModelLeafRow is the tr most recently built by makeDetailRow, and mModelLeafExtensionRow is
     * the table row that processLastLevel sets up to copy from the work table;
     * makeConditionalFomatting appends cells to them for condition fields that have no displayed
     * column.
     */
    Element mModelLeafRow = null;
    Element mModelLeafExtensionRow = null;
    /**
     * Indexes handed to condition fields that have no displayed column; they are numbered after
     * the displayed fields so their cells follow the regular ones.
     */
    Map<String, Integer> mModelLeafRowFieldIndexMap = new TreeMap<String, Integer>();
    /**
     * Border width added once per measure in the two-argument addWidthChild; mCellWidthDefault
     * replaces a width of 0 in both addWidthChild overloads.
     */
    protected int mBorderWidth = 1;
    protected int mCellWidthDefault = 50;
    String mSubtotalRowBehavior = null;
    String mSubtotalColBehavior = null;
    /**
     * Root context path of the model instance: level 0 of makeForEach starts from it, and
     * makeMeasure treats a measure select equal to it as already covered by current-group().
     */
    String mModelInstanceContextPath = "";
    /**
     * Per-level context paths: while building level n, makeForEach stores the path for level n + 1
     * so the next recursive call starts from the right context.
     */
    Map<Integer, String> mRowContextPathMap = new TreeMap<Integer, String>();
    Map<Integer, String> mColContextPathMap = new TreeMap<Integer, String>();
    protected Map<Integer, XMLElement> mSubtotalRows = new TreeMap<Integer, XMLElement>();
    /**
     * Target subtotal rows keyed by grouping level; attachAnalyticRow reads the cell children of
     * the entry for its level and returns without output when the level has none.
     */
    protected Map<Integer, XMLElement> mTgtSubtotalRows = new TreeMap<Integer, XMLElement>();
    /**
     * Running sums of measure, subtotal and grand-total widths, added to once per measure by
     * populateSection.
     */
    int mAggrWidthMeasure = 0;
    int mAggrWidthSubtotal = 0;
    int mAggrWidthGrandtotal = 0;
    Set<String> mExcludedSummaryProperties = new TreeSet<String>();
    /**
     * Section name to style class prefix; processSectionProperties appends the 1-based level, so
     * row-section level 0 yields ".R1".
     */
    Map<String, String> mStyleNameMap = new HashMap<String, String>();
    /**
     * Field path to data type, taken from the model manager in the constructor; it stays null when
     * the modeler has no manager, and makeFilteredSelect and conditional formatting read it.
     */
    Map<String, String> mFieldTypeMap = null;
    Map<String, Map<Integer, Map<String, String>>> mSectionTotalPropertyMap =
        new HashMap<String, Map<Integer, Map<String, String>>>();
    /**
     * Label tile type to class prefix; applyMeasureLabelProperties appends the 1-based measure
     * index, so the "subtotal" label of measure 2 gets class MLST2.
     */
    Map<String, String> mTileTypeMap = new HashMap<String, String>();
    /**
     * Field path to zero-based position within its own section, written by deriveFieldInfo.
     * Numbering restarts at 0 for each section, so a path that appears in two sections keeps the
     * index of the last one processed.
     */
    Map<String, Integer> mFieldIndexMap = new HashMap<String, Integer>();
    XslHypercubeDecorator mDecor = null;

    void generateColumnWidths(Element table) {
    }

    public static boolean isSubtotalBehavior(String value) {
        // Exact, case-sensitive match against the seven placement keywords; null is not a member
        // and returns false.
        return sSubtotalBehavior.contains(value);
    }

    /**
     * Adds the fixed lookup entries used while decorating and creates the decorator with the
     * context's render type. The field type map is copied only when a model manager exists, so
     * later lookups must cope with it being null.
     */
    public XslHypercubeModeler(XslModelContext modelContext,
                               XMLDocument xslDoc,
                               XDOModelStateManager mgr) {
        super(modelContext, xslDoc, mgr);
        mExcludedSummaryProperties.add("total");
        mExcludedSummaryProperties.add("total-text");
        mExcludedSummaryProperties.add("totalAggregation");

        mStyleNameMap.put("measure-section", ".M");
        mStyleNameMap.put("row-section", ".R");
        mStyleNameMap.put("col-section", ".C");

        mTileTypeMap.put("tile", "ML");
        mTileTypeMap.put("subtotal", "MLST");
        mTileTypeMap.put("grandtotal", "MLGT");

        mDecor = new XslHypercubeDecorator(modelContext.getRenderType(), this);
        XDOModelStateManager currMgr = this.getModelManager();
        if (currMgr != null)
            mFieldTypeMap = currMgr.getFieldTypeMap();
    }

    public Map<String, XMLElement> getMeasureConditionalFormatMap() {
        return mMeasureConditionalFormatMap;
    }


    protected String getDerivedCtxSetName() {
        // Yields "$DERIVED_CTXSET/tr", the row set of the work table; attachAnalyticRow compares
        // ctxPath against an identical string to detect that it is aggregating over the work
        // table.
        return "$" + mDerivedCtxSetName + "/tr";
    }

    public String getModelInstanceContextPath() {
        return mModelInstanceContextPath;
    }

    //to get whether subtotal column appears before indent
    public boolean isSubtotalColumnBeforeIndent() {
        return this.bIsSubtotalColumnBeforeIndent;
    }

    public boolean isSubtotalColumnAfterIndent() {
        return this.bIsSubtotalColumnAfterIndent;
    }

    public boolean isSubtotalColumnIndent() {
        // True when subtotal columns are indented on either side.
        return this.bIsSubtotalColumnBeforeIndent ||
               this.bIsSubtotalColumnAfterIndent;
    }

    /**
     * Set to true by processSubtotal whenever it handles a placement that starts with "after";
     * nothing in this class sets it back to false.
     */
    boolean bIsSubtotalRowAfter = false;

    public boolean isSubtotalRowAfter() {
        return this.bIsSubtotalRowAfter;
    }

    public boolean isSubtotalColumnBeforeOutline() {
        return this.bSubtotalColumnBeforeOutline;
    }

    public boolean isSubtotalRowBeforeOutline() {
        return this.bSubtotalRowBeforeOutline;
    }

    public boolean isSubtotalColumnAfterOutline() {
        return this.bSubtotalColumnAfterOutline;
    }

    public boolean isSubtotalRowAfterOutline() {
        return this.bSubtotalRowAfterOutline;
    }

    public boolean isSubtotalColumnOutline() {
        return this.bSubtotalColumnBeforeOutline ||
               this.bSubtotalColumnAfterOutline;
    }

    public boolean isSubtotalRowOutline() {
        return this.bSubtotalRowBeforeOutline || this.bSubtotalRowAfterOutline;
    }

    public String getTableSummary() {
        return this.mGlobalPropertyMap.get("summary");
    }

    public String getSubtotalRowBehavior() {
        return this.mSubtotalRowBehavior;
    }

    public String getSubtotalColumnBehavior() {
        return this.mSubtotalColBehavior;
    }

    public XMLElement getSubtotalRowAt(Integer index) {
        // Returns null when no subtotal row was recorded for that level.
        return this.mSubtotalRows.get(index);
    }

    public Map<Integer, XMLElement> getSubtotalRows() {
        // Returns the map itself, so changes made by callers show up in this modeler.
        return this.mSubtotalRows;
    }

    public void setDefaultCellBorderWidth(int w) {
        this.mBorderWidth = w;
    }

    protected boolean isSubtotalRowBeforeIndent() {
        return this.bIsSubtotalRowBeforeIndent;
    }

    protected boolean isSubtotalRowIndent() {
        return this.bIsSubtotalRowBeforeIndent ||
               this.bIsSubtotalRowAfterIndent;
    }

    public int getDefaultCellBorderWidth() {
        return this.mBorderWidth;
    }

    /**
     * Appends a width element sized for the cell plus one border per measure. Example: width 0
     * with 3 measures and border 1 becomes 50 + 1 * 3 = 53, giving <width>53</width>.
     */
    protected void addWidthChild(Element parent, int width) {
        int numMeasure = getNumberOfMeasures();
        if (width == 0) {
            width = this.mCellWidthDefault;
        }
        int w = width + this.mBorderWidth * numMeasure;
        String widthStr = "" + w;
        Element we = createElement("width");
        ((XMLElement)we).addText(widthStr);
        parent.appendChild(we);
    }

    /**
     * Both arrays are kept as passed and read later as parallel arrays by makeFilteredSelect; a
     * mismatch in their lengths reaches XDOFilterHelper as is.
     */
    public void setFilter(String[] filterPath, String[] filterValue) {
        this.mFilterPath = filterPath;
        this.mFilterValue = filterValue;
    }


    /**
     * Builds the binding select with the active filter applied, and for XML data output also adds
     * the predicate of the nearest enclosing repeat section.
     */
    protected String makeFilteredSelect(String bindingSelect, Element ctxNode) {
        // Everything from the first '[' is cut off, so A/B[x=1]/C becomes A/B; a '[' at position 0
        // is left alone because the test is > 0.
        int lastInd = bindingSelect.indexOf("[");
        if (lastInd > 0)
            bindingSelect = bindingSelect.substring(0, lastInd);

        String filteredSelect =
            XDOFilterHelper.deriveFilteredBindingSelect(bindingSelect,
                                                        this.mFilterPath,
                                                        this.mFilterValue,
                                                        this.mFieldTypeMap);
        // Only XML data output adds the enclosing repeater's filter predicate; the other render
        // types return the helper's select unchanged.
        if ((this.mDecor.getRenderType() == TagDef.XML_DATA)) {
            Element parent = (Element)ctxNode.getParentNode();
            Element repeater = null;
            // Climbs the ancestors of ctxNode and stops at the first XDORepeatSection, so only the
            // innermost repeater's predicate is used.
            while (parent != null) {
                if (parent instanceof XDORepeatSection) {
                    repeater = parent;
                    break;
                }
                // the walk ends at the document, which is no Element
                parent = parent.getParentNode() instanceof Element ? (Element)parent.getParentNode() : null;
            }

            if (repeater != null) {
                String fldPred =
                    XDOFilterHelper.createFilterPredict(repeater, "", this.mFieldTypeMap);
                filteredSelect += fldPred;
            }

            return filteredSelect;
        }
        return filteredSelect;
    }

    /**
     * Appends one analytic row to parent with an m cell for each remaining column field at the
     * given level, filling each cell with a formula expression, an aggregate over ctxPath, or a
     * label. For a table the row is named "str" and its cells follow the target subtotal row of
     * that level; for other modelers cellList stays null, numCells drops to 0 and an empty tr is
     * appended.
     */
    protected void attachAnalyticRow(int level, XMLElement parent,
                                     String ctxPath) {
        NodeList cellList = null;

        String TR = "tr";
        // Column fields still below this level. Example: with 4 column fields, level 2 gives 2,
        // and a table adds one more for levels above 0, giving 3.
        int numCells = mColFieldInfoMap.size() - level;
        if (this instanceof XslTableModeler) {
            if (level > 0) {
                numCells++;
            }
            TR = "str";
            XMLElement tgtRow =
                mTgtSubtotalRows.get(new Integer(level));

            // A table level without a recorded target subtotal row produces no row at all.
            if (tgtRow == null) {
                return;
            }
            cellList =
                    tgtRow != null ? tgtRow.getChildrenByTagName("cell") : 
                    null;
        }

        Element tr = createElement(TR);
        parent.appendChild(tr);

        // The count is capped by the cells actually present in the target row, so cellList.item(j)
        // below stays in range.
        if (cellList == null || cellList.getLength() == 0) {
            numCells = 0;
        } else {
            if (cellList.getLength() < numCells) {
                numCells = cellList.getLength();
            }
        }

        // Shared across all cells of the row: BoundColumnIndex is overwritten for every cell, but
        // the first index recorded for a field path is kept.
        Map<String, String> allColBoundIndexMap = new TreeMap<String, String>();
        for (int j = 0; j < numCells; j++) {
            // Level 0 reads column fields 0..n-1, and deeper levels start at level - 1, so level 2
            // reads fields 1, 2 and so on.
            int ind = level == 0? j : j + level - 1;

            XDOFieldInfo fldInfo =
                (XDOFieldInfo)mColFieldInfoMap.get(new Integer(ind));
            XMLElement formulaNode = fldInfo.getFormulaAtGroup(level);
            String fldName = fldInfo.getBindField();
            Element expr0 = null;
            if (formulaNode != null) {
                String fieldPath = fldInfo.getFieldPath();

                // Re-bases ind as a position after the row fields. Example: with m_rcnt 2, cell j
                // = 3 at level 0 gets 3 - 2 + 1 = 2, and at level 1 gets 3 + 1 - 2 = 2.
                if (level == 0) {
                    ind = j - this.m_rcnt + 1;
                } else {
                    ind = j + level - this.m_rcnt;
                }
                if ((this instanceof XslTableModeler)) {

                    allColBoundIndexMap.put(XDOFormulaHelper.BoundColumnIndex,
                                            String.valueOf(ind));
                    if (allColBoundIndexMap.get(fieldPath) == null)
                        allColBoundIndexMap.put(fieldPath,
                                                String.valueOf(ind));

                    boolean isEmptyFormula =
                        XDOFormulaHelper.isEmptyFormula(formulaNode);
                    if (!isEmptyFormula) {
                        XMLElement functor =
                            XDOFormulaHelper.getFormulaFunctor(formulaNode);
                        // The column functor is looked up at numCells at level 0 or numCells +
                        // level - 1 deeper; at level 0 a miss is retried at numCells - 1.
                        if (functor != null) {
                            Integer index =
                                new Integer((level == 0) ? numCells : 
                                            numCells + level - 1);
                            XMLElement colFunctor =
                                ((XslTableModeler)this).mColRealFunctor.get(index);
                            if (colFunctor == null &&
                                ((this instanceof XslTableModeler))) {
                                index =
                                        new Integer((level == 0) ? numCells - 1 : 
                                                    numCells + level - 1);
                                colFunctor =
                                        ((XslTableModeler)this).mColRealFunctor.get(index);
                            }
                            XMLElement firstParam = null;
                            if (functor != null)
                                firstParam =
                                        (XMLElement)functor.getChildrenByTagName("parameter").item(0);
                            // The first parameter of the functor is marked as bound to the context
                            // field only when a matching column functor exists; otherwise it is
                            // explicitly marked false.
                            if (firstParam != null) {
                                String aggregateContextField =
                                    XDOFormulaHelper.BIND_TO_CONTEXT_FIELD;
                                if (colFunctor == null) {
                                    firstParam.setAttribute(aggregateContextField,
                                                        "false");
                                } else {
                                    firstParam.setAttribute(aggregateContextField,
                                                        "true");
                                }
                            }
                        }
                        expr0 =
                                XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode,
                                                                       mCurrContextPath,
                                                                       ctxPath,
                                                                       allColBoundIndexMap);
                    }
                } else {
                    // Outside tables each cell gets a fresh index map holding only its own bound
                    // column index and field path.
                    Map<String, String> colBoundIndexMap =
                        new TreeMap<String, String>();
                    colBoundIndexMap.put(XDOFormulaHelper.BoundColumnIndex,
                                         String.valueOf(ind));
                    colBoundIndexMap.put(fieldPath, String.valueOf(ind));
                    expr0 =
XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode, 
                                                                       mCurrContextPath, 
                                                                       ctxPath,
                                                                       colBoundIndexMap);
                }
            }

            // One m cell is appended per column even when it stays empty, so positions keep
            // matching the target cells and the column fields.
            XMLElement m0 = (XMLElement)this.createElement("m");
            if (expr0 != null)
                m0.appendChild(expr0);
            tr.appendChild(m0);
            // Without target cells nothing beyond the formula result is written for this column.
            if (cellList == null || cellList.getLength() == 0) {
                continue;
            }

            XMLElement cell = (XMLElement)cellList.item(j);

            // A target cell with a func child gets an aggregate; a cell without one shows its
            // label text instead.
            NodeList funcs = cell.getChildrenByTagName("func");
            String filterExcludeEmpty = "[.!='']";
            String fldPath = fldInfo.getFieldPath();

            if (funcs != null && funcs.getLength() > 0) {
                String fun = ((XMLElement)funcs.item(0)).getText();
                // A cell whose function is "formula" takes the formula's operator name in lower
                // case, so it is aggregated like a plain sum, count and so on.
                if (("formula".equals(fun)) &&
                    formulaNode != null) {

                    XDOFormulaHelper.OP oper =
                        XDOFormulaHelper.getFormulaOperatror(formulaNode);
                    if (oper != null) {
                        fun = oper.name().toLowerCase();
                    }
                }

                String[] offsetPaths =
                    XDOUtil.pathDifferenceOffsets(mCurrContextPath,
                                                  fldPath);

                // The bound field is rebuilt relative to the current context path from the
                // helper's second and third offsets, dropping the first character of the third.
                fldName = offsetPaths[1] + offsetPaths[2].substring(1);
                String ctxRelPath =
                    ((level == 0) ? "$ctxSet" : "current-group()");

                // Level 0 aggregates over $ctxSet and deeper levels over current-group(), always
                // with empty values filtered out.
                String arg =
                    ((level == 0) ? "$ctxSet/" : "current-group()/") + fldName;
                arg += filterExcludeEmpty;

                String formulaFuncName = null;
                if (formulaNode != null) {
                    XDOFormulaHelper.OP operator =
                        XDOFormulaHelper.getFormulaOperatror(formulaNode);
                    // Applies only when the formula has an operator but gave no expression for
                    // this cell.
                    if (operator != null && expr0 == null) {
                        // At level 0 of a table over a row set other than $ctxSet, the aggregate
                        // reads column j + 1 of that set. Example: j = 0 with sum over
                        // $DERIVED_CTXSET/tr gives sum($DERIVED_CTXSET/tr/m[1]).
                        if ((level == 0) && (this instanceof XslTableModeler) &&
                            (!"$ctxSet".equals(ctxPath))) {

                            String fld = ctxPath + "/m[" + (j + 1) + "]";
                            Element v = null;
                            // "average" becomes sum div count, and "max" or "min" become the
                            // xdoxslt maximum or minimum call by appending "imum", so "max" gives
                            // xdoxslt:maximum(...).
                            if ("sum".equals(fun) || "count".equals(fun))
                                v =
                                        createXslElement("value-of", "select",
                                                         fun + "(" + fld + ")");
                            else if ("average".equals(fun))
                                v =
                                        this.createXslElement("value-of", "select",
                                                              "sum(" + fld + ")" + 
                                                              " div count(" +
                                                              fld + ")");
                            else if ("max".equals(fun) || "min".equals(fun))
                                v =
                                        this.createXslElement("value-of", "select",
                                                              "xdoxslt:" +
                                                              fun + 
                                                              "imum(" + fld +
                                                              ")");
                            if (expr0 != null) {
                                expr0.appendChild(v);
                            } else {
                                m0.appendChild(v);
                            }
                        } else if (expr0 == null) {
                            // Every other case evaluates the formula over the work-table rows
                            // without a bound-index map.
                            String derivedCtx = getDerivedCtxSetName();
                            Element expr =
XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode, 
                                                                       mCurrContextPath, 
                                                                       derivedCtx,
                                                                       null);
                            m0.appendChild(expr);
                        }
                    }
                }


                if (formulaFuncName == null) {
                    String argv = arg;
                    // The same string getDerivedCtxSetName returns, used to recognize aggregation
                    // over the work table.
                    String derivedCtx = "$" + mDerivedCtxSetName + "/tr";

                    if (("formula".equals(fun)) &&
                        formulaNode != null) {

                        XDOFormulaHelper.OP oper =
                            XDOFormulaHelper.getFormulaOperatror(formulaNode);
                        if (oper != null) {
                            fun = oper.name().toLowerCase();
                        }
                    }
                    // Deeper levels outside XML data, and the grand total over $ctxSet, aggregate
                    // directly when there is no formula expression. Over the work table they read
                    // its non-empty m cells instead.
                    if ((level > 0 || "$ctxSet".equals(ctxPath)) &&
                        (this.mDecor.getRenderType() != TagDef.XML_DATA) &&
                        (expr0 == null)) {

                        // Over the work table, column j reads the non-empty m[j] values of its
                        // rows instead of the source field.
                        if (this instanceof XslTableModeler &&
                            derivedCtx.equals(ctxPath)) {
                            argv = derivedCtx + "/" + "m[" + (j) + "]" + filterExcludeEmpty;
                        }

                        // Functions other than sum, count, average, max and min add nothing here.
                        if ("sum".equals(fun) || "count".equals(fun)) {
                            Element v =
                                createXslElement("value-of", "select",
                                                 fun + "(" + argv + ")");
                            m0.appendChild(v);
                        } else if ("average".equals(fun)) {
                            Element v =
                                this.createXslElement("value-of", "select",
                                                      "sum(" + argv + ")" + 
                                                      " div count(" + argv +
                                                      ")");
                            m0.appendChild(v);
                        } else if ("max".equals(fun) || "min".equals(fun)) {
                            Element v =
                                this.createXslElement("value-of", "select",
                                                      "xdoxslt:" + fun + 
                                                      "imum(" + argv + ")");
                            m0.appendChild(v);
                        }
                    }
                    // A "formula" cell whose formula carries a literal child also gets that
                    // literal text in its m cell.
                    if (("formula".equals(fun)) &&
                        formulaNode != null) {

                        NodeList textList =
                            formulaNode.getChildrenByTagName("literal");
                        XMLElement textLiteral =
                            (XMLElement)textList.item(0);
                        if (textLiteral != null) {
                            String text = textLiteral.getText();
                            m0.addText(text);
                        }
                    }
                }
            } else {
                // Only the first label child is used; a cell with neither func nor label stays
                // empty.
                NodeList labels = cell.getChildrenByTagName("label");
                if (labels != null && labels.getLength() > 0) {
                    String text = ((XMLElement)labels.item(0)).getText();
                    m0.addText(text);
                }
            }
        }
    }


    /**
     * Like the other overload, but the caller gives the extra amount directly instead of one
     * border per measure. Example: width 0 with offset 4 gives 50 + 4 = 54.
     */
    protected void addWidthChild(Element parent, int width, int offset) {
        if (width == 0) {
            width = this.mCellWidthDefault;
        }
        int w = width + offset;
        String widthStr = "" + w;
        Element we = createElement("width");
        ((XMLElement)we).addText(widthStr);
        parent.appendChild(we);
    }

    /**
     * Adds the grand-total header for a row or column dimension: a v label when the placement is
     * "before" or "after", then width children. For rows, the width is the summed row-header
     * width, plus one width per measure for an HTML crosstab with no column fields; for columns it
     * is the summed total width of all measures.
     */
    private void applyGlobalTotalProperty(Element parent, boolean isRow) {
        String key = isRow ? "total-row" : "total-column";
        Map<String, String> globalPropMap =
            isRow ? this.mGlobalTotalRowStyle : this.mGlobalTotalColStyle;
        String val = globalPropMap.get(key);
        if (val != null && ("before".equals(val) || "after".equals(val))) {
            XMLElement v = (XMLElement)this.createElement("v");
            String textVal = globalPropMap.get("text");
            // An empty or missing text falls back to the fixed label "Global Total".
            if (textVal == null || textVal.length() == 0)
                textVal = "Global Total";
            v.addText(textVal);
            parent.appendChild(v);
        }

        //Add width of (row headers plus total headers) for the row section

        if (isRow) {
            int cumWidth = this.getRowSectionWidth();
            this.addWidthChild(parent, cumWidth);

            //If there is no column headers, go ahead add as many measure columns
            int numMeasure = this.getNumberOfMeasures();
            // An HTML crosstab without column fields gets one width per measure after the
            // row-section width.
            if (this.m_ccnt == 0 &&
                (this instanceof XslCrosstabModeler)){
                if (this.mDecor.getRenderType() == TagDef.HTML) {
                     
                    for (int i = 0; i < numMeasure; i++) {
                        XDOFieldInfo fldInfo =
                            (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(i));
                        int w = fldInfo.getFieldWidth();
                        this.addWidthChild(parent, w);
                    }
                }
            }
        } else {
            //Add width of subTotal/grandTotal for the column
            int cumWidth = 0;
            int numMeasure = getNumberOfMeasures();
            for (int i = 0; i < numMeasure; i++) {
                XDOFieldInfo fldInfo =
                    (XDOFieldInfo)mMeasureInfoMap.get(new Integer(i));
                int w = fldInfo.getTotalWidth();
                cumWidth += w;
            }
            // A missing placement still gets the width; only the literal "none" skips it.
            if (!"none".equals(val))
                this.addWidthChild(parent, cumWidth);
        }
    }

    /**
     * Sums the widths of all row headers in key order. A missing or empty width counts as 50, and
     * the text is cut at the first 'p', so "120px" is 120 and "12pt" is 12. Example: headers
     * "100px" and unset give 150. A value that does not parse as an integer after the cut throws
     * NumberFormatException.
     */
    private int getRowSectionWidth() {
        int cumWidth = 0;
        for (Map.Entry<Integer, Map<String, String>> ent :
             this.mRowHeaderStyle.entrySet()) {
            String wstr = ent.getValue().get("width");
            if (wstr == null || wstr.length() == 0)
                wstr = "50px";
            int ind = wstr.indexOf("p");
            if (ind >= 0)
                wstr = wstr.substring(0, ind);
            cumWidth += Integer.parseInt(wstr);
        }
        return cumWidth;
    }

    /**
     * Any name other than "measure-section" or "row-section", null included, returns the column
     * header styles.
     */
    public Map<Integer, Map<String, String>> getHeaderSectionPropertyMap(String sectName) {
        if ("measure-section".equals(sectName)) {
            return mMeasureLabelStyle;
        } else if ("row-section".equals(sectName)) {
            return mRowHeaderStyle;
        } else
            return mColHeaderStyle;
    }

    
    /**
     * Adds link and text-decoration children taken from the field's data utility; nothing is added
     * when the field has none. The key-index child is written only if the bind path already has an
     * entry in mFieldIndexMap, so a link to a field that is not yet indexed carries no key index.
     */
    protected void applyDecoration(Element decor, XDOFieldInfo fldInfo) {
        XDODataUtility du = fldInfo.getDataUtility();
        String url = (du != null)?du.getMainLink():null;
        String txtDecor = (du != null)?du.getTextDecoration():null;
        if (url != null && url.length() > 0) {
            Element urlElem = createElement("url");
            decor.appendChild(urlElem);
            XMLElement link = (XMLElement)createElement("main-link");
            urlElem.appendChild(link);
            link.addText(url);
            String reqKey = du.getReqKey();
            if (reqKey != null) {
                XMLElement rkElem =
                    (XMLElement)createElement("req-key");
                urlElem.appendChild(rkElem);
                rkElem.addText(reqKey);
            }
            String bindPath = du.getBindPath();
            
            if (bindPath != null && bindPath.length() > 0) {
                
                Integer index = 
                            this.mFieldIndexMap.get(bindPath);
                if(index != null) {
                    XMLElement ki =
                        (XMLElement)createElement("key-index");
                    urlElem.appendChild(ki);
                    ki.addText(index.toString());
                }
                
               }
        }

        if (txtDecor != null && txtDecor.length() > 0) {
            XMLElement decorElem =
                (XMLElement)createElement("text-decoration");
            decorElem.addText(txtDecor);
            decor.appendChild(decorElem);
        }
    }

    //sectName, ie "measure-section" etc.
    //styleSect: ie measure/row/col etc
    protected void processSectionProperties(String sectName,
                                            Element styleSect,
                                            XDOFieldInfo fldInfo,
                                            int sectLevel) {

        // Builds the decorator for one field, with its main, subtotal and grand-total tiles and
        // format, and attaches it to the section's style element. For measures it also sets the
        // tile classes, default function, aggregate, label and conditional formatting; for row and
        // column headers it stores merged CSS lists in mStylePropertyMap keyed by table id and
        // class name.
        String styleName = this.mStyleNameMap.get(sectName);
        Map<Integer, Map<String, String>> totalPrpMap =
            getHeaderSectionPropertyMap(sectName);
        
        Element decor = createElement("decorator");
        
        Element tile = fldInfo.getPropertyTile();
        // Link decoration goes in before the tile, so url and text-decoration children come first
        // inside the decorator.
        applyDecoration(decor, fldInfo);
        decor.appendChild(tile);
        styleSect.appendChild(decor);

        String formatMask = fldInfo.getFormatter();
        Locale loc = this.mModelContext.getLocale();
        String ty = fldInfo.getFieldType();
        String fmt = null;
        // Only number and date fields get a formatter element, named date-formatter for dates and
        // formatter for numbers.
        if(ty != null && ty.length() > 0 && ("number".equals(ty) || "date".equals(ty)))
        {
            fmt = "date".equals(ty)?"date-formatter":"formatter";
        }
        // The mask is written into the decorator only when a mask exists, no locale is set and the
        // type is number or date; otherwise it is handed to the model context. Example: date type,
        // mask present and locale null gives a date-formatter child holding the mask.
        if (formatMask == null || loc != null || fmt == null) {
            this.mModelContext.setFormatMask(formatMask);
        } else {
            Element formatter = createElement(fmt);
            decor.appendChild(formatter);
            ((XMLElement)formatter).addText(formatMask);   
        }

        Element subtotal_tile = fldInfo.getSubtotalPropertyTile();
        if (subtotal_tile != null) {
            decor.appendChild(subtotal_tile);
        }

        Element grandtotal_tile = fldInfo.getTotalPropertyTile();
        if (grandtotal_tile != null) {
            decor.appendChild(grandtotal_tile);
        }

        //If current section is measure, add extra row total/subtotal row tile
        if ("measure-section".equals(sectName)) {
            Element subtotal_row_tile = fldInfo.getSubtotalRowPropertyTile();
            if (subtotal_row_tile != null){
                decor.appendChild(subtotal_row_tile);
            }

            Element total_row_tile = fldInfo.getTotalRowPropertyTile();
            if (total_row_tile != null) {
                decor.appendChild(total_row_tile);
            }

            // Class names come from TagDef tables at sectLevel + 1, so measure 0 uses entry 1 of
            // each. classifyProperties creates all five tiles for RowData sections before this
            // runs.
            String agr =
                TagDef.MC[sectLevel + 1].substring(1);
            tile.setAttribute("cls",
                              TagDef.MC[sectLevel + 1].substring(1));
            subtotal_tile.setAttribute("cls",
                                       TagDef.MSTC[sectLevel + 1].substring(1));
            grandtotal_tile.setAttribute("cls",
                                         TagDef.MGTC[sectLevel + 1].substring(1));
            subtotal_row_tile.setAttribute("cls",
                                           TagDef.MSTR[sectLevel + 1].substring(1));
            total_row_tile.setAttribute("cls",
                                        TagDef.MGTR[sectLevel + 1].substring(1));

            // Default aggregate: a formula node forces "formula"; otherwise the stored name is
            // kept, and an empty one becomes "sum" for number fields and "count" for all other
            // types.
            XMLElement formulaNode = fldInfo.getFormulaNode();
            String fn = fldInfo.getFuncName();
            if (formulaNode != null)
                fn = "formula";
            else {
                if (fn == null || fn.length() == 0) {
                    fn = "sum";
                    String fieldType = fldInfo.getFieldType();
                    fn = "number".equals(fieldType)? "sum" : "count";
                }
            }

            XMLElement fun = (XMLElement)createElement("func");
            fun.addText(fn);
            decor.appendChild(fun);
           
            XMLElement aggregate =
                (XMLElement)createElement("aggregate");         
            
            // In HTML the aggregate cell gets the subtotal width and the decorator gets the leaf
            // width. Example: field width 80 and subtotal width 30 give "width:30px" on the
            // aggregate and "width:80px" on the decorator.
            if (this.mDecor.getRenderType() == TagDef.HTML) {
                int width = fldInfo.getFieldWidth();
                int subTotalWidth = fldInfo.getSubtotalWidth();
                String widthStr = String.valueOf(width) + "px";
                String subtotalWidthStr =
                    String.valueOf(subTotalWidth) + "px";

                XMLElement style = (XMLElement)createElement("style");

                //used to control the aggregate (or subtotal) cell width
                style.addText("width:" + subtotalWidthStr);
                aggregate.appendChild(style);
                    
                XMLElement style0 =
                    (XMLElement)createElement("style");
                decor.appendChild(style0);
                    
                //used to control the leaf cell width 
                style0.addText("width:" + widthStr);

            }
            
            decor.appendChild(aggregate);

            // The aggregate copies only a plain "formatter" child; a date-formatter is not copied.
            Node formatter =
                ((XMLElement)decor).getChildrenByTagName("formatter").item(0);
            if (formatter != null) {
                XMLElement formatter1 =
                    (XMLElement)createElement("formatter");
                formatter1.addText(((XMLElement)formatter).getText());
                aggregate.appendChild(formatter1);
            }
            
           

            
            XMLElement funAggr = (XMLElement)createElement("func");
            aggregate.appendChild(funAggr);
            funAggr.addText(fn);
            XMLElement label = (XMLElement)createElement("label");
            decor.appendChild(label);

            String txt = fldInfo.getLabel();
            if (txt != null) {
                label.addText(txt);
            }

            XMLElement condf = fldInfo.getConditionalFormatting();

            if (condf != null) {

                // The section level is stored as seq so makeConditionalFomatting can find this
                // measure's style map.
                condf.setAttribute("seq", String.valueOf(sectLevel));
                XMLElement condFormat = null;
                // A crosstab with neither row nor column fields uses a local conditional format
                // element for each measure; every other case adds to the shared global one.
                if (this.m_ccnt + this.m_rcnt == 0 &&
                    this instanceof XslCrosstabModeler) {
                    condFormat =
                            (XMLElement)makeLocalConditionalFomatting(condf);
                    tile.appendChild(condFormat);
                } else {
                    condFormat =
                            (XMLElement)this.makeConditionalFomatting(condf);
                }
                tile.appendChild(condFormat);

                boolean bConditionalFormatGlobal = false;
                // Only a crosstab can widen the scope; its mConditionalFormatScope must be exactly
                // "global".
                if (this instanceof XslCrosstabModeler) {
                    String scope =
                        ((XslCrosstabModeler)this).mConditionalFormatScope;
                    if ("global".equals(scope)) {
                        bConditionalFormatGlobal = true;
                    }
                }
                //XMLData
                if (this.mModelContext.getRenderType() ==
                    TagDef.XML_DATA) {
                    // For XML data the element is registered under the tile class so it can be
                    // looked up by cls; global scope also registers it for the subtotal and
                    // grand-total classes by swapping the first character of the class for MSTR,
                    // MGTR, MST or MGT.
                    String cls = tile.getAttribute("cls");
                    this.mMeasureConditionalFormatMap.put(cls, condFormat);

                    // if conditionalFormatScope is set to "global", put the same
                    // conditonal formatting on the row totals columns too
                    if (bConditionalFormatGlobal) {
                        String mstrCls = "MSTR" + cls.substring(1);
                        this.mMeasureConditionalFormatMap.put(mstrCls,
                                                              condFormat);
                        String mgtrCls = "MGTR" + cls.substring(1);
                        this.mMeasureConditionalFormatMap.put(mgtrCls,
                                                              condFormat);
                        String mstCls = "MST" + cls.substring(1);
                        this.mMeasureConditionalFormatMap.put(mstCls,
                                                              condFormat);
                        String mgtCls = "MGT" + cls.substring(1);
                        this.mMeasureConditionalFormatMap.put(mgtCls,
                                                              condFormat);
                    }

                } else {
                    // For other render types global scope puts a deep copy of the tile,
                    // conditional formatting included, into the aggregate, so totals are formatted
                    // with the same rules.
                    Node cloneTile = tile.cloneNode(true);
                    if (aggregate != null && bConditionalFormatGlobal) {
                        aggregate.appendChild(cloneTile);
                    }
                }

            }
        } else { // it is row or column share the same structure
            //For HTML or xml
            if ((this.mDecor.getRenderType() == TagDef.HTML) ||
                (this.mDecor.getRenderType() == TagDef.XML_DATA)) {

                // The level's property map is created and stored when absent, so later readers of
                // the section map see the same map.
                Integer lvl = new Integer(sectLevel);
                Map<String, String> prpMap = totalPrpMap.get(lvl);
                if(prpMap == null) {
                    prpMap = new TreeMap<String, String>();
                    totalPrpMap.put(lvl, prpMap);
                }

                Map<String, String> tilePropertyMap =
                    this.getTileProperties(tile);

                // Override vertical-align
                String v_align = prpMap.get("vertical-align");
                if(v_align != null && v_align.length() > 0) {
                   v_align += " !important";
                   prpMap.put("vertical-align", v_align);
                }
                List<String> plist =
                    makeMergedProperties(prpMap, tilePropertyMap);
                
                // Key is a newline, the table id and the class. Example: row-section level 0 gives
                // ".R1" after the table id.
                String prpKey = styleName + (sectLevel + 1);
                this.mStylePropertyMap.put("\n" + this.tableID() + prpKey,
                                           plist);


                if (sectName.equals("row-section")) {

                    // Subtotal classes exist only for non-leaf levels. Example: with 3 row fields,
                    // levels 0 and 1 get RTPRPT entries and level 2 does not.
                    if (sectLevel < this.m_rcnt - 1) {
                        Map<String, String> rmap =
                            this.mRowHeaderSubtotalStyle.get(new Integer(sectLevel));
                        List<String> plist1 =
                            this.makeMergedProperties(rmap,
                                                      getTileProperties(subtotal_tile));
                        String prpKey1 = TagDef.RTPRPT[sectLevel + 1];
                        this.mStylePropertyMap.put("\n" + this.tableID() +
                                                   prpKey1, plist1);
                    }
                } else {
                    if (sectLevel < this.m_ccnt - 1) {
                        Map<String, String> cmap =
                            this.mColHeaderSubtotalStyle.get(new Integer(sectLevel));
                        List<String> plist2 =
                            this.makeMergedProperties(cmap,
                                                      getTileProperties(subtotal_tile));
                        String prpKey2 = TagDef.CTPRPT[sectLevel + 1];
                        this.mStylePropertyMap.put("\n" + this.tableID() +
                                                   prpKey2, plist2);
                    }
                }


            }
        }
    }

    /**
     * Creates conditional format
     * */
    protected Element makeLocalConditionalFomatting(XMLElement condf) {
        // Each call returns a new element holding only this measure's conditions, unlike the
        // shared global element.
        return makeConditionalFomatting(condf,
                                        (Element)this.createElement("conditionalFormatting"));
    }

    /**
     * checks if there is no condition
     */
    private boolean isEmptyCondition(XMLElement condf) {
        // True when condf has no condition children.
        NodeList li = condf.getChildrenByTagName("condition");
        int len = li != null ? li.getLength() : 0;
        return len == 0;
    }

    protected Element makeConditionalFomatting(XMLElement condf) {
        // Created lazily and then reused, so all measures' conditions pile up in one element.
        if (this.mGlobalConditionalFormatting == null)
            this.mGlobalConditionalFormatting =
                    (Element)createElement("conditionalFormatting");
        return makeConditionalFomatting(condf,
                                        this.mGlobalConditionalFormatting);
    }

    /**
     * Appends one disjunction per condition to the target element, with the mapped operator, the
     * left-hand field index, the right-hand values or field indexes, and optional style
     * properties. A condition on a field with no displayed column gets an extension index, and
     * cells are added to the leaf rows so the value is present at run time.
     */
    private Element makeConditionalFomatting(XMLElement condf,
                                             Element globalConditionalFormatting) {
        Element conds = globalConditionalFormatting;
        String confSeq = condf.getAttribute("seq");
        // seq defaults to 0 when absent or empty and selects the measure style map used for CSS
        // rebuilding below.
        Integer seqIndex = 0;
        if (confSeq != null && confSeq.length() > 0)
            seqIndex = Integer.valueOf(confSeq);
        NodeList li = condf.getChildrenByTagName("condition");
        XMLElement parent = (XMLElement)condf.getParentNode();
        if (li != null && li.getLength() > 0) {
            int condCnt = li.getLength();

            for (int i = 0; i < condCnt; i++) {
                XMLElement elem = (XMLElement)li.item(i);
                String op =
                    elem.getAttribute("operator");

                XMLElement cond =
                    (XMLElement)createElement("disjunction");
                // The disjunction is attached before validation, so a skipped condition still
                // leaves an empty disjunction in the output.
                conds.appendChild(cond);
                NodeList vals =
                    elem.getElementsByTagName("value");
                if (vals == null || vals.getLength() == 0) {
                    sLog.warning("The number of target values should be 1 or 2");
                    continue;
                }

                //map from runtime operator to XSL one
                String mappedOper =
                    TagDef.OPERATOR_MAP.get(op);
                if (mappedOper == null || mappedOper.length() == 0) {
                    if ("between".equals(op)) {
                        mappedOper = "BETWEEN";
                    } else {
                        sLog.warning("This is an unsupported operator: " + op);
                        continue;
                    }
                }

                cond.setAttribute("op", mappedOper);

                XMLElement el =
                    (XMLElement)this.createElement("lhs_index");
                String defInd =
                    condf.getAttribute("di"); //default field index
                String lhs =
                    elem.getAttribute("field");
                if (lhs != null && lhs.length() > 0) {
                    // A displayed field reuses its section index from mFieldIndexMap.
                    Integer ind = this.mFieldIndexMap.get(lhs);
                    if (ind == null) {
                        sLog.warning("Cross reference for non-displayable columns, Current size: " +
                                     this.mFieldIndexMap.size());

                        ind = this.mModelLeafRowFieldIndexMap.get(lhs);
                        boolean bExtColumnGenerated = false;
                        // A new extension index follows every displayed and extension field, and a
                        // table never goes below its measure count. Example: 3 displayed and 0
                        // extension fields in a table with m_mcnt 5 give lastIndex 5 and index 6.
                        if (ind == null) {
                            int lastIndex =
                                this.mFieldIndexMap.size() + this.mModelLeafRowFieldIndexMap.size();

                            if (this instanceof XslTableModeler &&
                                this.m_mcnt > lastIndex) {
                                lastIndex = this.m_mcnt;
                            }

                            ind = lastIndex + 1;
                            this.mModelLeafRowFieldIndexMap.put(lhs, ind);

                        } else {
                            bExtColumnGenerated = true;
                        }
                        el.addText(ind.toString());
                        cond.appendChild(el);

                        Element md = createElement("md");

                        //m0 element
                        if (this.mModelLeafExtensionRow != null) {
                            Element m = createElement("m");
                            String lf = deriveLeafField(lhs) + filterEmptyElement;

                            m.appendChild(createXslElement("value-of", "select",
                                                           lf));
                            this.mModelLeafRow.appendChild(m);

                            String fld = "m[" + ind.toString() + "]";
                            Element xslValueOf =
                                this.createXslElement("value-of", "select",
                                                      fld);

                            md.appendChild(xslValueOf);
                            this.mModelLeafExtensionRow.appendChild(md);
                        } else if (!bExtColumnGenerated &&
                                   (this instanceof XslTableModeler)) {
                            String lf =
                                deriveLeafField(lhs) + this.filterEmptyElement;
                            md.appendChild(createXslElement("value-of",
                                                            "select", lf));
                            this.mModelLeafRow.appendChild(md);

                        }
                    } else {
                        defInd = ind.toString();
                        el.addText(defInd);
                        cond.appendChild(el);
                    }

                }

                int vlen = vals.getLength();
                for (int j = 0; j < vlen; j++) {
                    XMLElement vnode = (XMLElement)vals.item(j);
                    String vt =
                        vnode.getAttribute("type");
                    String val = vnode.getText();

                    XMLElement valElem = null;
                    // A value of type "node" or "field" names another field: its type and its
                    // displayed index become the right-hand side.
                    if ("node".equals(vt) ||
                        "field".equals(vt)) {

                        String type =
                            this.mFieldTypeMap.get(val);
                        valElem =
                                (XMLElement)createElement("type");
                        valElem.addText(type);

                        Integer ind =
                            this.mFieldIndexMap.get(val);
                        XMLElement el2 =
                            (XMLElement)this.createElement("rhs_index");
                        el2.addText(ind.toString());
                        cond.appendChild(el2);

                    } else {
                        // A literal value is compared as written; a type element is added only
                        // when the left-hand field is a number.
                        String type =
                            this.mFieldTypeMap.get(lhs);
                        if ("number".equals(type)) {
                            XMLElement valType =
                                (XMLElement)createElement("type");
                            valType.addText(type);
                            cond.appendChild(valType); //holds the type
                        }
                        valElem =
                                (XMLElement)createElement("value");
                        valElem.addText(val);
                    }
                    cond.appendChild(valElem);
                }

                //Process style properties
                NodeList propts =
                    elem.getChildrenByTagName("Property");
                if (propts != null && propts.getLength() > 0) {

                    int len = propts.getLength();

                    String cssStyle = "";
                    Map<String, String> condStyleMap =
                        new TreeMap<String, String>();
                    for (int j = 0; j < len; j++) {
                        XMLElement prpt = (XMLElement)propts.item(j);
                        String k0 =
                            prpt.getAttribute("key");
                        String v0 =
                            prpt.getAttribute("value");
                        condStyleMap.put(k0, v0);

                        cssStyle +=
                                (j == 0 ? k0 + ":" : ";" + k0 + ":") + v0;

                        XMLElement valElem =
                            (XMLElement)createElement("property");
                        valElem.setAttribute("key",
                                             k0);
                        valElem.setAttribute("value",
                                             v0);
                        cond.appendChild(valElem);
                    }

                    String tag = parent.getTagName();
                    // For a crosstab with no row or column fields and RowData as the parent, the
                    // CSS is rebuilt from the measure's full style, with the condition's values
                    // overriding it and only FIELD_STYLE_KEYS with non-empty values kept.
                    if (this.m_ccnt + this.m_rcnt == 0 &&
                        this instanceof XslCrosstabModeler &&
                        tag.equals("RowData")) {

                        Map<String, String> cssMap =
                            this.mMeasureStyle.get(seqIndex);
                        cssStyle = "";
                        for (Map.Entry<String, String> ent :
                             cssMap.entrySet()) {
                            String k1 = ent.getKey();
                            String v1 = ent.getValue();
                            String v2 = condStyleMap.get(k1);
                            if (v2 != null) {
                                v1 = v2;
                            }
                            if ((XDODataUtility.FIELD_STYLE_KEYS.contains(k1)) &&
                                (v1 != null && v1.length() > 0))
                                cssStyle +=
                                        (cssStyle.length() == 0 ? k1 + ":" : ";" + k1 +
                                         ":") + v1;
                        }
                    }

                    XMLElement style =
                        (XMLElement)createElement("style");
                    style.addText(cssStyle);
                    cond.appendChild(style);
                }

            }
        }
        return conds;
    }


    /**
     * Re-bases an existing field onto a new select: the field name becomes "." followed by the
     * path minus the select. Null inputs are only logged, and the helper is still called with
     * them.
     */
    private void initFieldInfo(XDOFieldInfo fldInfo, String sel) {
        String fieldPath = fldInfo.getFieldPath();

        if (sel == null || fieldPath == null) {
            sLog.warning("Either field path or field select is null!");
        }

        String bindField = XDOUtil.pathMinus(fieldPath, sel);
        String fld = "." + bindField;
        //populate fldInfo
        fldInfo.setSelect(sel);
        fldInfo.setFieldName(fld);
    }

    /**
     * Returns null when either input is missing. Otherwise the field name is the path minus the
     * select without its first character, and a new record is labelled with the last path step,
     * for example AMT for G1/L3/AMT.
     */
    private XDOFieldInfo populateFieldInfo(XDOFieldInfo fldInfo, String sel,
                                           String fieldPath) {

        if (sel == null || fieldPath == null) {
            sLog.warning("Either field path or field select is null!");
            return null;
        }


        int ind = fieldPath.lastIndexOf("/");
        String fld =
            XDOUtil.pathMinus(fieldPath, sel).substring(1); // leading '/' removed


        if (fldInfo == null) {
            fldInfo = new XDOFieldInfo(sel, fld, null);
            fldInfo.setLabel(fieldPath.substring(ind + 1));
        } else {
            fldInfo.setSelect(sel);
            fldInfo.setFieldName(fld);
        }

        return fldInfo;
    }

    //level is ith row/col section
    /**
     * creation field information
     * @param sectElement
     * @param level
     * @return
     */
    private XDOFieldInfo makeSectionFieldInfo(XMLElement sectElement,
                                              int level) {
        XDOFieldInfo fldInfo = null;

        String sectObjName = sectElement.getTagName();
        if (sectElement == null) {
            sLog.warning("sectElement == null ! ");
            return null;
        }

        //Find populated fields result node
        NodeList nl = sectElement.getChildrenByTagName("Property");

        if (nl == null || nl.getLength() <= 0)
            return null;

        if ("RowData".equals(sectObjName)) { //measure properties
            NodeList fields = sectElement.getElementsByTagName("Field");
            if (fields != null && fields.getLength() > 0) {
                String fieldPath = ((XMLElement)fields.item(0)).getText();
                int ind = fieldPath.lastIndexOf("/");
                String sel =
                    fieldPath.substring(0, ind);
                // An existing measure entry at this level is re-based; otherwise a new record is
                // created from the path.
                fldInfo = (XDOFieldInfo)mMeasureInfoMap.get(new Integer(level));
                if (fldInfo != null) {
                    this.initFieldInfo(fldInfo, sel);
                } else {
                    fldInfo = this.populateFieldInfo(fldInfo, sel, fieldPath);
                }

            } else {
                fldInfo =
                        (XDOFieldInfo)mMeasureInfoMap.get(new Integer(level));
            }

            NodeList li =
                sectElement.getChildrenByTagName("conditionalFormatting");
            if (li != null && li.getLength() > 0) {
                XMLElement condf = (XMLElement)li.item(0);
                // Conditional formatting is kept only when it has at least one condition.
                if (condf != null && fldInfo != null) {
                    if (!this.isEmptyCondition(condf))
                        fldInfo.setConditionalFormatting(condf);
                }
            }

        } else {
            NodeList bindings = sectElement.getElementsByTagName("binding");
            if (bindings != null && bindings.getLength() > 0) {
                XMLElement b = (XMLElement)bindings.item(0);
                XMLElement r = (XMLElement)b.getParentNode();

                String fieldPath =
                    b.getAttribute("select");
                String sortOrder =
                    b.getAttribute("sortOrder");

                String sel =
                    r.getAttribute("select");
                fldInfo = this.populateFieldInfo(fldInfo, sel, fieldPath);

                // The type lookup reads the model manager's map directly, not the cached
                // mFieldTypeMap.
                String fldType = (String)this.mModelMgr.getFieldTypeMap().get(fieldPath);
                fldInfo.setFieldType(fldType);
                if (fieldPath != null) {
                    fldInfo.setFieldPath(fieldPath);
                }
                fldInfo.setSortOrder(sortOrder);
            }

        }
        this.classifyProperties(sectObjName, fldInfo, level);
        return fldInfo;
    }

    /**
     * Copies a measure's cell, subtotal, grand-total and total-row styles onto their tiles and
     * into the field info. Missing subtotal and total column widths default to "30px"; the level
     * key is the measure index.
     */
    private void populateMeasureInfo(XDOFieldInfo fldInfo, Element tile,
                                     Element subtotal_tile,
                                     Element subtotal_row_tile,
                                     Element total_tile,
                                     Element total_row_tile,
                                     Integer level) {

        String defaultHeight = "20px";
        String defaultWidth = "30px";

        Map<String, String> measurePrpts = this.mMeasureStyle.get(level);
        if (measurePrpts == null || measurePrpts.size() == 0)
            measurePrpts = new HashMap<String, String>();

        String w =
            (String)measurePrpts.get("width");
        String h = (String)measurePrpts.get("height");

        fldInfo.setFieldWidthString(w);
        for (Map.Entry<String, String> ent : measurePrpts.entrySet()) {
            String k = ent.getKey();
            String v = ent.getValue();
            // text-decoration is kept out of the cell tile but still recorded, so
            // classifyProperties can turn underline into its own child element.
            if (!"text-decoration".equals(k))
                this.mDecor.addTileProperty(tile, k, v);

            fldInfo.putMeasureCellProperty(k, v);
        }


        Map<String, String> subtotalColPrpts =
            this.mMeasureSubtotalColStyle.get(level);
        String sw = subtotalColPrpts == null? null : subtotalColPrpts.get("width");
        if (sw == null){
           sw = defaultWidth;
        }
         
        fldInfo.setSubtotalWidthString(sw);
        if (subtotalColPrpts != null) {
            for (Map.Entry<String, String> ent :
                 subtotalColPrpts.entrySet()) {
                String k = ent.getKey();
                String v = ent.getValue();
                this.mDecor.addTileProperty(subtotal_tile, k, v);
                fldInfo.addSubtotalProperty(k, v);
            }
        }

        Map<String, String> subtotalRowPrpts =
            this.mMeasureSubtotalRowStyle.get(level);
        String sh = subtotalRowPrpts == null? null :  subtotalRowPrpts.get("height");
         
        if (subtotalRowPrpts != null) {
            for (Map.Entry<String, String> ent :
                 subtotalRowPrpts.entrySet()) {
                String k = ent.getKey();
                String v = ent.getValue();
                // Skips only a height entry whose value is null; every other entry is copied.
                if(!"height".equals(k) || v != null) {
                   this.mDecor.addTileProperty(subtotal_row_tile, k, v);
                   fldInfo.addSubtotalRowProperty(k, v);
                }
            }
        }

        Map<String, String> totalColPrpts =
            this.mMeasureTotalColStyle.get(level);
        String gw = totalColPrpts==null?null:totalColPrpts.get("width");
        if(gw == null) {
            gw = defaultWidth;
        }
        
        fldInfo.setTotalWidthString(gw);
        if (totalColPrpts != null) {
            for (Map.Entry<String, String> ent :
                 totalColPrpts.entrySet()) {
                String k = ent.getKey();
                String v = ent.getValue();
                this.mDecor.addTileProperty(total_tile, k, v);
                fldInfo.addTotalProperty(k, v); //total column property
            }
        }

        Map<String, String> totalRowPrpts =
            (Map<String, String>)this.mMeasureTotalRowStyle.get(level);
        if (totalRowPrpts != null) {
            for (Map.Entry<String, String> ent :
                 totalRowPrpts.entrySet()) {
                String k = ent.getKey();
                String v = ent.getValue();

                if(!"height".equals(k) || v != null) {
                   this.mDecor.addTileProperty(total_row_tile, k, v);
                   fldInfo.addTotalRowProperty(k, v);
                }
            }
        }


    }

    /**
     * Collects the key and value attributes of the tile's property children; a repeated key keeps
     * the last value.
     */
    private Map<String, String> getTileProperties(Element tile) {
        Map<String, String> props = new HashMap();
        NodeList li = ((XMLElement)tile).getChildrenByTagName("property");
        for (int i = 0; i < li.getLength(); i++) {
            String k = ((Element)li.item(i)).getAttribute("key");
            String v = ((Element)li.item(i)).getAttribute("value");
            props.put(k, v);
        }
        return props;
    }

    /**
     * Copies header styles onto a row or column tile: a width sets the field width, keys starting
     * with "format" also go into the field's format map, and subtotal styles go onto the subtotal
     * tile.
     */
    private void initHeaderStyle(Map<String, String> fldPrpts,
                                 Map<String, String> subtotalProps,
                                 XDOFieldInfo fldInfo, Element tile,
                                 Element subtotal_tile) {


        String width =
            fldPrpts.get("width");
        if (width != null) {
            fldInfo.setFieldWidthString(width);
        }
        for (Map.Entry<String, String> ent :
             fldPrpts.entrySet()) {
            String kk = ent.getKey();
            String vv = ent.getValue();
            if (kk != null && kk.startsWith("format")) {
                Map<String, String> fmtMap = fldInfo.getFormatMap();
                fmtMap.put(kk, vv);
            }
            this.mDecor.addTileProperty(tile, kk, vv);
        }

        for (Map.Entry<String, String> ent : subtotalProps.entrySet()) {
            this.mDecor.addTileProperty(subtotal_tile, ent.getKey(),
                                        ent.getValue());
        }
    }


    //sectObjName: RowData, RowLabels, ColLabels
    //fldInfo: XDOFieldInfo
    private void classifyProperties(String sectObjName, XDOFieldInfo fldInfo,
                                    int level) {

        if (fldInfo == null) {
            sLog.warning("No field properties are found! ");
            return;
        }


        String borderExcluded = null;
        String subBorderExcluded = null;
        Element tile = this.createElement("tile");
        // Only non-leaf row levels are adjusted; with 3 row fields that is levels 0 and 1.
        if (level < this.m_rcnt - 1 && "RowLabels".equals(sectObjName) &&
            this.isSubtotalRowOutline()) {

            if (this.isSubtotalRowBeforeOutline()) {
                borderExcluded = "border-top";
                subBorderExcluded = "border-bottom";
            } else {
                borderExcluded = "border-bottom";
                subBorderExcluded = "border-top";
            }
        }

        // The column rule uses the same pattern with left and right borders and applies only to
        // ColLabels.
        if (level < this.m_ccnt - 1 && "ColLabels".equals(sectObjName) &&
            this.isSubtotalColumnOutline()) {
            if (this.isSubtotalColumnBeforeOutline()) {
                borderExcluded = "border-left";
                subBorderExcluded = "border-right";
            } else {
                borderExcluded = "border-right";
                subBorderExcluded = "border-left";
            }
        }


        mDecor.applyProperties(this.mDefaultCellProperties, tile,
                               borderExcluded);

        Element subtotal_tile = this.createElement("subtotal");
        if (this.bSubtotalRowBeforeOutline && ("RowLabels".equals(sectObjName))) {
            borderExcluded = "border-top";
        }

        this.mDecor.applyProperties(this.mDefaultCellProperties,
                                    subtotal_tile, subBorderExcluded);

        Element total_tile = this.createElement("grandtotal");
        this.mDecor.applyProperties(this.mDefaultCellProperties, total_tile);
        fldInfo.setPropertyTile(tile);
        fldInfo.setSubtotalPropertyTile(subtotal_tile);
        fldInfo.setTotalPropertyTile(total_tile);

        // Measures also get total-row and subtotal-row tiles before populateMeasureInfo fills all
        // five.
        if ("RowData".equals(sectObjName)) {
            Element total_row_tile = this.createElement("grandtotal-row");
            fldInfo.setTotalRowPropertyTile(total_row_tile);
            this.mDecor.applyProperties(this.mDefaultCellProperties,
                                        total_row_tile);

            Element subtotal_row_tile = this.createElement("subtotal-row");
            fldInfo.setSubtotalRowPropertyTile(subtotal_row_tile);
            this.mDecor.applyProperties(this.mDefaultCellProperties,
                                        subtotal_row_tile);

            this.populateMeasureInfo(fldInfo, tile, subtotal_tile,
                                     subtotal_row_tile, total_tile,
                                     total_row_tile, new Integer(level));

            Map<String, String> cpropMap =
                fldInfo.getMeasureCellPropertyMap();

            if (cpropMap != null) {
                String textAlign =
                    cpropMap.get("text-decoration");
                // Only an "underline" cell decoration becomes a text-decoration child of the tile.
                if (textAlign != null && textAlign.equals("underline")) {
                    XMLElement txtDecor =
                        (XMLElement)this.createElement("text-decoration");
                    txtDecor.addText("underline");
                    tile.appendChild(txtDecor);
                }
            }
        } else {
            Integer ind = new Integer(level);

            boolean isRowLabel = "RowLabels".equals(sectObjName);

            Map<String, String> prpts =
                isRowLabel ? this.mRowHeaderStyle.get(ind) : this.mColHeaderStyle.get(ind);

            String urlVal =
                (String)prpts.get("url");
            String txtDecor =
                (String)prpts.get("text-decoration");
            // A header URL or text decoration creates the field's data utility on demand; the
            // decoration value "none" is not stored.
            if ((urlVal != null && urlVal.length() > 0) ||
                (txtDecor != null && txtDecor.length() > 0)) {
                XDODataUtility du =
                    (XDODataUtility)fldInfo.getDataUtility();
                if (du == null) {
                    du = new XDODataUtility();
                    fldInfo.setDataUtility(du);
                }
                if (urlVal != null && urlVal.length() > 0) {
                    du.prepareUrl(urlVal);
                }

                if (txtDecor != null && !"none".equals(txtDecor)) {
                    du.setTextDecoration(txtDecor);
                }
            }

            if ("RowLabels".equals(sectObjName)) {
                Map<String, String> prpts0 =
                    this.mRowHeaderStyle.get(ind);
                Map<String, String> subtotalPrpts =
                    this.mRowHeaderSubtotalStyle.get(ind);
                this.initHeaderStyle(prpts, subtotalPrpts, fldInfo, tile,
                                     subtotal_tile);
            } else {
                Map<String, String> subtotalPrpts =
                    this.mColHeaderSubtotalStyle.get(ind);
                this.initHeaderStyle(prpts, subtotalPrpts, fldInfo, tile,
                                     subtotal_tile);
            }
        }
    }

    /**
     * Creates the style element for one section and derives every field in it, returning the field
     * infos keyed by position, or null when there are none. A measure section registers cell,
     * subtotal and total CSS and label tiles for each measure, with default-only styles under
     * class index 1 when there are no measures; row and column sections add up field widths.
     */
    protected Map<Integer, XDOFieldInfo> populateSection(Element parent,
                                                         NodeList sectElements,
                                                         String sectName,
                                                         Element styleSection)
    {

        //   styleSect: ie measure/row/col etc
        int numSections =
            (sectElements == null) ? 0 : sectElements.getLength();

        Map<Integer, XDOFieldInfo> fieldInfoMap =
            (numSections > 0) ? new TreeMap<Integer, XDOFieldInfo>() : null;

        //styleSect: ie measure/row/col etc
        Element styleSect = createElement(sectName);

        styleSection.appendChild(styleSect);

        if (sectName.equals("measure-section")) {

            if (parent == null || sectElements == null ||
                sectElements.getLength() <= 0) {
                //Global total column style
                //For example, for default case "crosstab-no-row- no column"
                XDOFieldInfo fldInfo = new XDOFieldInfo();
                this.classifyProperties("RowData", fldInfo, 0);
                this.processSectionProperties("measure-section", styleSect,
                                              fldInfo, 0);

                // With no measures, an empty map merged with the default cell properties gives the
                // same CSS list for all five measure classes.
                Map<String, String> cellMap =
                    new HashMap<String, String>();
                List<String> cellPrpList =
                    this.makeMergedProperties(cellMap,
                                              this.mDefaultCellProperties);
                String cellPrpkey =
                    "\n" + this.tableID() + TagDef.MC[1];
                this.mStylePropertyMap.put(cellPrpkey, cellPrpList);

                List<String> subtotalPrpMapList =
                    makeMergedProperties(cellMap,
                                         this.mDefaultCellProperties);
                String subtotalPrpkey =
                    "\n" + this.tableID() + TagDef.MSTC[1];
                this.mStylePropertyMap.put(subtotalPrpkey,
                                           subtotalPrpMapList);

                List<String> subtotalRowPrpMapList =
                    makeMergedProperties(cellMap,
                                         this.mDefaultCellProperties);
                String subtotalRowPrpkey =
                    "\n" + this.tableID() + TagDef.MSTR[1];
                this.mStylePropertyMap.put(subtotalRowPrpkey,
                                           subtotalRowPrpMapList);

                List<String> totalPrpMapList =
                    this.makeMergedProperties(cellMap,
                                              this.mDefaultCellProperties);
                String totalPrpkey =
                    "\n" + this.tableID() + TagDef.MGTC[1];
                this.mStylePropertyMap.put(totalPrpkey, totalPrpMapList);

                List<String> totalRowPrpMapList =
                    this.makeMergedProperties(cellMap,
                                              this.mDefaultCellProperties);
                String totalRowPrpkey =
                    "\n" + this.tableID() + TagDef.MGTR[1];
                this.mStylePropertyMap.put(totalRowPrpkey,
                                           totalRowPrpMapList);

                this.mAggrWidthMeasure += fldInfo.getFieldWidth();
                this.mAggrWidthSubtotal += fldInfo.getSubtotalWidth();
                this.mAggrWidthGrandtotal += fldInfo.getTotalWidth();
            } else  //there is at least one measure
            {
                int numMeasure = sectElements.getLength();
                NodeList m =
                    (NodeList)((XMLElement)parent).getChildrenByTagName("MeasureHeader");
                if (m == null || m.getLength() == 0)
                    m =
                          (NodeList)((XMLElement)parent).getChildrenByTagName("MeasureLabels");

                for (int j = 0; j < numMeasure; j++) {
                    XDOFieldInfo fldInfo =
                        this.deriveFieldInfo(sectElements, fieldInfoMap,
                                             styleSect, j);


                    // Each measure's CSS lists come from its own maps merged with the default cell
                    // properties, keyed by the TagDef class at j + 1.
                    Map<String, String> cellMap =
                        fldInfo.getMeasureCellPropertyMap();

                    List<String> cellPrpList =
                        this.makeMergedProperties(cellMap,
                                                  this.mDefaultCellProperties);
                    String cellPrpkey =
                        "\n" + this.tableID() + TagDef.MC[j + 1];
                    this.mStylePropertyMap.put(cellPrpkey, cellPrpList);

                    Map<String, String> subtotalMap =
                        fldInfo.getSubtotalPropertyMap();

                    List<String> subtotalPrpMapList =
                        makeMergedProperties(subtotalMap,
                                             this.mDefaultCellProperties);
                    String subtotalPrpkey =
                        "\n" + this.tableID() + TagDef.MSTC[j + 1];
                    this.mStylePropertyMap.put(subtotalPrpkey,
                                               subtotalPrpMapList);

                    Map<String, String> subtotalRowMap =
                        fldInfo.getSubtotalRowPropertyMap();

                    List<String> subtotalRowPrpMapList =
                        makeMergedProperties(subtotalRowMap,
                                             this.mDefaultCellProperties);
                    String subtotalRowPrpkey =
                        "\n" + this.tableID() + TagDef.MSTR[j + 1];
                    this.mStylePropertyMap.put(subtotalRowPrpkey,
                                               subtotalRowPrpMapList);

                    Map<String, String> totalMap =
                        fldInfo.getTotalPropertyMap();

                    List<String> totalPrpMapList =
                        this.makeMergedProperties(totalMap,
                                                  this.mDefaultCellProperties);
                    String totalPrpkey =
                        "\n" + this.tableID() + TagDef.MGTC[j + 1];
                    this.mStylePropertyMap.put(totalPrpkey,
                                               totalPrpMapList);

                    Map<String, String> totalRowMap =
                        fldInfo.getTotalRowPropertyMap();

                    List<String> totalRowPrpMapList =
                        this.makeMergedProperties(totalRowMap,
                                                  this.mDefaultCellProperties);
                    String totalRowPrpkey =
                        "\n" + this.tableID() + TagDef.MGTR[j + 1];
                    this.mStylePropertyMap.put(totalRowPrpkey,
                                               totalRowPrpMapList);

                    this.mAggrWidthMeasure += fldInfo.getFieldWidth();
                    this.mAggrWidthSubtotal += fldInfo.getSubtotalWidth();
                    this.mAggrWidthGrandtotal += fldInfo.getTotalWidth();

                    XMLElement labelDecor =
                        (XMLElement)createElement("label-decorator");

                    styleSect.appendChild(labelDecor);
                    // The label falls back to the field name after its last '/'.
                    String fldName = fldInfo.getFieldName();
                    int indOf = fldName.lastIndexOf("/");
                    if(indOf >= 0) {
                       fldName = fldName.substring(indOf + 1);
                    }

                    Integer ind = new Integer(j);
                    // Label properties start from the global style and are overlaid by the
                    // measure's label style; subtotal and total labels inherit the main label text
                    // when they define none.
                    Map<String, String> labelPrptMap =
                        new HashMap<String, String>(this.mGlobalStyle);
                    labelPrptMap.putAll((Map<String, String>)this.mMeasureLabelStyle.get(ind));
                    String labelText = labelPrptMap.get("text");
                    this.applyMeasureLabelProperties(labelPrptMap,
                                                     labelDecor, "tile",
                                                     j + 1, fldName);

                    Map<String, String> labelSubtotalPrptMap =
                        new HashMap<String, String>(this.mGlobalStyle);
                    labelSubtotalPrptMap.putAll((Map<String, String>)this.mMeasureSubtotalLabelStyle.get(ind));

                    String labelTextSubtotal =
                        labelSubtotalPrptMap.get("text");

                    if (labelText != null && labelTextSubtotal == null)
                        labelSubtotalPrptMap.put("text", labelText);

                    this.applyMeasureLabelProperties(labelSubtotalPrptMap,
                                                     labelDecor,
                                                     "subtotal",
                                                     j + 1,
                                                     fldName);

                    Map<String, String> labelTotalPrptMap =
                        new HashMap<String, String>(this.mGlobalStyle);
                    labelTotalPrptMap.putAll((Map<String, String>)this.mMeasureTotalLabelStyle.get(ind));

                    String labelTextTotal =
                        labelTotalPrptMap.get("text");
                    if (labelText != null && labelTextTotal == null)
                        labelTotalPrptMap.put("text", labelText);

                    this.applyMeasureLabelProperties(labelTotalPrptMap,
                                                     labelDecor,
                                                     "grandtotal",
                                                     j + 1,
                                                     fldName);

                    // Separate label classes are written only with more than one measure.
                    if (numMeasure > 1) {
                        Map<String, String> lm =
                            this.mDecor.getMeasureLabelProperties();
                        this.mStylePropertyMap.put("\n" + this.tableID() +
                                                   TagDef.ML[j + 1],
                                                   this.makePropertyList(lm));

                        Map<String, String> sm =
                            this.mDecor.getSubtotalMeasureLabelProperties();
                        this.mStylePropertyMap.put("\n" + this.tableID() +
                                                   TagDef.MSTL[j + 1],
                                                   makePropertyList(sm));

                        Map<String, String> gm =
                            this.mDecor.getGrandtotalMeasureLabelProperties();
                        this.mStylePropertyMap.put("\n" + this.tableID() +
                                                   TagDef.MGTL[j + 1],
                                                   makePropertyList(gm));

                    }
                }
            }
        } else { // row/col properties


            String sectionName = styleSect.getTagName();
            int cumWith = 0;
            //field widths of the row/col section are accumulated

            for (int i = 0; i < numSections; i++) {
                //derive field information 
                XDOFieldInfo fldInfo =
                    this.deriveFieldInfo(sectElements, fieldInfoMap,
                                         styleSect, i);
                cumWith += fldInfo.getFieldWidth();
            }

            // In HTML the row-section width is the sum of its field widths. Example: 100 and 80
            // give "width:180px".
            if ((this.mDecor.getRenderType() == TagDef.HTML) &&
                "row-section".equals(sectionName)) {

                //control section width
                String cumWidthStr = String.valueOf(cumWith) + "px";
                XMLElement style =
                    (XMLElement)createElement("style");
                style.addText("width:" + cumWidthStr);

                if (this.mGlobalDecor != null) {

                    XMLElement aggregate =
                        (XMLElement)createElement("aggregate");

                    mGlobalDecor.appendChild(aggregate);
                    aggregate.appendChild(style);
                }
            }
        }


        return fieldInfoMap;
    }

    //sectElements: populated field information NodeList from runtime
    private XDOFieldInfo deriveFieldInfo(NodeList sectElements,
                                         Map<Integer, XDOFieldInfo> fieldInfoMap,
                                         Element styleSect, int level) {

        String sectName = styleSect.getTagName();

        XMLElement sectElement =
            sectElements == null? null : (XMLElement)sectElements.item(level);
        XDOFieldInfo fldInfo = this.makeSectionFieldInfo(sectElement, level);
        fldInfo.setSectionName(sectName);
        fieldInfoMap.put(new Integer(level), fldInfo);

        //principal column name
        String fldPath =
            fldInfo.getFieldPath();

        this.mFieldIndexMap.put(fldPath, new Integer(level));
        this.processSectionProperties(sectName, styleSect, fldInfo, level);

        return fldInfo;
    }


    /**
     * Get Grand Total label text
     * @param isRow
     * @return
     */
    protected String getGrandTotalLabel(boolean isRow) {
        // Label text falls back from the label style to the total style and then to "Total".
        Map<String, String> labelPrpMap =
            isRow ? this.mGlobalTotalRowLabelStyle : this.mGlobalTotalColLabelStyle;
        Map<String, String> prpMap =
            isRow ? this.mGlobalTotalRowStyle : this.mGlobalTotalColStyle;
        String totalLabel = labelPrpMap.get("text");
        if (totalLabel == null || totalLabel.length() == 0)
            totalLabel = prpMap.get("text");
        if (totalLabel == null || totalLabel.length() == 0)
            totalLabel = "Total";
        return totalLabel;
    }

    protected String getSubtotalPosition(boolean isRow) {
        // Reads "total-row" or "total-column" from the global subtotal style; a missing entry
        // reads as "none".
        Map<String, String> subtotalMap =
            isRow ? this.mGlobalSubtotalRowStyle : this.mGlobalSubtotalColStyle;
        String k = isRow ? "total-row" : "total-column";
        String pos = subtotalMap.get(k);
        return pos == null? "none" : pos;
    }

    protected String getTotalPosition(boolean isRow) {
        Map<String, String> totalMap =
            isRow ? this.mGlobalTotalRowStyle : this.mGlobalTotalColStyle;
        String k = isRow ? "total-row" : "total-column";
        String pos = totalMap.get(k);
        return pos == null? "none" : pos;
    }

    /**
     * Sums px or pt widths of a section, skipping blank entries. Example: "100px" and "20pt" give
     * 120. Any width without a 'p' makes the whole result 0.
     */
    protected Integer getSectionTotalWidth(Map<Integer, Map<String, String>> m) {

        int totalwidth = 0;
        for (Map.Entry<Integer, Map<String, String>> ent : m.entrySet()) {

            Map<String, String> mval = ent.getValue();
            String width = mval.get("width");
            if (width == null || width.length() <= 0)
                continue;
            int index = width.indexOf("p");

            if (index < 0) {
                sLog.warning("Currently only support width as px or pt: " +
                             width);
                return new Integer(0);
            }
            width = width.substring(0, index);
            totalwidth += Integer.valueOf(width).intValue();
        }
        return new Integer(totalwidth);
    }

    /**
     * Like getSectionTotalWidth but returns each width. Blank entries are skipped, so list
     * positions can drift from map keys, and one width without a 'p' returns null.
     */
    protected List<Integer> getSectionWidthList(Map<Integer, Map<String,String>> m) {
        List<Integer> li = new ArrayList();
        for (Map.Entry<Integer, Map<String, String>> ent : m.entrySet()) {

            Map<String, String> mval = ent.getValue();
            String width = mval.get("width");
            if (width == null || width.length() <= 0)
                continue;
            int index = width.indexOf("p");

            if (index < 0) {
                sLog.warning("Currently only support width px and pt: illegal width: " +
                             width);
                return null;
            }
            width = width.substring(0, index);
            li.add(Integer.valueOf(width));
        }
        return li;
    }

    /**
     * Writes the measure cells of one group into parent, aggregating over groupCtx with paths
     * relative to repeatSelect. In an XML data crosstab plain measures become TagDef.M cells, and
     * the distinct simple functors of formula measures become md cells appended after all plain
     * measures. Everywhere else each measure becomes one cell, with formulas evaluated against
     * functorIndexMap.
     */
    void makeMeasure(Element parent, String groupCtx, String repeatSelect) //groupCtx is current-group
    {
        if ((this.mModelContext.getRenderType() == TagDef.XML_DATA) &&
            this instanceof XslCrosstabModeler) {
            int ind = 1;

            List<Element> functorMeasures = null;
            Set<String> pushed = null;
            for (int k = 0; k < this.m_mcnt; k++) {

                XDOFieldInfo fldInfo =
                    (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(k));
                XMLElement formulaNode = fldInfo.getFormulaNode();

                if (formulaNode != null) {
                    if (this.functorIndexMap == null)
                        this.functorIndexMap = new HashMap<String, String>();
                    if (functorMeasures == null) {
                        functorMeasures = new ArrayList<Element>();
                        pushed = new HashSet<String>();
                    }
                    List<XMLElement> simpleFunctors =
                       XDOFormulaHelper.getSimpleFunctors(formulaNode);

                    if (simpleFunctors != null && simpleFunctors.size() > 0) {

                        for (XMLElement fn : simpleFunctors) {
                            String funcKey =
                                XDOFormulaHelper.getFunctorKey(fn);
                            String usedInd =
                                (String)this.functorIndexMap.get(funcKey);
                            if (usedInd == null) {
                                // Slots count up from the map size, so the first functor is md[1]
                                // and the next new one md[2].
                                int index = this.functorIndexMap.size() + 1;
                                usedInd = "md[" + String.valueOf(index) + "]";
                                this.functorIndexMap.put(funcKey, usedInd);
                            }

                            // pushed is local to this call, so each call emits one md cell per
                            // distinct functor even when several measures share it.
                            if (!pushed.contains(funcKey)) {
                                String funcName =
                                    XDOFormulaHelper.getFunctionName(funcKey);


                                String fieldPath =
                                    XDOFormulaHelper.getFieldPath(funcKey);
                                String fieldName =
                                    fieldPath.substring(fieldPath.lastIndexOf("/") +
                                                        1);
                                String fieldParentPath =
                                    fieldPath.substring(0,
                                                        fieldPath.lastIndexOf("/"));
                                String[] pathOffsets =
                                    XDOUtil.pathDifferenceOffsets(repeatSelect,
                                                                  fieldParentPath);

                                // The functor's field parent is reached from groupCtx: by the
                                // third offset when the second is empty, otherwise by the second
                                // offset after a '/'.
                                String ctxPathField =
                                    (pathOffsets[1].length() == 0) ? (groupCtx +
                                                                      pathOffsets[2]) :
                                    (groupCtx + "/" + pathOffsets[1]);

                                String propagatedFilter = "";

                                String aggSel =
                                    XDOFilterHelper.getFilteredSelect(fieldParentPath,
                                                                      this.mPredMap);

                                // A predicate after the last '/' of the filtered select is carried
                                // onto the functor argument. Example: "G1/L3[x=1]" gives "[x=1]",
                                // and "G1[a]/L3" gives none.
                                int index = aggSel.lastIndexOf("[");

                                int lastSlash = aggSel.lastIndexOf("/");
                                if (index > 0 && lastSlash < index) {
                                    propagatedFilter =
                                            aggSel.substring(index);
                                }

                                Element m =
                                    this.createElement("md");

                                String fld =
                                    (ctxPathField.endsWith("/")) ? fieldName : 
                                    propagatedFilter + "/" + fieldName;
                                String argSel = ctxPathField + fld;

                                String funcSelect =
                                    funcName + "(" + argSel + ")";

                                m.appendChild(createXslElement("value-of",
                                                               "select",
                                                               funcSelect));

                                pushed.add(funcKey);

                                functorMeasures.add(m);
                            }

                            ind++;
                        }

                    }
                } else {
                    XDOFieldInfo fldInfo_i =
                        (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(k));

                    String mfld = fldInfo_i.getFieldName();
                    if (mfld.startsWith("./"))
                        mfld = mfld.substring(2);

                    String mfldSel = fldInfo_i.getSelect();
                    String ctxSel =
                        mfldSel == null? null : XDOUtil.pathMinus(mfldSel, repeatSelect); //'g//hi-1//h', 'g/h'

                    // No remaining path keeps groupCtx; a path equal to the instance context under
                    // current-group() also keeps it; otherwise the path is appended to groupCtx.
                    if (ctxSel == null || ctxSel.length() == 0)
                    {
                        ctxSel = groupCtx;
                    } else if ("current-group()".equals(groupCtx) &&
                               ctxSel.equals(this.mModelInstanceContextPath)) {
                        //No need to change since the current context is also the
                        //root context
                        ctxSel = groupCtx;
                    } else {
                        ctxSel = groupCtx + ctxSel;
                    }

                    // Null or "text" becomes "sum" for numeric crosstab measures, "string" for
                    // other numeric ones and "count" for non-numbers, and "average" is aggregated
                    // as "sum".
                    String func = fldInfo_i.getFuncName();
                    if (func == null || "text".equals(func)) {
                        String fieldType = fldInfo.getFieldType();
                        if ("number".equals(fieldType)) {
                            func =
                                    (this instanceof XslCrosstabModeler) ? "sum" : 
                                    "string";
                        } else
                            func = "count";
                    } else {
                        if ("average".equals(func)) {
                            func = "sum";
                        }
                    }

                    // Example: ctxSel current-group() and field AMT with sum give
                    // sum(current-group()/AMT[.!='']).
                    String arg = ctxSel + "/" + mfld;
                    if ("sum".equals(func))
                        arg += this.filterEmptyElement;

                    Element cs = this.createElement(TagDef.M[k]);
                    cs.appendChild(createXslElement("value-of", "select",
                                                    func + "(" + arg + ")"));
                    parent.appendChild(cs);
                }
            }


            if (functorMeasures != null) {
                for (Element elem : functorMeasures) {
                    parent.appendChild(elem);
                }
            }
        } else {
            for (int k = 0; k < this.m_mcnt; k++) {

                String mfld = this.mMeasureInfoMap.get(new Integer(k)).getFieldName();

                String mfldSel =
                    this.mMeasureInfoMap.get(new Integer(k)).getSelect();
                String[] offsets =
                    XDOUtil.pathDifferenceOffsets(repeatSelect, mfldSel); //'g//hi-1//h', 'g/h'

                // With no third offset the context stays groupCtx, or current-group() plus the
                // second offset when there is one; otherwise a crosstab adds propagated filters
                // for the measure's select.
                String ctxSel = offsets[2];
                if (ctxSel == null || ctxSel.length() == 0)
                {

                    ctxSel = groupCtx;
                    String offset2 = offsets[1];
                    if (offset2.length() > 0) {
                        ctxSel = "current-group()/" + offset2;
                    }

                } else if ("current-group()".equals(groupCtx) &&
                           ctxSel.equals(this.mModelInstanceContextPath)) {
                    //No need to change since the current context is also the
                    //root context
                    ctxSel = groupCtx;
                } else {
                    if (ctxSel.length() > 0 &&
                        this instanceof XslCrosstabModeler) {
                        String f =
                            getPropagatedFilter((XslCrosstabModeler)this,
                                                mfldSel);
                        ctxSel = ctxSel + f;
                    }
                    ctxSel = groupCtx + ctxSel;
                }
                XDOFieldInfo fldInfo =
                    (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(k));

                String func = fldInfo.getFuncName();
                XMLElement formulaNode = fldInfo.getFormulaNode();

                mfld = mfld.substring(mfld.lastIndexOf("/") + 1);

                Element cs = this.createElement(TagDef.M[k]);
                if (func == null || "text".equals(func)) {
                    String fieldType = fldInfo.getFieldType();
                    if ("number".equals(fieldType)) {
                        func =
                                (this instanceof XslCrosstabModeler) ? "sum" : "string";
                    } else
                        func = "count";

                } else {
                    if ("average".equals(func)) {
                        func = "sum";
                    }
                }
                // A trailing '/' is dropped so the argument does not contain "//".
                if (ctxSel != null && ctxSel.endsWith("/"))
                    ctxSel = ctxSel.substring(0, ctxSel.length() - 1);
                String arg = ctxSel + "/" + mfld;
                if (formulaNode != null) {

                    Element expr = null;
                    XDOFormulaHelper.OP operator =
                        XDOFormulaHelper.getFormulaOperatror(formulaNode);

                    if (operator != null) {
                        // The empty-value filter is added only when the formula's operator is sum.
                        if (operator.name().toLowerCase().equals("sum"))
                            arg += this.filterEmptyElement;

                        expr =
XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode, 
                                                                       mfldSel,
                                                                       ctxSel,
                                                                       this.functorIndexMap);
                    }
                    // For XML data the expression is stored in the variable exprVar and evaluated
                    // by calling the evalExpr template on $exprVar/expr; other outputs embed it
                    // directly.
                    if (expr != null &&
                        this.mDecor.getRenderType() == TagDef.XML_DATA) {
                        Element exprVar =
                            this.mXslTemplateFactory.createVariable("exprVar");
                        cs.appendChild(exprVar);
                        exprVar.appendChild(expr);

                        Element callTemp =
                            this.mXslTemplateFactory.createCallTemplate("evalExpr");
                        cs.appendChild(callTemp);

                        callTemp.appendChild(this.mXslTemplateFactory.createWithParam("exprNode",
                                                                                      "$exprVar/expr"));
                    } else if (expr != null) {
                        cs.appendChild(expr);
                    }

                } else {

                    if ("sum".equals(func))
                        arg += this.filterEmptyElement;

                    cs.appendChild(createXslElement("value-of", "select",
                                                    func + "(" + arg + ")"));

                }
                parent.appendChild(cs);
            }
        }
    }

    /**
     * Writes one cell per measure that applies its function to dir plus the field's last step.
     * Example: dir "$ctxSet/" and field AMT with sum give sum($ctxSet/AMT[.!='']). A crosstab
     * without row fields gets no string value, and in HTML with no row fields a formula measure is
     * evaluated over $ctxSet instead.
     */
    void makeMeasure(Element parent, String dir) {
        for (int k = 0; k < this.m_mcnt; k++) {

            String mfld = this.mMeasureInfoMap.get(new Integer(k)).getFieldName();

            String func = this.mMeasureInfoMap.get(new Integer(k)).getFuncName();
            mfld = mfld.substring(mfld.lastIndexOf("/") + 1);

            Element cs = this.createElement(TagDef.M[k]);
            if (func == null || "text".equals(func)) {
                    func = "string"; // use string function instead
            } else {
                if ("average".equals(func)) {
                    func = "sum";
                }
            }
            if ("sum".equals(func)) {
                mfld += this.filterEmptyElement;
            }

            if ((this instanceof XslCrosstabModeler) && (this.m_rcnt <= 0) &&
                "string".equals(func)) {

                if (this.m_rcnt == 0 && this instanceof XslCrosstabModeler &&
                    this.mDecor.getRenderType() == TagDef.HTML) {
                    XDOFieldInfo fldInfo =
                        (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(k));
                    XMLElement formulaNode = fldInfo.getFormulaNode();
                    if (formulaNode != null) {
                        Element expr =
                            XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode, 
                                                                       mCurrContextPath,
                                                                       "$ctxSet",
                                                                       null);
                        cs.appendChild(expr);
                    }
                }

            } else
                cs.appendChild(createXslElement("value-of", "select",
                                                func + "(" + dir + mfld +
                                                ")"));
            parent.appendChild(cs);
        }
    }

    /**
     * Replaces everything up to the first '/' of currField with one "../" for each non-empty step
     * of the longest context path minus the field's own context. Example: currPath G1/L3/AMT has
     * context G1/L3; if the difference has two steps, "./AMT" becomes "../../AMT".
     */
    private String transformPath(String currField, String currPath,
                                 String longestCtxPath) {
        String currCtx = currPath.substring(0, currPath.lastIndexOf("/"));

        String cdiff = XDOUtil.pathMinus(longestCtxPath, currCtx);

        String[] splits = cdiff.split("/");
        String parentPath = "";
        if (splits != null) {
            for (int j = 0; j < splits.length; j++) {
                if (splits[j].length() > 0)
                    parentPath += "../";
            }
            if (parentPath.length() > 0) {
                currField =
                        parentPath + currField.substring(currField.indexOf("/") +
                                                         1);
            }
        }
        return currField;
    }

    /**
     * Produces an xsl:variable named outPutVar whose content is one detail row per item of
     * contextSelection.
     */
    protected Element createWorkTableVariable(String contextSelection,
                                              String outPutVar, int level) {
        Element var = createXslElement("variable", "name", outPutVar);
        Element forEach = createXslElement("for-each", "select", contextSelection);
        var.appendChild(forEach);

        Element tRow = this.makeDetailRow(level);
        forEach.appendChild(tRow);

        return var;
    }

    /**
     * Builds the work-table row template: one cell per measure holding either a formula result, a
     * position or literal value, or the measure's leaf select with empty values filtered. The row
     * is kept in mModelLeafRow before it is filled, so conditional formatting can append extension
     * cells after the measure cells, and each leaf select is mapped to its m position for sorting.
     */
    protected Element makeDetailRow(int level) {
        int measureCnt = this.mMeasureInfoMap.size();
        Element tr = createElement("tr");
        
        this.mModelLeafRow = tr;

        for(int i = 0; i < measureCnt; i++) {
            Element m = createElement(M[i + 1]);
            tr.appendChild(m);
            XDOFieldInfo mf = (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(i));

            XMLElement formulaNode = mf.getFormulaNode();
            Element expr = null;
            XMLElement formulaLiteral = null;

            boolean bIsPositionalFunction =
                XDOFormulaHelper.isPositionalFunction(formulaNode);
            if(!bIsPositionalFunction) {
               formulaLiteral = XDOFormulaHelper.getFormulaLiteral(formulaNode);
            }

            // Only formulas that are neither positional nor literal are evaluated, with "." as the
            // context.
            if(formulaNode != null && !bIsPositionalFunction && formulaLiteral == null ) {
                try {
                    String contextPath = getModelInstanceContextPath();
                    if((this instanceof XslTableModeler) && contextPath.length() == 0) {
                       contextPath = getCurrentContextPath();
                    }
                    expr = XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode, 
                                                                       contextPath,
                                                                       ".",
                                                                       null);
                    if( expr != null) {
                        
                        // A table stores the expression in a variable, evaluates it through
                        // evalExpr into val, and outputs val, wrapped by xdoxslt:offset_variable
                        // over 'G_0' when the formula is a running total.
                        if((this instanceof XslTableModeler)) {
                           String formulaName = "formulaNode";
                           Element var0 = createXslElement("variable", "name", formulaName);
                           var0.appendChild(expr);       
                           m.appendChild(var0);
                               
                           String varValName = "val";
                           Element varVal = createXslElement("variable", "name", varValName);
                           
                           m.appendChild(varVal);
                           
                           {
                               Element callTemp = this.mXslTemplateFactory.createCallTemplate("evalExpr");
                               varVal.appendChild(callTemp);

                               callTemp.appendChild(this.mXslTemplateFactory.createWithParam("exprNode",
                                                                                               "$" + 
                                                                                               formulaName +
                                                                                               "/expr"));                                   
                           }

                           String hasRunningTotal =
                               formulaNode.getAttribute("runningTotal");
                           if (!"true".equals(hasRunningTotal)) {
                              m.appendChild(createXslElement("value-of", "select", 
                                                          "$" + varValName));
                           } else {
                              String sel0 = "xdoxslt:offset_variable($_XDOCTX,'G_0', ";

                              m.appendChild(createXslElement("value-of", "select", 
                                                          sel0 + "$" +varValName + ")"));
                           }
                          
                           
                        }else {
                           
                           // Other modelers keep the formula on the field info and embed the
                           // expression directly.
                           mf.setFormulaExpressionNode(formulaNode); 
                           m.appendChild(expr);
                        }
                           
                    }
                    
                } catch (Exception e) {
                    // Any failure is printed and swallowed; the cell keeps whatever was appended
                    // before it.
                    e.printStackTrace();
                }
            }

            String ff = mf.getFormula();
            String path = mf.getFieldPath();
            String lf = deriveLeafField(path);

            // A formula text other than "text" or "runningTotal" replaces the leaf path; a running
            // total uses the cumulative select of the field name, and every other case gets the
            // empty-value filter.
            if(!bIsPositionalFunction && formulaLiteral == null) {                   
               if (ff != null && ff.length() > 0 && 
                   !ff.equals("text") && !ff.equals("runningTotal"))
                  lf = ff;
                    
               if(ff != null && ff.equals("runningTotal")) {
                  String cumSelect = mf.getFieldName();                      
                  lf = mf.getDataUtility().getCumsumSelect(cumSelect);
               }else {
                  lf = lf + this.filterEmptyElement;
               }

               mf.setDerivedPath(lf);
                    
               mSortFieldMap.put(lf, "m[" + (i + 1) + "]");
                    
               // The plain select is written only when no expression was produced.
               if(expr == null || formulaNode == null) { // process m element
                  m.appendChild(createXslElement("value-of", "select", lf));                        
               }
            }else {
               // Positional formulas output position(); literals are wrapped by type. Example: a
               // number literal 5 gives number(5), and text N/A gives 'N/A'.
               String sel = null;
               if(bIsPositionalFunction) {
                  sel = "position()";
                  m.appendChild(createXslElement("value-of", "select", "position()"));
               }else {
                  String type = formulaLiteral.getAttribute("type");
                  sel = formulaLiteral.getText();

                  if("number".equals(type)){
                     sel = "number(" + sel + ")";
                  }else{
                     sel = "'" + sel + "'";
                  }
                  if("true".equals(formulaNode.getAttribute("runningTotal"))) {
                    sel = mf.getDataUtility().getCumsumSelect(sel);                    
                  }
                  m.appendChild(createXslElement("value-of", "select", sel));
               }
            }                                             
        }

        return tr;
    }

    /**
     * Joins, with " and ", the propagated filters whose key's parent path equals cxtPath, and
     * wraps them in brackets. Example: keys G1/L3/A with A>1 and G1/L3/B with B='x' for G1/L3 give
     * "[A>1 and B='x']". The result is empty when nothing matches or no filters exist.
     */
    String getPropagatedFilter(XslCrosstabModeler mdl, String cxtPath) {
        String f = "";
        if (mdl.mPropagatedFilters != null &&
            mdl.mPropagatedFilters.size() > 0) {
            f = "[";
            for (Map.Entry<String, String> ent :
                 mdl.mPropagatedFilters.entrySet()) {
                String k = ent.getKey();
                String k0 = k.substring(0, k.lastIndexOf("/"));
                String v = ent.getValue();
                if (k0.equals(cxtPath)) {
                    if (f.length() > 1)
                        f += " and " + v;
                    else
                        f += v;
                }
            }
            f = f.length() > 1 ? f + "]" : "";
        }
        return f;
    }

    /**
     * Fills the leaf dimension element dd: it finds the deepest context path over the column and
     * measure fields, sets the group context from it, then for rows writes a tr of column values
     * and measure cells inside a for-each with any sorts, and for columns only the summed measure
     * width. A table first builds the DERIVED_CTXSET work table inside dd and reads its rows
     * instead of the source data.
     */
    private void processLastLevel(boolean isRow, Element currLoop,
                                  Element dd, int level, String repeatSelect) {
        //repeatSelect - e.g. G1/L3
        //this.mCurrContextPath e.g. G1//L3
        //longestCtxPath e.g. G1//L5/L3

        int numMeasure = this.getNumberOfMeasures();
        List<String> fldPaths = new ArrayList();

        // Column field paths count only for non-table models; measure paths always count.
        if (!(this instanceof XslTableModeler)) {
            //first, calculate the longest relative path
            for (Map.Entry<Integer, XDOFieldInfo> ent :
                 this.mColFieldInfoMap.entrySet()) {

                String colPath = ent.getValue().getFieldPath();
                fldPaths.add(colPath);
            }
        }

        for (int i = 0; i < numMeasure; i++) {
            String mPath = this.mMeasureInfoMap.get(i).getFieldPath();
            fldPaths.add(mPath);
        }


        String ctxGroup = "current-group()";
        String longestCtxPath = XDOUtil.deriveLongestContextPath(fldPaths);

        // When the fields give no longest context path, the repeat select is used.
        if ((longestCtxPath == null || longestCtxPath.length() == 0) &&
            (repeatSelect != null && repeatSelect.length() > 0)) {
            longestCtxPath = repeatSelect;
        }

        String[] offsets =
            XDOUtil.pathDifferenceOffsets(this.mModelInstanceContextPath,
                                          longestCtxPath);
        // Only when offsets[1] is empty and offsets[2] is not does the longest path become the
        // current context, with its difference from the repeat select and any crosstab filters
        // added to current-group().
        if (offsets[2].length() > 0 && offsets[1].length() == 0) {
            this.mCurrContextPath = longestCtxPath;
            String diffPath = XDOUtil.pathMinus(longestCtxPath, repeatSelect);
            ctxGroup += diffPath;

            if (this instanceof XslCrosstabModeler) {
                String f =
                    getPropagatedFilter((XslCrosstabModeler)this,
                                        longestCtxPath);
                ctxGroup += f;
            }
        }


        //Add dimension label node
        currLoop.appendChild(dd);

        //xsl:variable for analytical functions
        Element ctxVar0 = null;

        if (this instanceof XslCrosstabModeler) {
        
            // A context path carrying a predicate falls back to the model instance context path
            int predictIndex = mCurrContextPath.lastIndexOf("[");
            if (predictIndex > 0) {
                mCurrContextPath = mModelInstanceContextPath;
            } else if (!"current-group()".equals(this.mCurrContextPath)) {
                // Without a predicate, a crosstab context path that differs from the instance path
                // only by extra trailing steps falls back to the instance path, and the longest
                // path follows the current one when no trailing steps remain.
                String[] results =
                    XDOUtil.pathDifferenceOffsets(this.mCurrContextPath,
                                                  this.mModelInstanceContextPath);
                if (results[1].length() == 0 && results[2].length() > 0)
                    this.mCurrContextPath = this.mModelInstanceContextPath;
                if(results[2] == null || results[2].length() == 0) {
                   longestCtxPath = this.mCurrContextPath; 
                }
            }
        }
        

        if(this instanceof XslTableModeler) {
            // The table groups over current-group() extended by the offset to the longest path.
            // Example: offsets "" and "/L5" give current-group()/L5.
            String[] result = XDOUtil.pathDifferenceOffsets(mCurrContextPath, longestCtxPath);
            String offset = result[1] + (result[2].length() > 0? result[2].substring(1) : "");
            if(offset.length() > 0) {
               ctxGroup = "current-group()/" + offset; 
            }else {
               ctxGroup = "current-group()";
            }
            
            ctxVar0 = createWorkTableVariable(ctxGroup, XslHypercubeModeler.mDerivedCtxSetName, level); //temp table            
            dd.appendChild(ctxVar0);
            // Once the work table exists, later cells read from its rows rather than the source.
            if(ctxVar0 != null) {
               ctxGroup = "$" + XslHypercubeModeler.mDerivedCtxSetName + "/tr";
            }

            attachAnalyticRow(level + 1,(XMLElement)dd, ctxGroup); 
        }



        if (isRow) {

            Element tr = createElement("tr");


            if (numMeasure > 0) {
                String ctxGroupSel = null;
                Element f = null;

                // Rows are iterated from the work table when it exists, otherwise from
                // current-group(); a crosstab replaces this with its own group context unless that
                // ends with '/'.
                ctxGroupSel = ctxVar0 == null? "current-group()" : "$" + XslHypercubeModeler.
                              mDerivedCtxSetName + "/tr";
                if ((this instanceof XslTableModeler) && ctxVar0 != null)
                    this.mModelLeafExtensionRow = tr;
                if ((this instanceof XslCrosstabModeler) && ctxGroup != null &&
                    !ctxGroup.endsWith("/"))
                    ctxGroupSel = ctxGroup;

                f = createXslElement("for-each", "select", ctxGroupSel);
                dd.appendChild(f);

                //Column headers, row headers for non-table..
                if (!(this instanceof XslTableModeler) &&
                    mColFieldInfoMap != null &&
                    mColFieldInfoMap.size() > 0)
                {
                    for (Map.Entry<Integer, XDOFieldInfo> ent :
                         mColFieldInfoMap.entrySet()) {
                        Element c = createElement("c");
                        tr.appendChild(c);
                        String field0 = ent.getValue().getFieldName();
                        String cpath = ent.getValue().getFieldPath();
                        field0 = transformPath(field0, cpath, longestCtxPath);
                        c.appendChild(createXslElement("value-of", "select",
                                                       field0));
                    }
                }

                // Without a work table each measure cell selects its field relative to the longest
                // context, or a formula expression; with one, cell i copies m[i] of the work-table
                // row.
                if (ctxVar0 == null)
                {

                    for (int i = 0; i < numMeasure; i++) {
                        Element m = createElement(M[i + 1]);
                        tr.appendChild(m);
                        XDOFieldInfo mf =
                            (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(i));

                        XMLElement formulaNode =
                            mf.getFormulaNode(); //formula Node is under FieldInfo
                        String fldName = mf.getBindField();
                        String cpath = mf.getFieldPath();
                        if (this instanceof XslTableModeler) {
                            String[] result =
                                XDOUtil.pathDifferenceOffsets(this.mCurrContextPath,
                                                              cpath);

                            if (result[1].length() + result[1].length() > 0) {
                                fldName =
                                        result[1] + (result[2].length() > 0? result[2].substring(1) : "");
                            }

                        } else //Crosstab
                        {
                            fldName = transformPath(fldName, cpath, longestCtxPath);
                        }
                        fldName += this.filterEmptyElement;
                        if (formulaNode == null) {
                            XDODataUtility du = mf.getDataUtility();                  
                            // A field with a running total uses its cumulative select instead of
                            // the plain field.
                            if (du != null && du.isCumSum()) {
                                fldName = du.getCumsumSelect(fldName);
                            }
                            m.appendChild(createXslElement("value-of",
                                                           "select", fldName));  

                        } else { // process formula in m tag
                            XDOFormulaHelper.OP operator =
                                XDOFormulaHelper.getFormulaOperatror(formulaNode);
                            if(operator != null) {
                               Element expr =
                                   XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode, 
                                                                           longestCtxPath,
                                                                           ".",
                                                                           null);
                               m.appendChild(expr);
                            }else {
                               m.appendChild(createXslElement("value-of",
                                                           "select", fldName));  
                            }
                                               
                        }
                    }
                } else //for Table analytic, move to application side
                {
                    for (int i = 0; i < numMeasure; i++) {
                        Element m = createElement(M[i + 1]);
                        tr.appendChild(m);
                        m.appendChild(createXslElement("value-of", "select",
                                                       "m[" + (i + 1) + "]"));
                    }
                }
                applySortIfAny(f, tr, ctxVar0 != null);
            } else {
                dd.appendChild(tr);
            }
        } else // column
        {
            // Column leaves carry only a width, the sum of all measure widths. Example: widths 50
            // and 70 give 120.
            int cumWidth = 0;
            for (int i = 0; i < numMeasure; i++) {
                XDOFieldInfo mf =
                    (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(i));

                cumWidth += mf.getFieldWidth();
            }
            addWidthChild(dd, cumWidth);


        }
    }

    //hasContextVar: analytic function table or pivot table
    protected void applySortIfAny(Element forEach, Element tr,
                                      boolean hasContextVar) {
        TreeMap<Integer, XDOFieldInfo> sorts = new TreeMap();

        //Table sorting
        int numMeasure =
            this.mMeasureInfoMap.size(); //actual field

        for (int i = 0; i < numMeasure; i++) {
            XDOFieldInfo mf =
                (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(i));
            String sortOrder = mf.getSortOrder();
            if (sortOrder != null && sortOrder.length() > 0) {
                Integer pri = Integer.valueOf("0");
                String sortPriority = mf.getSortPriority();
                int intPri = 0;
                // A missing priority becomes -1, and every negative priority is shifted by 1000 +
                // i. Example: measure 2 without priority gets 1001, behind any explicit priority
                // below that. Two measures with the same key keep only the later one.
                if (sortPriority == null || sortPriority.length() == 0) {
                    intPri = -1;
                } else {
                    intPri = Integer.parseInt(sortPriority);
                    pri = intPri;
                }
                if (intPri < 0) {
                    intPri += (1000 + i);
                    pri = intPri;
                }

                sorts.put(pri, mf);
            }
        }

        for (Map.Entry<Integer, XDOFieldInfo> ent : sorts.entrySet()) {
            String order = ent.getValue().getSortOrder();

            String sel0 = ent.getValue().getDerivedPath();
            if (sel0 == null || sel0.length() == 0)
                sel0 = ent.getValue().getFieldName();

            String fType = ent.getValue().getFieldType();

            // Over the work table the sort key is looked up in mSortFieldMap to become an m[i]
            // select; a key with no entry becomes null.
            if (hasContextVar) {
                sel0 =
(String)this.mSortFieldMap.get(sel0);
            }

            Element sortElem = createXslElement("sort", "select", sel0);
            if (order != null) {
                sortElem.setAttribute("order", order);
            }

            // data-type is set for every type except "text".
            if (fType != null && !"text".equals(fType))
                sortElem.setAttribute("data-type", fType);

            forEach.appendChild(sortElem);
        }

        forEach.appendChild(tr);
    }


    /**
     * Places a subtotal element D[level + 1] before or after the group's element dd according to
     * the level's "subtotal" style, and returns it; with no placement, or "none", only dd is
     * appended and null is returned. The label shows the group value for an outline crosstab above
     * the leaf, otherwise the text style or "Subtotal".
     */
    private Element processSubtotal(boolean isRow, Element currLoop,
                                    Element dd, int level) {
        Element d = null;

        int lvlCnt = isRow ? this.m_rcnt : this.m_ccnt;

        Integer key = new Integer(level);
        Map<String, String> prpMap =
            isRow ? this.mRowHeaderSubtotalStyle.get(key) : this.mColHeaderSubtotalStyle.get(key);
        String total_placement =
            prpMap == null? null : prpMap.get("subtotal");
        if (total_placement == null || total_placement.length() == 0 ||
            "none".equals(total_placement)) {

            currLoop.appendChild(dd);
        } else {
            d = createElement(D[level + 1]);
            XMLElement label =
                (XMLElement)this.createElement("label");

            boolean bDispInline =
                (isRow && this.isSubtotalRowOutline()) ||
                (!isRow && this.isSubtotalColumnOutline());
            if ((this instanceof XslCrosstabModeler) && level < lvlCnt - 1 &&
                bDispInline) {

                String fld = currLoop.getAttribute("group-by");
                label.appendChild(createXslElement("value-of", "select", fld));
            } else {

                String totalText = prpMap.get("text");

                if (prpMap != null && totalText == null)
                    totalText = "Subtotal";
                label.addText(totalText);
                if (this.mModelContext.getRenderType() == TagDef.XML_DATA) {
                    d.setAttribute("subtotalText", totalText);
                }
            }

            // For XML data with row subtotals indented before, the label goes into dd instead of
            // the subtotal element.
            if (isRow && this.isSubtotalRowBeforeIndent() &&
                this.mModelContext.getRenderType() == TagDef.XML_DATA) {
                dd.appendChild(label);
            } else {
                d.appendChild(label);
            }

            //We need to take care of indent case
            if (this.mModelContext.getRenderType() == TagDef.XML_DATA &&
                ((isRow && this.isSubtotalRowIndent()) ||
                 (!isRow && isSubtotalColumnIndent()))) {
                d.appendChild(this.createElement("indent"));
            }

            // Non-leaf subtotals nest one empty element per deeper level. Example: level 0 of 3
            // levels gives d1 containing d2 containing d3, and a column subtotal puts the summed
            // subtotal width on the innermost one.
            if (level < lvlCnt - 1) {
                Element tmp;
                Element dTmp = d;
                for (int k = level + 1; k < lvlCnt; k++) {
                    tmp = createElement(D[k + 1]);
                    dTmp.appendChild(tmp);
                    dTmp = tmp;
                }
                if (!isRow) {
                    int nm = getNumberOfMeasures();
                    int cumSubWidth = 0;
                    for (int k = 0; k < nm; k++) {
                        XDOFieldInfo mf =
                            (XDOFieldInfo)this.mMeasureInfoMap.get(new Integer(k));
                        cumSubWidth += mf.getSubtotalWidth();
                    }
                    addWidthChild(dTmp, cumSubWidth);
                }
            }

            if (this.mModelContext.getRenderType() == TagDef.XML_DATA &&
                this.isSubtotalRowIndent() && (isRow)) {
                XMLElement vElem =
                    (XMLElement)this.createElement("v");
                String sel =
                    currLoop.getAttribute("group-by");
                vElem.appendChild(createXslElement("value-of", "select", sel));
                dd.appendChild(vElem);
            }

            // Any placement not starting with "after" puts the subtotal before the group.
            if (total_placement != null &&
                !total_placement.startsWith("after")) {
                currLoop.appendChild(d);
                currLoop.appendChild(dd);
            } else {
                currLoop.appendChild(dd);
                currLoop.appendChild(d);
            }


            // Indented column subtotals also label the group element; XML data uses the
            // subtotalLabel tag for it.
            if (!isRow && total_placement != null &&
                total_placement.endsWith("indent")) {
                String labelTag = "label";
                String totalText = prpMap.get("text");
                if (prpMap != null && totalText == null)
                    totalText = "Subtotal";

                if (this.isSubtotalColumnIndent() &&
                    this.mModelContext.getRenderType() == TagDef.XML_DATA) {
                    labelTag = "subtotalLabel";
                }

                XMLElement colLabel =
                    (XMLElement)this.createElement(labelTag);
                colLabel.addText(totalText);
                dd.appendChild(colLabel);
            }

            if (total_placement != null && total_placement.startsWith("after"))
                bIsSubtotalRowAfter = true;
            // Removes the subtotal keys from the shared level map, so a second call for the same
            // level finds no placement and appends dd alone.
            if (prpMap != null) {
                prpMap.remove("subtotal");
                prpMap.remove("preview-row");
                prpMap.remove("display-inline");
            }
        }
        return d;
    }

    /**
     * Builds the for-each-group for one grouping level and recurses into the next, returning the
     * loop element; a level with no field info writes a v cell, plus measure cells for columns,
     * into currDim and returns null. Each level groups $ctxSet at level 0 or current-group()
     * deeper, adds sorts, measures and totals, then fills its dimension element through
     * processSubtotal or processLastLevel.
     */
    protected Element makeForEach(int level, Element currDim,
                                  Map<Integer, XDOFieldInfo> infoMap,
                                  boolean isRow) {

        Map<Integer, String> currContextPathMap =
            isRow ? this.mRowContextPathMap : this.mColContextPathMap;

        XDOFieldInfo fldInfo =
            (infoMap != null) ? (XDOFieldInfo)infoMap.get(new Integer(level)) : 
            null;
        if ((infoMap == null) || (fldInfo == null)) //lvlCnt = 0 || no grouping
        {
            currDim.appendChild(createElement("v"));

            // A column dimension without grouping still gets one m cell per measure.
            if (!isRow && this.m_mcnt > 0) //Put measures in m section
            {
                for (int i = 0; i < this.m_mcnt; i++) {
                    Element m = createElement("m");
                    currDim.appendChild(m);
                    Map<Integer, XDOFieldInfo> fldInfoMap =
                        this.getMeasureFieldInfoMap();

                    XDOFieldInfo fldInfo_i =
                        fldInfoMap.get(new Integer(i));
                    String bindName = fldInfo_i.getBindField();
                    String sel = fldInfo_i.getFieldPath();
                    if (this.mModelContext.getRenderType() ==
                        TagDef.XML_DATA) {
                        // For XML data the select is re-rooted on $ctxSet. Example: bind field AMT
                        // gives $ctxSet/AMT, and ./AMT gives the same by dropping the leading dot.
                        int ind0 = bindName.indexOf(".");
                        sel =
                                "$ctxSet" + (ind0 < 0 ? "/" + bindName : 
                                                  bindName.substring(1));
                    }

                    String func = fldInfo_i.getFormula();

                    // Without formula text, a formula node is evaluated only when there are no row
                    // or column fields; any other case falls back to "string".
                    if (func == null) {
                        XMLElement formulaNode =
                            fldInfo_i.getFormulaNode();
                        if (formulaNode != null &&
                            this.m_ccnt + this.m_rcnt == 0) {
                            Element expr = null;

                            String ctxSel =
                                sel.substring(0, sel.lastIndexOf("/"));
                            String currCtxPath =
                                this.getCurrentContextPath();
                            if (currCtxPath != null &&
                                currCtxPath.length() > 0 &&
                                this instanceof XslCrosstabModeler)
                                ctxSel = currCtxPath;

                            XDOFormulaHelper.OP operator =
                                XDOFormulaHelper.getFormulaOperatror(formulaNode);

                            if (operator != null) {
                                expr =
                                        XDOFormulaHelper.evaluateFormulaExpression(this.mXslDoc, formulaNode, 
                                                                                   this.mModelInstanceContextPath,
                                                                                   ctxSel,
                                                                                   this.functorIndexMap);
                            }
                            if (expr != null) {
                                m.appendChild(expr);
                                continue;
                            }
                        } else
                            func = "string";
                    } else {
                        if (func.equals("average")) {
                            func = "sum";
                        }
                    }

                    // func is still null only for a formula whose evaluation gave nothing; it then
                    // takes the field from the first context item. Example: G1/L3/AMT gives
                    // G1/L3[1]/AMT.
                    if (func == null) // xpath
                    {
                        int index = sel.lastIndexOf("/");
                        String ctxSel = sel.substring(0, index);

                        Element expr = createElement("expr");
                        expr.appendChild(createXslElement("value-of",
                                                          "select",
                                                          ctxSel + "[1]/" +
                                                          sel.substring(index +
                                                                        1)));
                        m.appendChild(expr);
                    } else {
                        // A crosstab without column fields writes no string value.
                        if (!(this instanceof XslCrosstabModeler) ||
                            this.m_ccnt > 0 || !"string".equals(func))
                            m.appendChild(createXslElement("value-of",
                                                           "select",
                                                           func + "(" + sel +
                                                           ")"));
                    }
                }
            }
            return null;
        } else {
            int lvlCnt = infoMap.size();
            String sel = level == 0? "$ctxSet" : "current-group()";

            String fld = fldInfo.getBindField();
            String rSelect = fldInfo.getSelect();

            String currCtxPath =
                level == 0? this.mModelInstanceContextPath : 
                currContextPathMap.
                get(Integer.valueOf(level));
            Element currLoop = null;
            String diff1 = "";
            String diff2 = "";
            String offset = "";

            // A table extends the select and the current context by the offset to the group's
            // select; without a third offset the second offset prefixes the group-by field.
            if (this instanceof XslTableModeler) {
                String[] result =
                    XDOUtil.pathDifferenceOffsets(this.mCurrContextPath,
                                                  rSelect);
                fld = fldInfo.getFieldName();
                String groupBy = fld;
                if (result[2].length() > 0) {
                    offset =
                            result[1] + result[2].substring(1);
                    mCurrContextPath += "/" + offset;
                    sel += "/" + offset;
                } else {
                    offset =
                            result[1];
                    groupBy = offset + groupBy;
                }

                currLoop =
                        createXslElement("for-each-group", "select", sel);
                currLoop.setAttribute("group-by",
                                      groupBy);
            } else {
                // Strip a predicate from the context path
                if (this.mModelContext.getRenderType() ==
                    TagDef.XML_DATA &&
                    this instanceof XslCrosstabModeler) {
                    int predictIndex = currCtxPath.indexOf("[");
                    if (predictIndex > 0) {
                        currCtxPath =
                                currCtxPath.substring(0, predictIndex);
                    }
                }

                // A crosstab converts the group-by field by the second offset and advances the
                // current context to the group's select when the remaining path has more than one
                // character.
                String[] result =
                    XDOUtil.pathDifferenceOffsets(currCtxPath,
                                                  rSelect); 
                diff1 = result == null? "" : result[2];
                diff2 = result == null? "" : result[1];

                fld = XDOUtil.convertPath(fld, diff2);
                if (diff1 != null && diff1.length() > 1) {
                    this.mCurrContextPath = rSelect;
                    currContextPathMap.put(Integer.valueOf(level +
                                                           1),
                                           rSelect); 
                }
                
                String offsetPath = diff1;
                // Propagated filters are added only when the group's select lies below the current
                // context with no second offset.
                if ((result[1].length() == 0) && (result[2].length() > 0)) {
                    String f =
                        getPropagatedFilter((XslCrosstabModeler)this,
                                            rSelect);
                    offsetPath += f;
                }
                currLoop =
                        createXslElement("for-each-group", "select", sel + offsetPath);
                currLoop.setAttribute("group-by",
                                      fld); 


                // A group reached through "../" keeps the current context for the next level;
                // otherwise the next level starts from the group's select.
                if (diff2.startsWith("../")) {
                    currContextPathMap.put(Integer.valueOf(level +
                                                           1),
                                           currCtxPath);
                } else {
                    currContextPathMap.put(Integer.valueOf(level +
                                                           1),
                                           rSelect);
                }
            }

            // Level 0 also writes XML data column measures, measures over $ctxSet when there are
            // no row fields, the grand-total header and its sort.
            if (level == 0) {
                if (!isRow &&
                    this.mModelContext.getRenderType() == TagDef.XML_DATA) {
                    makeMeasure(currDim, sel, currCtxPath);
                }
                if (this.m_rcnt == 0)
                    this.makeMeasure(currDim, sel + "/");

                this.applyGlobalTotalProperty(currDim,
                                              isRow);

                String order = fldInfo.getSortOrder();
                String fType = fldInfo.getFieldType();
                if (order != null && order.length() > 0) {
                    Element sort =
                        createXslElement("sort", "select", "current-group()/" + 
                                         fld);

                    sort.setAttribute("order", order);
                    if (fType != null && fType.length() > 0 &&
                        !"text".equals(fType))
                        sort.setAttribute("data-type", fType);

                    currLoop.appendChild(sort);
                }


            } else {
                if (level < lvlCnt) //no grand total at bottom level, no measures
                {
                    String order = fldInfo.getSortOrder();
                    String fType = fldInfo.getFieldType();
                    if (order != null && order.length() > 0) {
                        Element sort =
                            createXslElement("sort", "select", "current-group()/" +
                                             fld);

                        sort.setAttribute("order", order);
                        if (fType != null && fType.length() > 0 &&
                            !"text".equals(fType))
                            sort.setAttribute("data-type", fType);

                        currLoop.appendChild(sort);
                    }
                }
            }

            if (level <= lvlCnt - 1) { //Current last col/row level for crosstab
                Element v;
                Element dd = createElement(D[level + 1]);

                // Running-total variables are reset at the start of each group at this level.
                if (XDODataUtility.hasCumsum()) {
                    resetCumVarsAt(level + 1, dd);
                }

                if (!isRow) {
                    String currSel = rSelect;
                    // When the group was reached by a second offset, column measures use the
                    // current context path instead of the group select.
                    if (diff2.length() > 0)
                        currSel =
                                currCtxPath; //group-key of row need to use the longest current context path
                    makeMeasure(dd, "current-group()", currSel);
                }

                v = (XMLElement)this.createElement("v");
                // The group value goes into v except for non-leaf rows of a non-XML crosstab with
                // outline subtotals, where processSubtotal's label already shows it.
                if (this.mModelContext.getRenderType() ==
                    TagDef.XML_DATA ||
                    !(this instanceof XslCrosstabModeler) ||
                    level == lvlCnt - 1 || !this.isSubtotalRowOutline() ||
                    !isRow) {
                    String fld0 = currLoop.getAttribute("group-by");
                    v.appendChild(createXslElement("value-of", "select", 
                                                   fld0));
                }

                XMLElement v0 = null;
                XMLElement subtotalLabel = null;
                if (this.mModelContext.getRenderType() ==
                    TagDef.XML_DATA &&
                    (this instanceof XslCrosstabModeler) && level < lvlCnt) {
                    v0 = (XMLElement)this.createElement("v");
                    v0.appendChild(createXslElement("value-of", "select",
                                                    fld));
                }

                getSubtotalRowBehavior();


                if (isRow && (this instanceof XslCrosstabModeler)) {
                    // Row measures of a crosstab are computed per group; the context is the
                    // group's select when it lies deeper, and for XML data any predicate is
                    // removed.
                    String currSel = level == 0? this.mModelInstanceContextPath :
                        currContextPathMap.get(level);
                    if (diff1.length() > 0)
                        currSel =
                                rSelect; //context current-group()/group-key()
                    
                    
                    // Strip a predicate from the context path
                    if (this.mModelContext.getRenderType() ==
                        TagDef.XML_DATA &&
                        this instanceof XslCrosstabModeler) {
                        int predictIndex = currSel.indexOf("[");
                        if (predictIndex > 0) {
                            currSel =
                                    currSel.substring(0, predictIndex);
                        }
                    }
                    makeMeasure(dd, "current-group()", currSel);

                }

                Element d = null;
                if (level == lvlCnt - 1) //for leaf level
                {
                    if ((this instanceof XslCrosstabModeler) &&
                        this.mModelContext.getRenderType() ==
                        TagDef.XML_DATA) {

                        // At the last row level of an XML data crosstab the column fields are
                        // appended to infoMap with keys shifted by the row count, so the recursion
                        // continues into columns. Example: 2 row and 3 column fields give keys 2,
                        // 3 and 4, and the larger map raises lvlCnt in the next call.
                        if (this.mColFieldInfoMap != null && isRow &&
                            level == this.m_rcnt - 1) {

                            for (Map.Entry<Integer, XDOFieldInfo> ent :
                                 this.mColFieldInfoMap.entrySet()) {
                                Integer cumLevel =
                                    new Integer(ent.getKey().intValue() +
                                                lvlCnt);
                                infoMap.put(cumLevel, ent.getValue());
                            }

                            currLoop.appendChild(dd);

                            Element forEachNode =
                                this.makeForEach(level + 1, dd, infoMap,
                                                 isRow);
                            if (forEachNode != null) {
                                dd.appendChild(forEachNode);
                            }

                        } else
                            currLoop.appendChild(dd);
                        //truncate current repeating section for cross-tab 
                    } else
                        processLastLevel(isRow, currLoop, dd, level,
                                         rSelect);
                } else {

                    // Non-leaf levels get their subtotal first; tables also add an analytic row
                    // before recursing.
                    if (level < lvlCnt) {
                        d = processSubtotal(isRow,
                                                currLoop, dd,
                                                level);
                    }

                    if (this instanceof XslTableModeler) {
                       attachAnalyticRow(level + 1, (XMLElement)dd, "current-group()");
                    }
                    Element currForEach =
                        makeForEach(level + 1, dd, infoMap, isRow);

                    dd.appendChild(currForEach);
                }
                // For XML data crosstab rows the subtotal text becomes a subtotalLabel element.
                if(d != null && this.mModelContext.getRenderType() ==
                    TagDef.XML_DATA && isRow && (this instanceof XslCrosstabModeler)) {  
                    String dstr = d.getAttribute("subtotalText"); 
                    if(dstr != null && dstr.length() > 0) {                                
                        subtotalLabel =
                            (XMLElement)this.createElement("subtotalLabel");
                        subtotalLabel.addText(dstr);     
                    } 
                }

                if (d != null && v0 != null && subtotalLabel != null && isRow && !this.isSubtotalRowIndent()) {

                    d.appendChild(v0);
                    d.appendChild(subtotalLabel); 
                }

                // Indented row subtotals in a crosstab move v into the subtotal element, or into
                // dd when indented after in non-XML output.
                if(d != null && this.isSubtotalRowIndent() && (isRow) && (this instanceof XslCrosstabModeler)) {
                  if(this.mModelContext.getRenderType() == TagDef.XML_DATA) {
                     dd.appendChild(subtotalLabel); 
                     d.appendChild(v);       
                  } else {


                    if (this.isSubtotalRowBeforeIndent()) {        
                     d.appendChild(v);
                    }else { 
                      dd.appendChild(v);
                    }
                  }

                }else {

                   // Otherwise v stays in dd and the subtotal element repeats the group value from
                   // v0.
                   dd.appendChild(v);
                   if( d != null && v0 != null)
                       d.appendChild(v0);

                }
            }
            return currLoop;
        }
    }

    /**
     * Adds one measure label tile to labelDecor with class prefix plus index and the label text,
     * falling back to the data field name, then applies the label's style through the decorator.
     */
    private void applyMeasureLabelProperties(Map<String, String> prpMap,
                                             Element labelDecor,
                                             String labelType, int index,
                                             String dataField) {

        Element tile = createElement(labelType);
        Element label = createElement("label");

        String tname = mTileTypeMap.get(labelType);

        tile.setAttribute("cls", tname + index);
        labelDecor.appendChild(tile);
        tile.appendChild(label);

        String labelText = prpMap.get("text");

        if (labelText == null)
            labelText = dataField;

        ((XMLElement)label).addText(labelText);
        mDecor.applyMeasureLabelProperties(prpMap, tile, index);
    }

    /**
     * Table and crosstab modelers skip this. Others get a for-each over the level's reset list
     * that sets each matching global variable to '0'. Example: lvl 2 selects
     * $model-vars-init/reset-zero/d2/var.
     */
    protected void resetCumVarsAt(int lvl, Element parent) {
        if (this instanceof XslTableModeler ||
            this instanceof XslCrosstabModeler)
            return;

        String sel =
            "$model-vars-init/" + "reset-zero/d" + lvl +
            "/var";
        Element forEach = createXslElement("for-each", "select", sel);
        parent.appendChild(forEach);

        Map<String, String> cumMap = XDODataUtility.getGlobalVarMap();

        for (Map.Entry<String, String> ent : cumMap.entrySet()) {
            String k = ent.getKey();
            String testStr = ". = '" + k + "'";
            Element ifTest = createXslElement("if", "test", testStr);
            forEach.appendChild(ifTest);

            String valSel =
                "xdoxslt:set_variable($_XDOCTX,'" + k + "','0')";
            ifTest.appendChild(createXslElement("value-of", "select", valSel));
        }
    }


    /**
     * Creates an XSL 2.0 stylesheet with a "/" template holding html, head and body, appends it to
     * mXslDoc and returns body for the caller to fill; global parameters are added only for HTML
     * output.
     */
    public XMLElement createHtmlBodyForImageData() {
        Element xslTop = createXslElement("stylesheet", "version", "2.0"); 
        xslTop.setAttribute("xmlns:xdoxslt", "http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions");

        XMLDocument xslDoc =
             (XMLDocument)xslTop.getOwnerDocument();
        if (this.mModelContext.getRenderType() == TagDef.HTML) {   
            XslTemplateFactory factory = new XslTemplateFactory(xslDoc);       
            factory.createGlobalParameters(xslTop);
        }
        
        Element template = createXslElement("template", "match", "/");
      
        this.mXslDoc.appendChild(xslTop);
        xslTop.appendChild(template);
        Element html =
            xslDoc.createElement("html");
        template.appendChild(html);
        Element head = xslDoc.createElement("head");
        XMLElement body =
            (XMLElement)xslDoc.createElement("body");
        html.appendChild(head);
        html.appendChild(body);
        return body;
    }

    /**
     * Returns the empty string here; callers use the result as a leaf select and append
     * filterEmptyElement to it.
     */
    protected String deriveLeafField(String path) {
        return "";
    }
    
    protected XMLDocumentFragment createHypercubeModel(XMLElement node,RepeaterHelper rh) throws XDOEngineException
    {
      return null;  
    }

}
