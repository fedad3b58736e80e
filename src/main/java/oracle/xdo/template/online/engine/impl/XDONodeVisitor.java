/*
 * Walks a report-model DOM (report, page, grid, row, cell, field, table, crosstab, chart and image
 * nodes) and builds an XSL stylesheet whose templates emit XSL-FO. The model state manager's stack
 * is the shared state: every visit appends its FO or XSL output under the element returned by
 * peek(), pushes a new container before exploring children and pops it afterwards, so pushes and
 * pops must stay paired. Grid helpers ride as user objects on table-body, table-row and table-cell
 * elements, which lets rows and cells find the helper of their enclosing table. Charts, text
 * boxes, tables and crosstabs are handed to dedicated visitors or modeler/presenter pairs. The
 * repeater helper supplies the current data context, which field and image paths are rewritten
 * against.
 */
package oracle.xdo.template.online.engine.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.io.Cache;
import oracle.xdo.common.io.CacheInputStream;
import oracle.xdo.common.io.CacheOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.net.URLFactory;
import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.util.XDOAbstractNodeVisitor;
import oracle.xdo.template.online.model.api.Fo;
import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.chart.XDOChart;
import oracle.xdo.template.online.model.chart.XDOGraph;
import oracle.xdo.template.online.model.cube.XslCrosstabFoPresenter;
import oracle.xdo.template.online.model.cube.XslCrosstabModeler;
import oracle.xdo.template.online.model.cube.XslTableModeler;
import oracle.xdo.template.online.model.cube.XslTablePresenter;
import oracle.xdo.template.online.model.dom.XDOBinding;
import oracle.xdo.template.online.model.dom.XDOBody;
import oracle.xdo.template.online.model.dom.XDOCell;
import oracle.xdo.template.online.model.dom.XDOColumnCell;
import oracle.xdo.template.online.model.dom.XDOCrosstab;
import oracle.xdo.template.online.model.dom.XDODynamicImage;
import oracle.xdo.template.online.model.dom.XDOExternalImage;
import oracle.xdo.template.online.model.dom.XDOField;
import oracle.xdo.template.online.model.dom.XDOFooter;
import oracle.xdo.template.online.model.dom.XDOGrid;
import oracle.xdo.template.online.model.dom.XDOHeader;
import oracle.xdo.template.online.model.dom.XDOHeaderCell;
import oracle.xdo.template.online.model.dom.XDOIMG;
import oracle.xdo.template.online.model.dom.XDOImage;
import oracle.xdo.template.online.model.dom.XDOPage;
import oracle.xdo.template.online.model.dom.XDOPageBreak;
import oracle.xdo.template.online.model.dom.XDOParameter;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.dom.XDOReport;
import oracle.xdo.template.online.model.dom.XDORow;
import oracle.xdo.template.online.model.dom.XDOTable;
import oracle.xdo.template.online.model.dom.XDOTextBox;
import oracle.xdo.template.online.model.dom.XDOVariable;
import oracle.xdo.template.online.model.fo.FoBlock;
import oracle.xdo.template.online.model.fo.FoTableCell;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.BaseNodeHelper;
import oracle.xdo.template.online.model.util.ChartHelper;
import oracle.xdo.template.online.model.util.GridHelper;
import oracle.xdo.template.online.model.util.NodeHelper;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.TableHelper;
import oracle.xdo.template.online.model.util.TextBoxHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDONodeInterface;
import oracle.xdo.template.online.model.util.XDOUtil;
import oracle.xdo.template.online.model.util.XslModelContext;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xdo.template.online.model.xsl.XslStylesheet;
import oracle.xdo.template.online.model.xsl.XslTemplate;
import oracle.xdo.template.online.model.xsl.XslValueOf;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements one Visitor interface per model node class, so a node's accept call dispatches back
 * to the matching typed visit overload here. Most overloads bracket their work with
 * preVisitProcess and postVisitProcess from the base class.
 */
