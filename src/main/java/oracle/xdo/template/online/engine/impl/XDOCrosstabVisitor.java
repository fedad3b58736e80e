/*
 * Turns a crosstab model node into an XSL-FO table driven by XSL loops. visit(XDOCrosstab) first
 * scans the crosstab's children into column, row and measure lists and fills a CrosstabHelper. It
 * then visits each column and row label, which adds a repeater to that helper. It then adds the
 * table columns and the header, and finally visits the data values to build the body and the
 * totals row. The child visits find the helper as the user object of the element on top of the
 * model manager, so they depend on the crosstab visit having set it up. The measure flag and
 * measure properties are instance state written during the scan and read while the body is built.
 */
package oracle.xdo.template.online.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.util.XDOAbstractNodeVisitor;
import oracle.xdo.template.online.engine.util.XDODecorator;
import oracle.xdo.template.online.model.api.XDOReportContext;
import oracle.xdo.template.online.model.dom.XDOCrosstab;
import oracle.xdo.template.online.model.dom.XDOField;
import oracle.xdo.template.online.model.dom.XDOProperty;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.fo.FoTableBody;
import oracle.xdo.template.online.model.fo.FoTableColumn;
import oracle.xdo.template.online.model.fo.FoTableHeader;
import oracle.xdo.template.online.model.fo.FoTableRow;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowData;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.util.BaseNodeHelper;
import oracle.xdo.template.online.model.util.CrosstabHelper;
import oracle.xdo.template.online.model.util.NodeHelper;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Decorator that adds crosstab handling to a wrapped visitor; the fields at the end carry state
 * between the crosstab visit and its child visits.
 */
public class XDOCrosstabVisitor extends XDODecorator
{

  /**
   * Seeds the fallback style used for corner, Totals and lead cells when no row or column
   * formatter is available.
   */
  public XDOCrosstabVisitor(XDOAbstractNodeVisitor visitor)
  {
    super(visitor);
    mDefaultProperties.put("background-color", "#E4EAF4");
    mDefaultProperties.put("font-size", "8pt");
    mDefaultProperties.put("color", "#000000");
  }


  /**
   * Walks the crosstab's direct children once, in document order, and fills the three caller-owned
   * lists with valid labels and the measure row. Returns the last DataValues child seen, or null
   * if there is none. Any exception is logged and swallowed, so the lists may come back partial
   * and the caller must cope with a null result.
   */
  private XDODataValues collectCrosstabData(XDOCrosstab node,
                                                 CrosstabHelper th,
                                                 List colList,
                                                 List rowList,
                                                 List measureList)
  {
    Node child = (Node)node.getFirstChild();
    XDODataValues dataVals = null;
    // Reset for every crosstab so a measure flag or properties from an earlier crosstab visited by
    // this instance cannot carry over.
    bValidMeasure = false;
    mMeasureProperties.clear();

    try {

      while (child != null)
      {
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          String nodeName = child.getNodeName();

          if (nodeName.equals("Column"))
          {
            Node n = null;

            try {

              // collect the input parameter
              th.populateDimensionInfo((XDOElement)child);
              // If populateDimensionInfo throws, n stays null and the loop below is skipped, so
              // that Column contributes no levels.
              n = (Node)getFirstChildByName(child, "ColLabels");
            }
            catch(XDOEngineException e)
            {
              sLog.warning("No valid column exists!");
            }
            // Walks the siblings from the first ColLabels onward; other node types are passed
            // over, and invalid items are dropped, so colList holds only usable levels in document
            // order.
            while (n != null)
            {
              if (n instanceof XDOColLabels)
              {
                XDOElement elem = (XDOElement)n;

                if (BaseNodeHelper.isValidMatrixItem(elem))
                {
                  th.initProperties(20, mPrpKeys, elem);
                  colList.add(n);
                }
              }
              n = (Node)n.getNextSibling();
            }
          }
          else if (nodeName.equals("Row") )
          {
            Node n = null;

            try {
              // collect the input parameter
              th.populateDimensionInfo((XDOElement)child);
              n = (Node)getFirstChildByName(child, "RowLabels");
            }
            catch(XDOEngineException e)
            {
              sLog.warning("No valid row exists!");
            }

            while (n != null)
            {
              if (n instanceof XDORowLabels)
              {
              XDOElement elem = (XDOElement)n;

                // Only valid row labels record a width, so the helper's widths stay in step with
                // rowList.
                if (BaseNodeHelper.isValidMatrixItem(elem))
                {
                  th.initProperties(10, mPrpKeys, elem);
                  // This is the actual width specified by the user.
                  String width = CrosstabHelper.getPropertyValue(elem, "width");

                  th.addRowLabelWidth(width);
                  rowList.add(n);
                  th.setHasValidRows(true);
                }
              }
              n  = (Node)n.getNextSibling();
            }
          }
          else if (nodeName.equals("DataValues"))
          {
            // If several DataValues children exist, the last one becomes the return value, while
            // each valid one may add its first RowData to measureList.
            dataVals = (XDODataValues)child;
            th.populateMeasureInfo(dataVals);
            boolean b = BaseNodeHelper.isValidMatrixItem(dataVals);

            if ( b )
            {
              th.initProperties(30, mPrpKeys, dataVals);
              NodeList nlist = dataVals.getChildrenByTagName("RowData");
              // Each crosstab has one measure only

              if(nlist != null && nlist.getLength() > 0)
              {
                measureList.add(nlist.item(0));
              }
            }

            // Measure properties are read from the first RowData even when the DataValues item
            // failed the validity check above.
            NodeList childRows = dataVals.getChildrenByTagName("RowData");
            // only use the first row data's properties for a measure
            if (childRows != null && childRows.item(0) instanceof XDORowData)
            {
              XMLElement elm = (XMLElement)childRows.item(0);
              NodeList prps = elm.getChildrenByTagName("Property");
              int len = prps.getLength();
              for (int j=0; j<len; j++)
              {
                XMLElement prp = (XMLElement)prps.item(j);
                String key = prp.getAttribute("key");
                String value = prp.getAttribute("value");
                // Properties share one map in document order, so a later key overwrites an earlier
                // one, whether it comes from RowData or from a crosstab-level Property.
                mMeasureProperties.put(key, value);
              }

              NodeList flds = elm.getChildrenByTagName("Field");
              if (flds != null && flds.item(0) instanceof XDOField)
              {
                String fld = ((XMLElement)flds.item(0)).getText();
                // bValidMeasure becomes true only when the first Field has non-empty text. It is
                // reset to false at the start of each crosstab.
                if (fld != null && fld.length() > 0)
                  bValidMeasure = true;
              }
            }
          }
          else
          {
            // Crosstab-level Property children are merged into the measure map; every unrecognised
            // element, Property included, is logged as a warning.
            if (child instanceof XDOProperty)
            {
              XDOProperty prp = (XDOProperty)child;
              String key = prp.getAttribute("key");
              String value = prp.getAttribute("value");
              mMeasureProperties.put(key, value);
            }

            sLog.warning("Crosstab has global child of " + nodeName);
          }
        }

        child = child.getNextSibling();
      }

      // Defaults the aggregate only for a valid measure: a missing or empty function becomes
      // "sum", while a given value such as "count" is kept.
      if (bValidMeasure)
      {
        String func = (String)mMeasureProperties.get("function");
        if (func == null || func.length() == 0)
          mMeasureProperties.put("function", "sum");
      }

      int ncol = colList.size();
      int nrow = rowList.size();
      int nmeasure = measureList.size();
      // The level counts are passed here so the helper can build its row, column and measure
      // formatters, which the caller reads right after this method returns.
      th.populateProperties(ncol, nrow, nmeasure);

      RepeaterHelper repeaterHelper = th.getRepeaterHelper();
      // The longest path shared by all repeaters becomes the context variable's select. This
      // assumes mCtxVar was set by the caller beforehand.
      String commonPath = th.getMaximalCommonPath(repeaterHelper);

      mCtxVar.setAttribute("select",
                           commonPath);

    }
    catch(Exception e)
    {
      sLog.severe("collectCrosstabData failed!");
    }