public class XDONodeVisitor extends XDOAbstractNodeVisitor
  implements XDOParameter.Visitor, XDOVariable.Visitor,XDOReport.Visitor,
             XDOPage.Visitor, XDOBody.Visitor, XDOGrid.Visitor,
             XDORow.Visitor, XDOTable.Visitor, XDOChart.Visitor,
             XDOCrosstab.Visitor, XDOGraph.Visitor, XDOTextBox.Visitor,
             XDOField.Visitor, XDOHeader.Visitor, XDOFooter.Visitor, 
             XDOIMG.Visitor, XDOPageBreak.Visitor, XDODynamicImage.Visitor,
             XDOImage.Visitor, XDOExternalImage.Visitor
{

  /**
   * The model state manager goes to the superclass; each visit then reads its stack, context and
   * field-type map through mModelMgr.
   */
  public XDONodeVisitor(IModelStateManager model)
  {
    super(model);
  }

  /**
   * Cell visits read the "cell-height" entry of this map as a fallback row height.
   */
  public java.util.Map getParameterMap()
  {
    return mModelMgr.getContext().getParameterMap();
  }
  
  /**
   * Only the typed overloads produce output; this generic entry point just reports on stderr.
   */
  public void visit(XDONodeInterface inode)
  {
    System.err.println("This visit() method for inode should never be called here.");
  }

  /**
   * Builds a stylesheet for a single chart document. It expects the XSL-FO document's first child
   * to be an xsl:stylesheet and uses its first xsl:template as the output parent. A wrong root
   * type is only logged and processing continues.
   */
  public void visitChart(Document node)
  {
    XMLDocument xslDoc = mModelMgr.getXslfoDocumentNode();

    XDOElement root = (XDOElement)xslDoc.getFirstChild();
    XDOElement template = null;
    if(!(root instanceof XslStylesheet))
      sLog.severe("Root node must be xsl:stylesheet type!");
    else
    {
      template = (XDOElement)(root.getElementsByTagName("template").item(0));
      if(!(template instanceof XslTemplate))
        sLog.severe("Root node must be xsl:template type!");
    }

    // Root first, then template, so the template is on top while the chart visitor writes; the two
    // pops at the end undo these pushes in reverse.
    mModelMgr.push(root);
    mModelMgr.push(template);

    // Only the first Chart element of the input document is rendered.
    XDOChart chartNode = (XDOChart)((Document)node).getElementsByTagName("Chart").item(0);
    XDOChartVisitor chartVisitor = new XDOChartVisitor(this);
    ChartHelper ch = new ChartHelper(mXslNodeFactory);
    java.util.Map<String, String> modelDataTypes = mModelMgr.getFieldTypeMap();
    // Merges the model's field types into the helper: with no map of its own the helper takes the
    // model's map, otherwise the model's entries are copied in and overwrite any equal keys.
    java.util.Map<String, String> chTypes = ch.getFieldTypeMap();
    if(chTypes == null)
      ch.setFieldTypeMap(modelDataTypes);
    else
      chTypes.putAll(modelDataTypes);
    ch.setLengthScalor(1.0);

    XMLElement rootElement = (XMLElement)((XMLDocument)node).getFirstChild();
    if(rootElement != null)
    {
      // DataType children of the input's root element are registered as field types before the
      // graph node is prepared.
      NodeList ftList = rootElement.getChildrenByTagName("DataType");
      //the field type map is registered with modelMgr
      mModelMgr.registerFieldTypes(ftList);
    }

    // prepareGraphNode converts the chart node into a graph node, which the chart visitor then
    // turns into stylesheet content.
    XDOGraph graph = chartVisitor.prepareGraphNode(chartNode, ch);
    chartVisitor.visit(graph);

    //for attribute-sets, we have to move it to the /
    NodeList tmps = root.getElementsByTagName("template");
    // Once the template named "_XDOATTRIBUTESET" has been renamed into the match="/" template, any
    // match="/" template met after it in the list is removed from the stylesheet. Example: for [A
    // match="/", B named "_XDOATTRIBUTESET", C match="/"], A is kept because the flag is still
    // false, B becomes match="/" and C is removed.
    boolean bSetMainTemp = false;
    if(tmps.getLength() > 0)
    {
      for(int i=0; i<tmps.getLength(); i++)
      {
        Element tmp = (Element)tmps.item(i);
        if("_XDOATTRIBUTESET".equals(tmp.getAttribute("name")))
        {
          tmp.removeAttribute("name");
          tmp.setAttribute("match", "/");
          bSetMainTemp = true;
        }
        else
        // only the other root templates go (named templates such as evalExpr stay)
        if(bSetMainTemp && "/".equals(tmp.getAttribute("match")))
          root.removeChild(tmp);
      }
    }

    mModelMgr.pop();
    mModelMgr.pop();
  }

  /**
   * Entry point for a whole report document: the XSL-FO document sits at the bottom of the stack
   * for the duration of the visit, and only the first Report element is visited.
   */
  public void visit(Document node)
  {
    //the node is a Document type.
    XMLDocument xslRoot = mModelMgr.getXslfoDocumentNode();
    mModelMgr.push(xslRoot);

    XDOElement report = (XDOElement)
      ((Document)node).getElementsByTagName("Report").item(0);
    report.accept(this);

    xslRoot = mModelMgr.getXslfoDocumentNode();
    mModelMgr.pop();
  }

  /**
   * Field types from the report's DataType children are registered before any child is explored,
   * so field visits can look up a type by binding path.
   */
  public void visit(XDOReport node)
  {
    XDOElement template = mModelMgr.getRootTemplate();
    NodeList tlist = node.getChildrenByTagName("DataType");
    mModelMgr.registerFieldTypes(tlist);

    this.preVisitProcess(node);

    mModelMgr.push(template);

    // The fo:root is recorded both as the root node and as the current node; the page visit reads
    // getCurrentNode to attach its layout master set and page sequence to it.
    XDOElement root = mFoNodeFactory.createElement("root");
    this.setRootNode(root);

    mModelMgr.setCurrentNode(root);
    mModelMgr.push(root);

    template.appendChild(root);

    //Call the attribute-sets template
    String attrSetsTemplateName  = mModelMgr.getAttrSetsTemplateName();
    // The call to the attribute-sets template is appended before children are explored, so it is
    // the first child of fo:root and precedes every page sequence. It is created through root's
    // owner document with a literal "xsl:" name.
    org.w3c.dom.Element callTemplateForAttrSets =
    root.getOwnerDocument().createElement( "xsl:call-template" );
    callTemplateForAttrSets.setAttribute( "name", attrSetsTemplateName );
    root.appendChild( callTemplateForAttrSets );

    this.explore(node);

    // Pops fo:root and then the root template, in reverse order of the two pushes above.
    mModelMgr.pop();

    mModelMgr.pop();

    this.postVisitProcess(node);
  }
    
  /**
   * Emits one page sequence per page node. Headers and footers become static-content regions, and
   * the remaining items go into a region-body flow.
   */
  public void visit(XDOPage node)
  {
    this.preVisitProcess(node);
    // This is the fo:root set as current node by the report visit.
    XDOElement root = (XDOElement)mModelMgr.getCurrentNode();

    XDOPageLayout lm = new XDOPageLayout(mFoNodeFactory);
    Element layoutMaster = lm.createLayoutMasterSet(node);
    root.appendChild(layoutMaster);


    XDOElement pageSequence = mFoNodeFactory.createElement("page-sequence");
    pageSequence.setAttribute("master-reference", "master0");
    mModelMgr.push(pageSequence);
    // The page sequence always gets the fixed title text "Sample Report".
    XDOElement title = mFoNodeFactory.createElementWithChildText("title", "Sample Report");
    root.appendChild(pageSequence);
    pageSequence.appendChild(title);

    // Save background properties
    mModelMgr.setBackgroundVariables(pageSequence);

    // Each key names a region and maps to the header and footer nodes placed there. Each node gets
    // its own fo:block inside that region's static-content, with the node's height property
    // converted and set only when it is non-empty.
    Map<String,List<Element>> staticContentMap = lm.getStaticContentReferences();
    for (Map.Entry<String,List<Element>> entry : staticContentMap.entrySet()) {
        String key = entry.getKey();
        List<Element> headerOrFooters = entry.getValue();
        XDOElement staticRegion = mFoNodeFactory.createElement("static-content");
        staticRegion.setAttribute("flow-name", key);
        pageSequence.appendChild(staticRegion);
        mModelMgr.push(staticRegion);
        for (Element headerOrFooter : headerOrFooters) {
            String h = BaseNodeHelper.getPropertyValue((XDOElement)headerOrFooter,"height");
            h = XDODataUtility.convertMeasure(h);
            XDOElement blk0 = mFoNodeFactory.createElement("block");
            staticRegion.appendChild(blk0);
            mModelMgr.push(blk0);
            if(h!=null && h.length()>0)
                blk0.setAttribute("height", h);
            // Headers and footers are visited here explicitly and written into their static block.
            // explorePageNode skips them, which keeps them out of the body flow.
            if (headerOrFooter instanceof XDOHeader)
                this.visit((XDOHeader)headerOrFooter);
            else
                this.visit((XDOFooter)headerOrFooter);
            mModelMgr.pop();
        }
        mModelMgr.pop();
    }


    XDOElement flow = mFoNodeFactory.createElement("flow");
    flow.setAttribute("flow-name", "region-body");
    XDOElement bblk = mFoNodeFactory.createElement("block");
    pageSequence.appendChild(flow);
    flow.appendChild(bblk);
    mModelMgr.push(flow);
    // The stack now holds page-sequence, flow and block, which are the three pops after the page's
    // items are explored.
    mModelMgr.push(bblk);
   
    explorePageNode(node);

    mModelMgr.pop();
    mModelMgr.pop();
    mModelMgr.pop();
    this.postVisitProcess(node);
  }


  /**
   * Visits a page's element children in two passes: all Property elements first, whatever their
   * document order, then every other item except headers and footers. Example: children [Grid,
   * Property, Header, Table] are visited as Property, Grid, Table. Non-element children such as
   * text are ignored.
   */
  private void explorePageNode(XDOPage node)
  {
    Vector<Node> properties = new Vector<Node>();
    Vector<Node> items = new Vector<Node>();

    if (node.hasChildNodes())
    {
        NodeList list = node.getChildNodes();
        for (int j = 0; j < list.getLength(); j++)
        {
            Node n = list.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                if (n.getNodeName().equals("Property"))
                    properties.add(n);
                else
                    items.add(n);
            }
        }
    }

    for (int k = 0; k < properties.size(); ++k)
    {
       XDOElement el = (XDOElement) properties.get(k);
       el.accept(this);
    }

    int sz = items.size();
    for (int i=0; i<sz; ++i)
    {
       XDOElement elem = (XDOElement)items.get(i);
       if (!(elem instanceof XDOHeader) && 
           !(elem instanceof XDOFooter))
          elem.accept(this);

    }
  }


  /**
   * A body adds no FO of its own; its children write straight into whatever container is on the
   * stack.
   */
  public void visit(XDOBody node)
  {
    this.preVisitProcess(node);
    this.explore(node);
    this.postVisitProcess(node);
  }

  /**
   * Renders a layout grid as an fo:table built by GridHelper, with decoration properties and
   * column definitions applied before any row is emitted.
   */
  public void visit(XDOGrid node)
  {
    this.preVisitProcess(node);
    GridHelper gh = new GridHelper(mXslNodeFactory);

    XDOElement table = gh.makeTable(this.mFoNodeFactory, mModelMgr);
    gh.applyDecorProperties(node, table);

    gh.processGridColumns(node, this.mFoNodeFactory);

    XDOElement tableBody = mFoNodeFactory.createElement("table-body");
    // The grid helper is attached to table-body so the row visit can copy it onto each table-row,
    // where cell visits look it up.
    tableBody.setUserObject(gh);
    mModelMgr.push(tableBody);
    table.appendChild(tableBody);
    // Only Row children are visited, and they are called directly rather than through accept;
    // other child elements of the grid produce no output here.
    NodeList rList = node.getChildrenByTagName("Row");
    int len = rList.getLength();
    for(int j=0; j<len; j++)
    {
      XDORow row = (XDORow)rList.item(j);
      this.visit(row);
    }

    mModelMgr.pop();
    // releaseTable runs after table-body has been popped, so the helper tidies up with the stack
    // back at its state before the body was pushed.
    gh.releaseTable(this.mModelMgr);
    this.postVisitProcess(node);
  }

  /**
   * Appends a table-row to the element on top of the stack, which for grids is the table-body, and
   * copies that element's helper onto the row for the cells.
   */
  public void visit(XDORow node)
  {
    this.preVisitProcess(node);
    XDOElement row = mFoNodeFactory.createElement("table-row");
    XMLElement parent = (XMLElement)mModelMgr.peek();
    row.setUserObject(((XDOElement)parent).getUserObject());
    parent.appendChild(row);

    //process analytics here
    String attr = node.getAttribute("type");
    if(attr.equals("analytic"))
    {
      TableHelper th = (TableHelper)((XDOElement)parent).getUserObject();
      RepeaterHelper rh = this.getRepeaterHelper();
      th.processAnalyticRow(this.mFoNodeFactory, this.mXslNodeFactory,
                            node, row, 0, rh);
    }
    else
    {
      mModelMgr.push(row);
      this.explore(node);
      mModelMgr.pop();
    }
    this.postVisitProcess(node);
  }

  /**
   * Header and column cells share the generic cell logic.
   */
  public void visit(XDOHeaderCell node)
  {
    visit((XDOCell)node);
  }

  public void visit(XDOColumnCell node)
  {
    visit((XDOCell)node);
  }

  /**
   * Builds one fo:table-cell from the helper attached to the enclosing table-row. The cell's
   * embedded items are rendered inside it, or else a block with the helper's label.
   */
  public void visit(XDOCell node)
  {
    this.preVisitProcess(node);

    XMLElement parent = (XMLElement)mModelMgr.peek();

    NodeHelper nodeHelper  = null;
    try
    {
      // A user object of the wrong class raises a ClassCastException here; the visit then logs and
      // returns before anything is appended or pushed.
      nodeHelper = (NodeHelper)((XDOElement)parent).getUserObject();
    }catch(Exception e)
    {
      sLog.warning(node.getParentNode().getNodeName());
      sLog.warning("Cell has no NodeHelper!");
      return;
    }

    XDOElement cell = null;
    XDOElement block = null;

    String title = null;

    // A table-cell element is only created for helper types 110 and 160. Only type 110 copies the
    // helper's four padding values onto the cell, and the helper is also set as the cell's user
    // object for nested content.
    if(nodeHelper.getHelperType()==110 ||
       nodeHelper.getHelperType() == 160)
    {
      cell = mFoNodeFactory.createElement("table-cell");
      TableHelper tHelper = (TableHelper)nodeHelper;
      String pStart = tHelper.getCellPaddingStart();
      String pEnd = tHelper.getCellPaddingEnd();
      String pTop = tHelper.getCellPaddingTop();

      String pBottom = tHelper.getCellPaddingBottom();
      if(nodeHelper.getHelperType()==110)
      {
        cell.setAttribute("padding-start", pStart);
        cell.setAttribute("padding-end", pEnd);
        cell.setAttribute("padding-top", pTop);
        cell.setAttribute("padding-bottom", pBottom);
      }
      cell.setUserObject(tHelper);
    }

    parent.appendChild(cell);
    mModelMgr.push(cell);
    try
    {
      XDOElement retElem = null;


      List items = this.processEmbeddedItems(node, cell, "title");

      if(nodeHelper.getHelperType()!=160 && items!=null && items.size()>0)
        retElem = (XDOElement)items.get(0);

      if(items!=null && items.size()>0)
      {
        Iterator it0 = items.iterator();
        // Scans the items: if every element item is a Field or a TextBox they share one fo:block.
        // Any other element kind, such as a table or image, sets bMultiBlock so items write
        // straight into the cell. Example: [Field, TextBox] gets one shared block; [Field, Table]
        // gets none.
        boolean bMultiBlock = false;
        while(it0.hasNext())
        {
          org.w3c.dom.Node xmlNode = (org.w3c.dom.Node) it0.next();
          if(!(xmlNode instanceof XDOElement))
            continue;
          XDOElement item = (XDOElement)xmlNode;
          if(item instanceof XDOField || item instanceof XDOTextBox)
            continue;

          bMultiBlock = true;
          break;
        }

        if(!bMultiBlock)
        {
          block = mFoNodeFactory.createElement("block");
          cell.appendChild(block);
          mModelMgr.push(block);
        }

        // In the multi-block case the top of the stack is still the table-cell, so an extra inner
        // block is pushed; this puts the items inside a block rather than directly in the
        // fo:table-cell.
        XMLElement pk = (XMLElement)mModelMgr.peek();
        if(pk instanceof FoTableCell && items.size()>0)
        {
          XMLElement innerBlock = mFoNodeFactory.createElement("block");
          cell.appendChild(innerBlock);
          mModelMgr.push(innerBlock);
        }

        Iterator it = items.iterator();
        while(it.hasNext())
        {
          org.w3c.dom.Node xmlNode = (org.w3c.dom.Node) it.next();
          if(!(xmlNode instanceof XDOElement))
          {
            sLog.info("This node is not of Element type: " + xmlNode.getNodeName());
            continue;
          }
          XDOElement item = (XDOElement)xmlNode;
          item.accept(this);
        }
        // These pops undo the inner-block push and the shared-block push, in reverse order.
        if(items.size()>0 && pk instanceof FoTableCell)
          mModelMgr.pop();

        if(!bMultiBlock)
          mModelMgr.pop();
  
      }
      else
      {
        // With no embedded items, the cell holds a single block containing the helper's label for
        // this node, or an empty block when the helper returns no label.
        title = nodeHelper.getElementLabel(node);
        if(title!=null)
          block = mFoNodeFactory.createElementWithChildText("block", title);
        else
          block = mFoNodeFactory.createElement("block");
        cell.appendChild(block);
        mModelMgr.push(block);

        if(retElem!=null && retElem.getNodeName().equals("Field"))
        {          
          XMLElement gparent = (XMLElement)parent.getParentNode();
          String path = gparent.getAttribute("select");
          String text = retElem.getText();
          String parentPathText = NodeHelper.parentPath(text);
          if(parentPathText.equals(path))
          {
            String leaf = NodeHelper.getPathEnd(text);
            XslValueOf valueOf  = (XslValueOf)
              this.mXslNodeFactory.createElementWithSelect("value-of", ".//"+leaf);
            block.appendChild(valueOf);
          }
          else
          {
            sLog.warning("Parent paths mismatch!");
          }
        }

        mModelMgr.pop();
      }

      // For helper type 160, a missing height or one shorter than three characters takes the
      // "cell-height" parameter when that is non-empty. Example: "0" is replaced, while "5pt" is
      // kept.
      if(nodeHelper.getHelperType()==160)
      {
        String height = cell.getAttribute("height");
        if(height == null || height.length()<3)
        {
          java.util.Map params = this.getParameterMap();
          String h = (String)params.get("cell-height");
          if(h!=null && h.length()>0)
            cell.setAttribute("height", h);
        }
      }

    }
    //handles nested tables, charts, lists ... 
    catch(Exception e)
    {
      sLog.warning("Process this cell failed! Most likely it occurs in the nested report elements");
      e.printStackTrace();
    }

    // This pops the cell push; it runs after the catch as well, so the cell is popped even when an
    // embedded item fails.
    mModelMgr.pop();

    this.postVisitProcess(node);
  }


  /**
   * Embeds a packaged image inline as Base64 text inside an fo:instream-foreign-object, with its
   * MIME type sniffed from the image's leading bytes.
   */
  public void visit(XDOImage node)
  {
    this.preVisitProcess(node);
    String id     = node.getAttribute("id");
    String format = node.getAttribute("format");
    // Example: id "logo" and format "png" give the resource path "image/logo.png".
    String zipPath = "image/" + id + "." + format;

    java.util.Map<String,String> props = new java.util.HashMap();
    // Property children become a key/value map; for a repeated key the last one wins.
    NodeList propertyElems = node.getChildrenByTagName("Property");
    for(int i=0; i<propertyElems.getLength(); i++)
    {
      XMLElement propertyElem = (XMLElement)propertyElems.item(i);
      String key   = propertyElem.getAttribute("key");
      String value = propertyElem.getAttribute("value");
      props.put(key, value);
    }
    String imageType = null;
    String base64image = null;

    // process images

    try{

     Cache base64imageCache = new Cache();

     /*
      * Convert the image binary data to Base64 image format
      */
     InputStream is = null;
     OutputStream os = null;
     try
     {
       is = mModelMgr.getContext().getResource(zipPath);
       if (is == null)
       {
         sLog.warning("Image Reource is not found!");
         // When the resource is missing, nothing is emitted and postVisitProcess is not reached.
         return;
       }
       os = new CacheOutputStream(base64imageCache);
       // mark/reset must be supported, so a plain stream is wrapped in a BufferedInputStream. Up
       // to 256 bytes are read to detect the format and the stream is reset, so the encoder still
       // starts at the first image byte.
       if (!is.markSupported() ) 
       {
          is = new BufferedInputStream(is);
       }

       byte[] buffer = new byte[256];
       is.mark(buffer.length);
       is.read(buffer);
       is.reset();
       int imageFormat = ImageReader.checkFormat(buffer);
       imageType = ImageReader.toMimeType(imageFormat);
       Base64Util.encode(is, os);
     }
     finally 
     {
       // Both streams are closed in finally, so the cache is complete before it is read back
       // below, even though encoding is skipped when reading fails.
       if (is != null) is.close();
       if (os != null) os.close();
     }

     /*
      * For now, convert InputStream to a String
      */
     Reader rd = null;
     StringWriter wr = null; 
     try
     {
       // The cached Base64 output is copied into a String 2048 chars at a time; Base64 text is
       // ASCII, so the reader's default charset decodes it unchanged.
       rd = new InputStreamReader(new CacheInputStream(base64imageCache));
       wr = new StringWriter();
       int chars = 0;
       char[] buffer = new char[2048];
       while ((chars = rd.read(buffer, 0, buffer.length)) != -1)
         wr.write(buffer, 0, chars);
     }
     finally 
     {
       if (rd != null) rd.close();
       if (wr != null) wr.close();
     }
     base64image = wr.toString();


    }
    catch (IOException ioex)
    {
      // Any read failure is logged and the image is skipped without emitting an element.
      Logger.log("Unable to read an image.", ioex);
      return;
    }

    String FOTagName = Fo.INSTREAM_FOREIGN_OBJECT.toString();

    XDOElement instream_graphics = mFoNodeFactory.createElement(FOTagName);
    instream_graphics.setAttribute("content-type", imageType);

    // Width and height are copied only when the properties hold those keys; the Base64 string
    // becomes the element's text content.
    if(props.containsKey("width"))
      instream_graphics.setAttribute("width", props.get("width"));
    if(props.containsKey("height"))
      instream_graphics.setAttribute("height", props.get("height"));

    instream_graphics.addText(base64image);

    //First get last block
    XMLElement top = (XMLElement)mModelMgr.peek();
    XMLElement blk = null;
    String topName = top.getNodeName();
    // Under an xsl:for-each* element the image goes into that element's last fo:block child if
    // there is one, and children then write to the for-each itself. Otherwise the image element is
    // appended to the top of the stack and pushed while children are explored.
    if(topName.startsWith("xsl:for-each"))
    {
      blk = getLastBlockChild(top);
    }
    

    if(blk!=null) {
        blk.appendChild(instream_graphics);
        explore(node);
    } else {
        mModelMgr.push(instream_graphics);
        top.appendChild(instream_graphics);
  
        this.explore(node);
        mModelMgr.pop();
    }
     
    this.postVisitProcess(node);
  }

  /**
   * Walks backward from the last child and returns the first FoBlock found. The walk stops with
   * null at the first node that is not an XMLElement, such as a text node. Example: children
   * [block A, table, block B] give B; [block, text] give null.
   */
  private XMLElement getLastBlockChild(XMLElement parent) {
    XMLElement blk = null;
    Node elem = parent.getLastChild();
    while(elem instanceof XMLElement) {
      if(elem instanceof FoBlock) {
        blk = (XMLElement)elem;
        break;
      }
      elem= elem.getPreviousSibling();
    }

    return blk;
  }


  /**
   * Emits an fo:external-graphic whose source is evaluated from data, so the image can change per
   * record. It is wrapped in an fo:block, or an fo:inline when the display property is "inline".
   */
  public void visit(XDODynamicImage node)
  {
    this.preVisitProcess(node);
    java.util.Map<String,String> props = new java.util.HashMap();
    NodeList propertyElems = node.getChildrenByTagName("Property");
    for(int i=0; i<propertyElems.getLength(); i++)
    {
      XMLElement propertyElem = (XMLElement)propertyElems.item(i);
      String key   = propertyElem.getAttribute("key");
      String value = propertyElem.getAttribute("value");
      props.put(key, value);
    }

    XDOElement external_graphics = mFoNodeFactory.createElement("external-graphic");

    // Unlike the other image visits, empty width or height values are not copied.
    if(props.containsKey("width")) {
      String widthValue = props.get("width");
      if(widthValue!=null && widthValue.length()>0)
        external_graphics.setAttribute("width", widthValue);
    }

    if(props.containsKey("height")) {
      String heightValue = props.get("height");
      if(heightValue!=null && heightValue.length()>0)
        external_graphics.setAttribute("height", heightValue);
    }

    NodeList imageUrls = (NodeList)node.getChildrenByTagName("ImageDataField");
    // A missing or empty ImageDataField, or a missing AltTextDataField element, ends the visit
    // with nothing emitted; an empty alt text is only logged and becomes "".
    if(imageUrls == null || imageUrls.getLength()==0)
    {
      sLog.warning("No image url is found!");
      return;
    }

    XMLElement imageUrlField = (XMLElement)imageUrls.item(0);
    String imgUrl = imageUrlField.getText();
    if(imgUrl==null || imgUrl.length()==0)
    {
      sLog.warning("No image url is found!");
      return;
    }

    NodeList nodes = (NodeList)node.getChildrenByTagName("AltTextDataField");
    if(nodes == null || nodes.getLength()==0)
    {
      sLog.warning("No title is found!");
      return;
    }
    XMLElement altText = (XMLElement)nodes.item(0);
    String altTextString = altText.getText();
    if(altTextString==null || altTextString.length()==0)
    {
      sLog.warning("No title is found!");
      altTextString = "";
    }

    //First get last block
    XMLElement top = (XMLElement)mModelMgr.peek();
    String displayStyle = props.get("display");
    String sectTag = "block";
    if(displayStyle != null && displayStyle.equals("inline"))
       sectTag = "inline";

    String ctxPath = "";
    //get the repeater context
    RepeaterHelper rh = this.getRepeaterHelper();
    if(rh != null)
      ctxPath = rh.getCurrentContextPath();

    // The image path is rewritten relative to the repeater's current context, when one exists, and
    // wrapped as url('{path}'). The braces make it an XSLT attribute value template, so the URL is
    // taken from the data at run time.
    String srcPath = XDOUtil.deriveContextBoundPath(imgUrl, ctxPath, ".");
    String urlSrc = "url('{"+srcPath+"}')";

    external_graphics.setAttribute("src", urlSrc);
    // Alt text starting with "/" is treated as a data path and wrapped the same way; any other alt
    // text stays literal. Example: "Company logo" is kept as is, while an absolute path becomes
    // "{...}" bound to the current context.
    if(altTextString.startsWith("/"))
    {
      String srcPath2 = XDOUtil.deriveContextBoundPath(altTextString, ctxPath, ".");
      altTextString = "{"+srcPath2+"}";
    }
    external_graphics.setAttribute("xdofo:alt", altTextString);
    XDOElement containerNode = this.mFoNodeFactory.createElement(sectTag);
    top.appendChild(containerNode);
    containerNode.appendChild(external_graphics);
  }


  /**
   * The "dynamic" property chooses between two outputs: a data-driven fo:external-graphic, or an
   * image fetched from the src URL now and embedded as Base64 like a packaged image.
   */
  public void visit(XDOExternalImage node)
  {    
    this.preVisitProcess(node);
    java.util.Map<String,String> props = new java.util.HashMap();
    NodeList propertyElems = node.getChildrenByTagName("Property");
    for(int i=0; i<propertyElems.getLength(); i++)
    {
      XMLElement propertyElem = (XMLElement)propertyElems.item(i);
      String key   = propertyElem.getAttribute("key");
      String value = propertyElem.getAttribute("value");
      props.put(key, value);
    }

    String bDynamic = (String)props.get("dynamic");
    String imageType =  null;
    String base64image = null;
    if(bDynamic != null && "true".equals(bDynamic))
    {
      XDOElement external_graphics = mFoNodeFactory.createElement("external-graphic");
      if(props.containsKey("width"))
        external_graphics.setAttribute("width", props.get("width"));
      if(props.containsKey("height"))
        external_graphics.setAttribute("height", props.get("height"));

      //First get last block
      XMLElement top = (XMLElement)mModelMgr.peek();
      String displayStyle = props.get("display");
      // The container defaults to fo:inline here and becomes fo:block only for display "block",
      // which is the reverse of the dynamic-image default.
      String sectTag = "inline";
      if(displayStyle != null && displayStyle.equals("block"))
         sectTag = "block";
      String altText = (String)props.get("alt");
      if(altText!=null && altText.length()>0)
        external_graphics.setAttribute("xdofo:alt", altText);

      XDOElement containerNode = this.mFoNodeFactory.createElement(sectTag);
      top.appendChild(containerNode);
      containerNode.appendChild(external_graphics);

      // Without a repeater the context is src with "[1]" appended. From the offsets between
      // context and src, an empty offset[1] gives "." + offset[2], otherwise "./" + offset[1].
      // That dot-based path becomes the url('{...}') source.
      String ctxPath = props.get("src") + "[1]";
      //get the repeater context
      RepeaterHelper rh = this.getRepeaterHelper();
      if(rh != null)
        ctxPath = rh.getCurrentContextPath();

      String imagePath = props.get("src");
      //get offsets
      String[] pathOffsets = XDOUtil.pathDifferenceOffsets(ctxPath, imagePath);
      String srcPath = pathOffsets[1].length()==0? "."+pathOffsets[2]:"./"+pathOffsets[1];
      //overwrite the ImageUrl, with a . based path
      String urlSrc = "url('{"+srcPath+"}')";

      external_graphics.setAttribute("src", urlSrc);
    }
    else
    {

     // process images
     try{

      Cache base64imageCache = new Cache();


      /*
       * Convert the image binary data to Base64 image format
       */
      InputStream is = null;
      OutputStream os = null;
      try
      {
        is = URLFactory.createURL(props.get("src")).openConnection().getInputStream();
        os = new CacheOutputStream(base64imageCache);
        if (!is.markSupported() ) 
        {
           is = new BufferedInputStream(is);
        }

        byte[] buffer = new byte[256];
        is.mark(buffer.length);
        is.read(buffer);
        is.reset();
        int imageFormat = ImageReader.checkFormat(buffer);
        imageType = ImageReader.toMimeType(imageFormat);
        Base64Util.encode(is, os);
      }
      finally 
      {
        if (is != null) is.close();
        if (os != null) os.close();
      }

      /*
       * For now, convert InputStream to a String
       */
      Reader rd = null;
      StringWriter wr = null; 
      try
      {
        rd = new InputStreamReader(new CacheInputStream(base64imageCache));
        wr = new StringWriter();
        int chars = 0;
        char[] buffer = new char[2048];
        while ((chars = rd.read(buffer, 0, buffer.length)) != -1)
          wr.write(buffer, 0, chars);
      }
      finally 
      {
        if (rd != null) rd.close();
        if (wr != null) wr.close();
      }
      base64image = wr.toString();

     }
     catch (IOException ioex)
     {
       Logger.log("Unable to read an image.", ioex);
       return;
     }

      String FOTagName = Fo.INSTREAM_FOREIGN_OBJECT.toString();

      XDOElement instream_graphics = mFoNodeFactory.createElement(FOTagName);
      instream_graphics.setAttribute("content-type", imageType);

      if(props.containsKey("width"))
        instream_graphics.setAttribute("width", props.get("width"));
      if(props.containsKey("height"))
        instream_graphics.setAttribute("height", props.get("height"));


      instream_graphics.addText(base64image);

      // The embedded image is always pushed while children are explored; there is no last-block
      // lookup here as in the packaged-image visit.
      XMLElement top = (XMLElement)mModelMgr.peek();
      mModelMgr.push(instream_graphics);
      top.appendChild(instream_graphics);

      this.explore(node);
      mModelMgr.pop();
    }
    this.postVisitProcess(node);
  }

  /**
   * Bindings are read by the field visit directly; reaching one here only logs a warning.
   */
  public void visit(XDOBinding node)
  {
    sLog.warning("Visiting XDOBidning by XDONodeVisitor....");
  }


  /**
   * Charts are delegated to a chart visitor that shares this visitor and the current repeater
   * helper, so data paths follow an enclosing repeat. Engine exceptions are printed and the chart
   * is skipped.
   */
  public void visit(XDOChart node)
  {
    XDOChartVisitor chartVisitor = new XDOChartVisitor(this);
    chartVisitor.setRepeaterHelper(this.getRepeaterHelper());
    try
    {
      chartVisitor.visit(node);
    }
    catch(XDOEngineException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds a data table from a hypercube model. Inside a block carrying the modeler's margin
   * properties it emits a "model-section" variable holding the model fragment, and after it the
   * presenter's "tree-model" XSL.
   */
  private void processTable(XDOTable node)
  {
    XMLDocument xslDoc = this.getModelStateManager().getXslfoDocumentNode();
    RepeaterHelper rh = getRepeaterHelper();
    XslModelContext mctx = new XslModelContext(TagDef.TABLE, TagDef.FO, null, "");
    XslTableModeler modeler = new XslTableModeler(mctx, xslDoc, mModelMgr);
    XMLDocumentFragment modelFrag = null;
    try
    {
      // A repeater helper whose current level is below zero is dropped, so the modeler sees no
      // enclosing repeat context.
      if(rh!=null && rh.getCurrentLevel()<0) rh = null;
      modelFrag = modeler.createHypercubeModel(node, rh);
      if(modelFrag == null) // a sub table in the context of no data
        return;
    }catch(XDOEngineException e)
    {
      sLog.warning("Creation of the table model failed!");
      return;
    }

    Element modelSection = modeler.createXslElement("variable", "name", "model-section");

    Element parent = (Element)mModelMgr.peek();
    Element blk = mFoNodeFactory.createElement("block");
    java.util.Map<String, String> marginProperties = modeler.getMarginProperties();
    for(java.util.Map.Entry<String, String> entry : marginProperties.entrySet()) {
      String k = (String)entry.getKey();
      blk.setAttribute(k, entry.getValue());
    }
    parent.appendChild(blk);

    modelSection.appendChild(modelFrag);

    //init cumsum element
    if(XDODataUtility.hasCumsum()) {
      Element initVars = modeler.createXslElement("variable", "name", "model-vars-init");
      initVars.appendChild(modeler.createElement("reset-zero"));
      blk.appendChild(initVars);
    }

    blk.appendChild(modelSection);

    XslTablePresenter presenter = new XslTablePresenter(modeler);
    Element treeModel = presenter.generateLocalXsl("tree-model");
    blk.appendChild(treeModel);

  }

  public void visit(XDOTable node)
  {
    processTable(node);
  }

  public void visit(XDOTextBox node)
  {
    XDOTextBoxVisitor textBoxVisitor = new XDOTextBoxVisitor(this);
    textBoxVisitor.visit(node);
  }

  /**
   * Same block/model-section/tree-model layout as tables, built by the crosstab modeler and FO
   * presenter. The repeater helper is passed as is, and there is no cumulative-sum initialisation.
   */
  public void visit(XDOCrosstab node)
  {
    XMLDocument xslDoc = this.getModelStateManager().getXslfoDocumentNode();
    RepeaterHelper rh = getRepeaterHelper();
    XslModelContext mctx = new XslModelContext(TagDef.CROSSTAB, TagDef.FO, null, "");

    XslCrosstabModeler modeler = new XslCrosstabModeler(mctx, xslDoc, this.mModelMgr);
    XMLDocumentFragment modelFrag = null;
    try
    {
      modelFrag = modeler.createHypercubeModel(node, rh);
    }catch(XDOEngineException e)
    {
      sLog.warning("Creation of the crosstab failed!");
      return;
    }

    Element modelSection = modeler.createXslElement("variable", "name", "model-section");

    Element parent = (Element)this.mModelMgr.peek();
    Element blk = mFoNodeFactory.createElement("block");
    java.util.Map<String, String> marginProperties = modeler.getMarginProperties();
    for(java.util.Map.Entry<String, String> entry : marginProperties.entrySet()) {
      String k = (String)entry.getKey();
      blk.setAttribute(k, (String)entry.getValue());
    }
    parent.appendChild(blk);

    modelSection.appendChild(modelFrag);

    blk.appendChild(modelSection);

    XslCrosstabFoPresenter presenter = new XslCrosstabFoPresenter(modeler);
    Element treeModel = presenter.generateLocalXsl("tree-model");
    blk.appendChild(treeModel);

  }

  /**
   * Variables and parameters produce no FO output; visiting one only logs its tag name.
   */
  public void visit(XDOVariable node)
  {
    sLog.warning("I am visiting node "+ node.getTagName());
  }

  public void visit(XDOParameter node)
  {
    sLog.warning("I am visiting node "+ node.getTagName());
  }

  /**
   * Builds a Crosstab model node around a single field so it can be rendered as a one-measure
   * crosstab.
   */
  private XDOCrosstab transformToCrosstab(XDOField node) {
    XMLElement parentElement = null;
    XDOCrosstab crosstab = (XDOCrosstab)mXDONodeFactory.createElement("Crosstab");
    parentElement = (XMLElement)node.getParentNode();
    // before the field, which stays, so that the visit goes on with the field's siblings
    parentElement.insertBefore(crosstab, node);
    // the crosstab modeler reads its measures from DataValues/RowData, each with a Field path
    Element crosstabMeasure = mXDONodeFactory.createElement("DataValues");
    crosstab.appendChild(crosstabMeasure);
    Element measureItem = mXDONodeFactory.createElement("RowData");
    crosstabMeasure.appendChild(measureItem);
    NodeList binding = node.getElementsByTagName("binding");
    if(binding.getLength() > 0)
      measureItem.appendChild(mXDONodeFactory.createElementWithChildText("Field", ((Element)binding.item(0)).getAttribute("select")));
    NodeList children = node.getChildNodes();
    int cnt = children.getLength();
    Node child = null;
    // Deep copies of all the field's children, including text nodes, follow the Field element
    // inside RowData.
    for(int i=0; i<cnt; i++) {
      child = children.item(i);
      if(child != null)
        measureItem.appendChild(child.cloneNode(true));
    }
    return crosstab;
  }

  /**
   * Renders a bound data value as an fo:inline. The path is made relative to the current repeat or
   * grouping context, and the result is placed by makeFormattedField.
   */
  public void visit(XDOField node)
  {
    this.preVisitProcess(node);
    // A field with conditional formatting is rendered as a crosstab unless the field or one of its
    // ancestors checked by the loop below is named "table", compared case-insensitively; the
    // crosstab visit then replaces the normal field output.
    XMLElement condf = XDODataUtility.checkConditionalFormatting(node);
    if(condf !=null) {
      String tag = node.getNodeName().toLowerCase();
      boolean needTransform = true;
      Node parent = (Node)node;
      do {
        if("table".equals(tag)) {
          needTransform = false;
          break;
        }
        tag = parent.getNodeName().toLowerCase();
        parent = parent.getParentNode();
      } while(parent != null);
      if(needTransform == true) {
        XDOCrosstab crosstab = transformToCrosstab(node);
        this.visit(crosstab);
        return;
      }
    }

    try
    {
      NodeList li = node.getElementsByTagName("binding");
      XMLElement parent = (XMLElement)mModelMgr.peek();

      XDOElement leaf = (XDOElement)li.item(0);

      String path = null;
      // Without a binding element, the text of the first Field descendant is used as the path.
      if(leaf==null)
      {
        sLog.fine("Visiting Field with no binding info!");
        NodeList li1 = node.getElementsByTagName("Field");
        leaf = (XDOElement)li1.item(0);
        path = leaf.getText();
      }
      else
      {
        path = leaf.getAttribute("select");
      }

      //keep the original binding path
      String fieldPath = path;

      NodeList formulaNodes = node.getElementsByTagName("formula");
      XMLElement formulaNode = null;
      if(formulaNodes!=null && formulaNodes.getLength() > 0)
        formulaNode = (XMLElement)formulaNodes.item(0);

      // Splits the path at its last "/". Example: "/DATA/ROW/AMOUNT" gives context "/DATA/ROW" and
      // name "AMOUNT". A path with no "/" makes substring throw, which the catch below logs, and
      // nothing is emitted.
      int lastInd = path.lastIndexOf("/");
      String currSelCtxPath = path.substring(0, lastInd);
      String fldName = path.substring(lastInd+1);

      // The type is looked up by the full binding path in the map filled from DataType elements.
      String fldType = (String)mModelMgr.getFieldTypeMap().get(path);

      RepeaterHelper rh = getRepeaterHelper();
      String cp = (rh!=null)?rh.getCurrentContextPath():null;
      String repeaterContext = null;
      String relativePath = ".";
      boolean bIsCurrGrouping = (rh!=null)?rh.isCurrentGrouping():false;

      if(cp!=null)
      {
        // A field bound to the repeat's own path becomes ".", unless the repeat is a grouping.
        if(cp.equals(path) && !bIsCurrGrouping)
          path = ".";
        else
        {
          //If the current is a grouping then we need to get an absolute path context instead
          //of the current-group()
          if("current-group()".equals(cp) && rh!=null)
            cp = rh.getCurrentContextAbsolutePath();

          // Offsets from the context to the field's parent path build the relative path: a
          // non-empty offset[1] is prefixed to the name, and a non-empty offset[2], minus its
          // first character, is prefixed with "/", the latter taking precedence.
          String[] diffs = XDOUtil.pathDifferenceOffsets(cp, currSelCtxPath);
          String pathWithOffSet = fldName;

          if(diffs[1].length()>0)
            pathWithOffSet = diffs[1] + fldName;
          if(diffs[2].length()>0)
            pathWithOffSet = diffs[2].substring(1)+"/"+fldName;

          if(rh!=null)
            repeaterContext = rh.getCurrentContextPath();

          // Inside a grouping, a number field takes a dot-based path to its value, or the first
          // member's value through current-group() when the context is current-group() itself; any
          // other type becomes "./" plus the last step of the path.
          if(bIsCurrGrouping)
          {
            String groupCtx = "current-group()";
            relativePath = "current-group()";
            String fieldName = BaseNodeHelper.getPathEnd(path);
            if(rh!=null && "number".equals(fldType))
            {
              if("current-group()".equals(cp))
                path = groupCtx+"/"+fieldName+"[1]";
              else
              {
                String parentpath = path.substring(0, path.lastIndexOf("/"));
                String[] pathOffsets = XDOUtil.pathDifferenceOffsets(cp, parentpath);
                String ctxPathField = pathOffsets[1].length()==0? groupCtx+pathOffsets[2]:groupCtx+"/"+pathOffsets[1];
                path = ctxPathField+"/"+fieldName+"[1]";
                if(rh!=null)
                {
                  //use a . based path
                  path = pathOffsets[1].length()==0? "."+pathOffsets[2]+"/"+fieldName:"./"+pathOffsets[1]+"/"+fieldName;
                }
              }
            }
            else
              path = "./"+BaseNodeHelper.getPathEnd(path);                
          }
          else
            path = pathWithOffSet;
        }
      }
      else
      {
        // With no repeater helper, the path is resolved against the for-each-group that encloses
        // the output parent.
        XslForEachGroup parentGroup = getParentGroupContext((XDOElement)parent);
        path=makeContextPath(parentGroup, path);
        sLog.fine("Check grouping context path: " + path + " ... ...");
      }

      XDOElement inline = mFoNodeFactory.createElement("inline");
      // The data object keeps the untouched binding path; the context path is recorded unless it
      // is "current-group()" or ".", and the type falls back to the registered field type when the
      // node sets none.
      XDODataUtility fieldData = BaseNodeHelper.copyProperties(node, inline);
      fieldData.setFieldPath(fieldPath);
      if(repeaterContext != null) {
        if(!(repeaterContext.equals("current-group()") || 
             ".".equals(repeaterContext)))
          fieldData.setContextPath(repeaterContext);
        fieldData.setRelativePath(relativePath);
      }

      if(formulaNode!=null)
        fieldData.setFormulaNode(formulaNode);

      if(fieldData.getType()==null || fieldData.getType().length()==0)
        fieldData.setType(fldType);

      String txtAlign = fieldData.getTextAlighment();
      // A field alignment is copied onto an enclosing fo:table-cell so the whole cell aligns, not
      // just the inline.
      if(txtAlign!=null && parent instanceof FoTableCell)
      {
        parent.setAttribute("text-align", txtAlign);
      }

      boolean bNeedBlock = false;
      FoBlock blk = null;
      // When the parent's last child is an fo:block, the field is written into that block. A block
      // owned by a text box whose display is not "inline" also requests a block of its own for the
      // field.
      Node lastNode = parent.getLastChild();
      if(lastNode  instanceof FoBlock)
      {
        blk = (FoBlock)lastNode;
        Object obj = blk.getUserObject();
        if(obj instanceof TextBoxHelper)
        {
          String dis = ((TextBoxHelper)obj).getDisplay();
          if(!"inline".equals(dis))
            bNeedBlock = true;
        }
      }

      XDOElement parentElem = (blk==null)?(XDOElement)parent:blk;

      if(rh!=null)
      {
        String bind = rh.getLastBinding();
        if(bind!=null)
        {
          // If the repeater's last binding equals its intersection with the path, the field lies
          // under that binding and is reduced to "./" plus its last step.
          if(bind.equals(XDOUtil.pathIntersect(bind,path)))
          {
            path = "./"+BaseNodeHelper.getPathEnd(path);
          }
        }
      }

      path = fieldData.getDerivedField(inline, path);

      // An alignment on the inline is also pushed to the grandparent when that is an
      // fo:table-cell.
      Node p = (Node)parent.getParentNode();
      String align = inline.getAttribute("text-align");
      if(align!=null && align.length()>0)
      {
        if(p instanceof FoTableCell)
          ((XDOElement)p).setAttribute("text-align", align);
      }

      // Content placed directly in an xsl:for-each-group always gets a wrapping block.
      if(parentElem instanceof XslForEachGroup)
        bNeedBlock = true;

      BaseNodeHelper.makeFormattedField(mFoNodeFactory, mXslNodeFactory, fieldData, inline, path, parentElem, bNeedBlock);

    }
    catch(Exception e)
    {
      // Any failure while building the field is printed and logged, and postVisitProcess still
      // runs.
      e.printStackTrace();
      sLog.info("Visiting node " + node.getTagName() + " failed!");
    }
    this.postVisitProcess(node);
  }


  /**
   * Repeat, header and footer nodes add no output of their own; their children write into the
   * current container, which for headers and footers is the static-content block pushed by the
   * page visit.
   */
  public void visit(XDORepeatWith node)
  {
    this.preVisitProcess(node);
    this.explore(node);
    this.postVisitProcess(node);
  }

  public void visit(XDOHeader node)
  {
    this.preVisitProcess(node);
    this.explore(node);
    this.postVisitProcess(node);
  }

  public void visit(XDOFooter node)
  {
    this.preVisitProcess(node);
    this.explore(node);
    this.postVisitProcess(node);
  }

  /**
   * A page break is an empty fo:block with break-before="page" appended to the current container;
   * nothing is pushed.
   */
  public void visit(XDOPageBreak node)
  {
    XMLElement top = (XMLElement)mModelMgr.peek();
    XDOElement block = mFoNodeFactory.createElement("block");
    block.setAttribute("break-before", "page");
    top.appendChild(block);
  }

  /**
   * IMG nodes produce no output, and their children are not explored.
   */
  public void visit(XDOIMG node) 
  {
	this.preVisitProcess(node);
    this.postVisitProcess(node);
  }

}