    return dataVals;
  }

  // make the cross-tab header based on the number of column properties, and rows properties.
  private void makeCrosstabHeader(XDOElement table,
                                 CrosstabHelper th)
  {

    FoTableHeader tHeader = (FoTableHeader)mFoNodeFactory.createElement("table-header");
    int colLevels = th.getNumOfColRepeaters();
    int rowLevels = th.getNumOfRowRepeaters();
    // Corner-cell spans use the level counts clamped to at least 1; for example, 2 row levels and
    // 3 column levels give a corner cell 2 columns wide and 3 rows tall.
    int sp = rowLevels;
    if (sp == 0)
      sp = 1;
    String strRow = Integer.toString(sp);
    sp = colLevels;
    if (sp == 0)
      sp = 1;
    String strCol = Integer.toString(sp);
    List repts = th.getColRepeaters();
    String[] colSpans = th.getColSpans();
    String[] colSums = th.getColSums();

    // Declares one zero-initialised number variable per column level, named from colSums, at the
    // start of the header before any row.
    for(int k=0; k<colLevels; k++)
    {
      // create the zero-initialized variables for totals
      XDOElement headerVar = mXslNodeFactory.createVariableWithNameAndSelect(colSums[k], "number(0)");
      tHeader.appendChild(headerVar);
    }

    // If there is no column properties, need to make the cell empty.
    if (colLevels == 0)
    {
      // With no column levels, a single header row carries just the empty corner cell and the
      // Totals cell.
      FoTableRow tRow1 = (FoTableRow)mFoNodeFactory.createElement("table-row");
      tHeader.appendChild(tRow1);

      XDOElement emptyCell = th.makeHeaderCell(mFoNodeFactory);
      emptyCell.setAttribute("number-columns-spanned",
                          strRow);
      emptyCell.setAttribute("number-rows-spanned",
                          strCol);

      XDOElement empBlk = mFoNodeFactory.createElement("block");
      emptyCell.appendChild(empBlk);

      tRow1.appendChild(emptyCell);

      XDOElement lastCell = th.makeSimpleCell(mFoNodeFactory, "Totals", null);
      lastCell.setAttribute("number-rows-spanned",
                          strCol);

      // Without a row formatter the default style is used for both cells.
      if (mRowDF == null)
      {
        th.applyProperties(mDefaultProperties, emptyCell);
        th.applyProperties(mDefaultProperties, lastCell);
      }
      else {
        mRowDF.applyProperties(emptyCell);
        mRowDF.applyProperties(lastCell);
      }

      tRow1.appendChild(lastCell);
      tHeader.appendChild(tRow1);
    }

    // Builds one header row per column level; j is 1-based, so row j uses the repeater and
    // property map at index j-1.
    for (int j=1; j<=colLevels; j++)
    {
      FoTableRow tRow1 = (FoTableRow)mFoNodeFactory.createElement("table-row");
      tHeader.appendChild(tRow1);

      XDOElement lastElem = (XDOElement)th.getColRepeatersAt(j-1);
      String groupBy = lastElem.getAttribute("group-by");
      XDOElement cell = th.makeComplexCell(mFoNodeFactory, mXslNodeFactory, groupBy, true);

      Map prpMap = th.getPropertyMapAt(j-1, false);
      th.applyProperties(prpMap, cell);
      cell.getAttribute("color");

      // Outer levels span a runtime count held in an XSL variable; for example, with 2 levels row
      // 1 spans {$name}, where name comes from getColSpanAt(1), and the innermost row spans one
      // column.
      if (j < colLevels && colLevels > 1)
      {
        // span the cell over the columns of the inner levels
        String colSpan = th.getColSpanAt(j);
        cell.setAttribute("number-columns-spanned", "{$" + colSpan + "}");
      }

      // Only outer levels get span-count children before the label cell; the innermost level gets
      // the cell alone.
      List reptChildren = (j < colLevels)? th.getCellSpanCounts(repts,
                                                                colSpans,
                                                                colSums,
                                                                j):
                                           new ArrayList();
      reptChildren.add(cell);

      XDOElement colReps = th.makeCloneOfRepeaters(false, reptChildren, j, 0, null);
      colReps = th.makeCloneOfRepeaters(false, reptChildren, j, 0, null);

      // The corner and Totals cells appear only in the first row and span all header rows through
      // strCol, so later rows hold only label repeaters.
      if (j == 1)
      {
        XDOElement emptyCell = th.makeHeaderCell(mFoNodeFactory);
        emptyCell.setAttribute("number-columns-spanned",
                          strRow);
        emptyCell.setAttribute("number-rows-spanned",
                          strCol);

        XDOElement empBlk = mFoNodeFactory.createElement("block");
        emptyCell.appendChild(empBlk);
        // The corner cell takes the outermost column level's properties.
        th.applyProperties(prpMap, emptyCell);

        tRow1.appendChild(emptyCell);
      }

      if (colLevels >=0)
        tRow1.appendChild(colReps);

      if (j == 1)
      {
        // make the totals cell
        XDOElement lastCell = th.makeSimpleCell(mFoNodeFactory, "Totals", null);
        lastCell.setAttribute("number-rows-spanned", strCol);

        th.applyProperties(prpMap, lastCell);
        tRow1.appendChild(lastCell);
      }
    }

    table.appendChild(tHeader);
  }


  /**
   * Method implementation of a decorator pattern visitor node
   */
  public void visit(XDOCrosstab node) throws XDOEngineException
  {
    preVisitProcess(node);

    XDOModelStateManager mgr = getModelStateManager();
    mgr.getContext().getParameter(XDOReportContext.INPUT_DATA_SOURCE);

    // A fresh helper per crosstab; child visits reach it through the table element rather than
    // through a field.
    CrosstabHelper th = new CrosstabHelper(mXslNodeFactory);
    RepeaterHelper repeaterHelper = getRepeaterHelper();

    String ctxName = "$ctxSet";

    mCtxVar = getContextVariable();

    // The table is created with the model manager, which lets the child visits find this helper as
    // the top element's user object.
    XDOElement table = th.makeTable(mFoNodeFactory, mModelMgr);

    NodeList nl = node.getChildrenByTagName("Property");
    int len;

    // Each crosstab-level Property is copied directly onto the table as an attribute, for example
    // key "width" with value "100%" becomes width="100%".
    if (nl != null)
    {
      len = nl.getLength();

      for (int i = 0; i < len; i++)
      {
        XDOElement prp = (XDOElement)(nl.item(i));

        if (prp == null) continue;

        String key = prp.getAttribute("key");
        String val = prp.getAttribute("value");

        table.setAttribute(key, val);
      }
    }

    // Collect crosstab data and its properties
    ArrayList colList = new ArrayList();
    ArrayList rowList = new ArrayList();
    ArrayList measureList = new ArrayList();

    // Must run before the formatter getters below, since populateProperties inside it is given the
    // final level counts.
    XDODataValues dataVals = collectCrosstabData(node, th, colList, rowList, measureList);

    // get defined default properties
    mRowDF = th.getRowProperties();
    mColDF = th.getColProperties();
    mMeasureDF = th.getMeasureProperties();

    th.setColumnList(colList);
    int ncol = colList.size();
    int nrow = rowList.size();
    th.setColLevelCnt(ncol);
    th.setRowLevelCnt(nrow);


    Iterator ci = colList.iterator();

    if (mCtxVar != null)
    {
      String nm = mCtxVar.getAttribute("name");

      if (nm != null && nm.length() > 0)
        ctxName = nm;
    }

    // The context variable is appended first, with the tuple tree after it, in that order within
    // the table.
    Element tupleTree = th.createTupleTree(mXslNodeFactory, mCtxVar, (XDOElement)null);
    table.appendChild(mCtxVar);
    table.appendChild(tupleTree);

    // make the cross-tab column repeaters
    while (ci.hasNext())
    {
      // Visiting in colList order registers column repeaters and property maps level by level; the
      // header relies on that order.
      XDOColLabels colLabel = (XDOColLabels)ci.next();

      visit(colLabel);
    }

    // Need to update the number of row levels to account for bad data.
    th.setRowLevelCnt(rowList.size());
    Iterator ri = rowList.iterator();

    // make the cross-tab row repeaters
    while (ri.hasNext())
    {
      // Each row label visit overwrites mRowDF, so after this loop it holds the last row label's
      // properties, which the width logic below reads.
      XDORowLabels rowLabel = (XDORowLabels)ri.next();

      visit(rowLabel);
    }

    List rowLabelWidths = th.getRowLabelWidths();
    rowLabelWidths.iterator();
    // Width rule: 100.0px when there is no row formatter; otherwise the formatter's width, or 40px
    // if that is empty, passed through dpiConversion.
    String width = mDefaultWidth;

    if (mRowDF != null)
    {
      width = mRowDF.getWidth();
      if (width == null || width.length() == 0)
      {
        width = "40px"; // minimal width
      }
      width = BaseNodeHelper.dpiConversion(width);
    }

    // With no row formatter, a single label column is emitted; otherwise there is one column per
    // row level, all sharing the same width.
    if (mRowDF == null)
    { // apply one column
      FoTableColumn col = (FoTableColumn)mFoNodeFactory.createElement("table-column");
      col.setAttribute("column-width", width);
      table.appendChild(col);
    }
    else {
      for (int j=0; j<nrow; j++)
      {
        FoTableColumn col = (FoTableColumn)mFoNodeFactory.createElement("table-column");
        col.setAttribute("column-width", width);
        table.appendChild(col);
      }
    }

    // This column sits inside a for-each over the tuples, so one data column is produced per
    // column tuple, sized like the label columns.
    FoTableColumn loopCol = (FoTableColumn)mFoNodeFactory.createElement("table-column");
    String loopColWidth= width;
    loopCol.setAttribute("column-width", loopColWidth);
    XDOElement root = mXslNodeFactory.createElement("for-each");
    root.setAttribute("select", "$tuples/tuple");
    root.appendChild(loopCol);

    String commonPath = null;
    if (repeaterHelper != null)
      commonPath = repeaterHelper.getCurrentContextPath();

    th.setCommonPath(commonPath, null);

    if (colList.size() == -1)
    {
      String cpath = th.getColumnPathAt(0);
      String parentPath = CrosstabHelper.parentPath(cpath);

      if (commonPath != null && commonPath.equals(parentPath))
        parentPath = "current-group()";
      root.setAttribute("select", parentPath);
    }

    // create the loop inlined cells
    if (root != null)
      table.appendChild(root);

    // The final column holds the row Totals and uses the same width.
    FoTableColumn lastCol = (FoTableColumn)mFoNodeFactory.createElement("table-column");
    lastCol.setAttribute("column-width", loopColWidth);
    table.appendChild(lastCol);

    // create the table header
    makeCrosstabHeader(table, th);

    try {
      // make table body
      visit(dataVals);
    }
    catch(Exception e)
    {
      sLog.severe("Exception has been caught when visiting crosstab dataValues.");
      throw new XDOEngineException(e);
    }

    // Released only after the body is built, because visit(XDODataValues) reads the helper from
    // the top element.
    th.releaseTable(mModelMgr);

    mModelMgr.peek();
    postVisitProcess(node);
  }


  /**
   * Method implementation of a decorator pattern visitor node
   */
  @Override
  public void visit(XDORowLabels node)
  {
    // top: the start table pushed by crosstab
    XDOElement top = (XDOElement)mModelMgr.peek();
    // The helper set up by the crosstab visit; this method cannot work outside a crosstab visit.
    CrosstabHelper helper = (CrosstabHelper)top.getUserObject();

    new XDODataUtility();

    // Collect the node's properties
    mRowDF = CrosstabHelper.collectProperties(node, getPropertyKeys());

    // get the repeat-with
    XDOElement repeatWithElem = (XDOElement)NodeHelper.getFirstChildByName(node, "repeatWith");

    // create for-each
    XDOElement repeater = createRepeater((XDORepeatWith)repeatWithElem, helper);

    // get the property map index
    int currLevel = helper.getNumOfRowRepeaters();
    helper.addPropertyMapAt(currLevel, node, true);

    helper.appendRowRepeater(repeater);
  }


  /**
   * Method implementation of a decorator pattern visitor node
   */
  @Override
  public void visit(XDOColLabels node)
  {
    // top: the start table pushed by crosstab
    XDOElement top = (XDOElement)mModelMgr.peek();
    // Same helper lookup as for row labels; unlike that visit, this one leaves mColDF unchanged.
    CrosstabHelper helper = (CrosstabHelper)top.getUserObject();

    // get the repeat-with
    XDOElement repeatWith = (XDOElement)CrosstabHelper.getFirstChildByName(node, "repeatWith");

    // create for-each
    XDOElement repeater = createRepeater((XDORepeatWith)repeatWith, helper);

    // get the property map index
    int currLevel = helper.getNumOfColRepeaters();
    helper.addPropertyMapAt(currLevel, node, false);
    // Add a crosstab repeater
    helper.addColRepeater(repeater, null, true);
  }


  /**
   * Method implementation of a decorator pattern visitor node
   */
  @Override
  public void visit(XDODataValues node) throws XDOEngineException
  {
    XDOElement parent = (XDOElement)mModelMgr.peek();
    CrosstabHelper th = (CrosstabHelper)parent.getUserObject();

    // cfld is only used when the body loops directly over the innermost row variable.
    int ncol = th.getNumCols();
    String colPath = ncol > 0 ? th.getColumnPathAt(0)
                              : null;
    String cfld = ncol > 0 ? CrosstabHelper.getPathEnd(colPath)
                           : null;
    String func = null;
    String fldPath = null;
    String fldVal = null;

    XDOElement rowData = null;
    XDOField field = null;
    // The field path is read only when the scan found non-empty text in the first Field of the
    // first RowData; otherwise func, fldPath and fldVal stay null.
    if (bValidMeasure)
    {
      NodeList rowDataList = node.getChildrenByTagName("RowData");
      // Only use the first RowData, we consider there is only one RowData
      rowData = (XDOElement)rowDataList.item(0);
      func = (String)(mMeasureProperties.get("function"));
      field = (XDOField)getFirstChildByName(rowData, "Field");
      fldPath = field.getText();
      fldVal = CrosstabHelper.getPathEnd(fldPath);
    }

    FoTableBody tBody = (FoTableBody)mFoNodeFactory.createElement("table-body");
    parent.appendChild(tBody);

    List spanList = new ArrayList();
    // creates row group section
    XDOElement row = prepareRowGroupSection(tBody, th, spanList);

    int rowLevels = th.getNumOfRowRepeaters();
    int colLevels = th.getNumOfColRepeaters();

    // Names the innermost row level's variable, the set the per-row cell aggregates over; null
    // when there are no row levels.
    String rowVar = rowLevels > 0 ? th.getVarNameAt(rowLevels-1)
                                  : null;

    XDODataUtility measureFormat = th.getMeasureProperties();

    // fall back to the crosstab's properties when the measure has none
    if(rowData != null)
    {
      if (measureFormat == null)
      {
        Node crosstabNode = (Node)node.getParentNode();
        if (crosstabNode instanceof XDOCrosstab)
          measureFormat = CrosstabHelper.collectProperties((XDOElement)crosstabNode,
                                                           getPropertyKeys());
      }
      th.setDataFormatAndStyle(measureFormat);
    }

    // With neither a measure nor row levels only a warning is logged, yet the totals row below is
    // still built.
    if (!bValidMeasure && rowLevels == 0)
    {
      sLog.warning("No RowData under DataValues!");
    }
    else {
      XDOElement inline = (XDOElement)mFoNodeFactory.createElement("inline");
      if (measureFormat != null)
        measureFormat.applyProperties(inline);

      // Any column level puts the tuple loop inside the data row, producing one cell per column
      // tuple.
      if (colLevels >= 1)
      {
        Element tuples = th.makeTuplesForEach(mXslNodeFactory);
        row.appendChild(tuples);
      }
      else if (colLevels == 1 && rowLevels > 0)
      {
        String rowVarName = th.getVarNameAt(rowLevels-1);
        XDOElement forEach = th.makeForEach(mXslNodeFactory, row, rowVarName, cfld, fldPath);
        String funcSel = "$ArgVar1";
        XDOElement forEachCell = th.makeFormattedCell(func, funcSel, measureFormat);
        forEach.appendChild(forEachCell);
      }
    }

    if (rowVar != null)
    {
      // Aggregates the measure over the innermost row group; for example, rowVar "v2" and fldVal
      // "AMT" give the select "$v2/AMT".
      String funcSel = "$" + rowVar + "/" + fldVal;
      XDOElement rowCell = th.makeFormattedCell(func, funcSel, measureFormat);
      row.appendChild(rowCell);

      // The data row is wrapped in the nested row repeaters, using the spans gathered when the row
      // group section was prepared.
      XDOElement rowReps = th.getRowRepeaterTreeWithNewLeaf(row, spanList);
      tBody.appendChild(rowReps);
    }

    // create total row
    XDOElement totalRow = mFoNodeFactory.createElement("table-row");
    tBody.appendChild(totalRow);

    XDOElement leadCell = th.makeSimpleCell(mFoNodeFactory, "Totals", (String)null);
    // The Totals label spans all row label columns, or one column when there are no row levels.
    int sp = (rowLevels == 0 ? 1 : rowLevels);

    leadCell.setAttribute("number-columns-spanned", Integer.toString(sp));

    // determine the text alignment for this cell
    CrosstabHelper crh = th;
    String align = crh.getLabelTextAlignAt(true, (rowLevels-1));

    if(align != null)
      leadCell.setAttribute("text-align", align);

    // Styling precedence for the lead cell is the column formatter, then the row formatter, then
    // the measure format, then the defaults.
    if (mColDF == null && mRowDF == null)
    {
      if (measureFormat != null)
        measureFormat.applyProperties(leadCell);
      else
        th.applyProperties(mDefaultProperties, leadCell);
    }
    else
    {
      XDODataUtility leadFormat = (mColDF != null) ? mColDF
                                                   : mRowDF ;
      leadFormat.applyProperties(leadCell);
    }

    totalRow.appendChild(leadCell);

    XDOElement colSum = null;
    // Each column total reads the tuple's measure_1 with an empty function name; the grand total
    // below applies the measure function to measure_1 across all tuples.
    String funcSel = "current()/measure_1";
    XDOElement colSumCell = th.makeFormattedCell("", funcSel, measureFormat);

    // make column total cell
    colSum = mXslNodeFactory.createElement("for-each");
    colSum.setAttribute("select", "$tuples/tuple");
    colSum.appendChild(colSumCell);

    if (colSum != null)
    {
      totalRow.appendChild(colSum);
    }

    String totalSel = "$tuples/tuple/measure_1";
    XDOElement totalCell = th.makeFormattedCell(func, totalSel, measureFormat);
    totalRow.appendChild(totalCell);
  }

  /*******************************************
   * Member Data section
   ******************************************/
  String mDefaultWidth = "100.0px";

  /**
   * Data Formatter for column
   */
  XDODataUtility mColDF = null;

  /**
   * Data Formatter for row
   */
  XDODataUtility mRowDF = null;

  /**
   * Data Formatter for measures
   */
  XDODataUtility mMeasureDF = null;

  /** Crosstab context variable */
  XDOElement mCtxVar = null;
  /**
   * Set during the data scan and read when the body is built; it decides whether a measure field
   * is used at all.
   */
  private boolean bValidMeasure = false;

  /**
   * map of RowData/Property key,value pair
   */
  private Map mMeasureProperties = new HashMap();
  /**
   * Fallback style seeded in the constructor and applied only when no row or column formatter is
   * available.
   */
  private Map mDefaultProperties = new HashMap();

}
