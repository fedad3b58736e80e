/*
 * Base visitor that walks a template model tree and builds XSL-FO and XSLT output elements from
 * it. explore sends each element child to accept(this), which calls back the matching visit
 * overload. Those overloads append new nodes to the element on top of the model manager's stack
 * (peek). Container nodes are pushed before their children are explored and popped afterwards. The
 * stack, the repeater helper, the group context and the list of created repeat sections are shared
 * across calls. Most overloads only log or do nothing, and subclasses supply the real output.
 */
package oracle.xdo.template.online.engine.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.chart.ChartNodeFactory;
import oracle.xdo.template.online.model.chart.XDOGraph;
import oracle.xdo.template.online.model.chart.XDOLocalGridData;
import oracle.xdo.template.online.model.dom.XDOBinding;
import oracle.xdo.template.online.model.dom.XDOBody;
import oracle.xdo.template.online.model.dom.XDOBold;
import oracle.xdo.template.online.model.dom.XDOBr;
import oracle.xdo.template.online.model.dom.XDOCell;
import oracle.xdo.template.online.model.dom.XDOColumnCell;
import oracle.xdo.template.online.model.dom.XDODiv;
import oracle.xdo.template.online.model.dom.XDOFont;
import oracle.xdo.template.online.model.dom.XDOFooter;
import oracle.xdo.template.online.model.dom.XDOHeader;
import oracle.xdo.template.online.model.dom.XDOHeaderCell;
import oracle.xdo.template.online.model.dom.XDOIMG;
import oracle.xdo.template.online.model.dom.XDOItalic;
import oracle.xdo.template.online.model.dom.XDONodeFactory;
import oracle.xdo.template.online.model.dom.XDOObject;
import oracle.xdo.template.online.model.dom.XDOPara;
import oracle.xdo.template.online.model.dom.XDOProperty;
import oracle.xdo.template.online.model.dom.XDORepeatSection;
import oracle.xdo.template.online.model.dom.XDORepeatWith;
import oracle.xdo.template.online.model.dom.XDOSpan;
import oracle.xdo.template.online.model.dom.XDOTextBox;
import oracle.xdo.template.online.model.dom.XDOUnderline;
import oracle.xdo.template.online.model.fo.FoBlock;
import oracle.xdo.template.online.model.fo.FoFlow;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.fo.FoRoot;
import oracle.xdo.template.online.model.fo.FoStaticContent;
import oracle.xdo.template.online.model.shared.XDOColLabels;
import oracle.xdo.template.online.model.shared.XDODataValues;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDORowLabels;
import oracle.xdo.template.online.model.shared.XDOSharedNodeFactory;
import oracle.xdo.template.online.model.util.BaseNodeHelper;
import oracle.xdo.template.online.model.util.CrosstabHelper;
import oracle.xdo.template.online.model.util.NodeHelper;
import oracle.xdo.template.online.model.util.RepeaterHelper;
import oracle.xdo.template.online.model.util.TextBoxHelper;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOFilterHelper;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xdo.template.online.model.util.XDONodeInterface;
import oracle.xdo.template.online.model.util.XDOUtil;
import oracle.xdo.template.online.model.util.XDOVisitor;
import oracle.xdo.template.online.model.xsl.XslForEach;
import oracle.xdo.template.online.model.xsl.XslForEachGroup;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Abstract base for the concrete visitors: it implements the visitor interface of every model node
 * type, leaves the two overloads for XDONodeInterface and Document abstract, and holds the shared
 * builders and helpers they use.
 */
public abstract class XDOAbstractNodeVisitor extends XDOVisitor
  implements XDODocument.Visitor,
             XDOElement.Visitor,
             XDODataValues.Visitor,
             XDOColLabels.Visitor,
             XDORowLabels.Visitor,
             XDOCell.Visitor,
             XDOHeaderCell.Visitor,
             XDOColumnCell.Visitor,
             XDOLocalGridData.Visitor,
             XDOBinding.Visitor,
             XDOIMG.Visitor,// for page number, total page, date time
             XDODiv.Visitor,
             XDOSpan.Visitor,
             XDOPara.Visitor,
             XDOBold.Visitor,
             XDOItalic.Visitor,
             XDOUnderline.Visitor,
             XDOFont.Visitor,
             XDOBr.Visitor,
             XDOTextBox.Visitor,
             XDOObject.Visitor,
             XDORepeatSection.Visitor,
             XDOProperty.Visitor
{

  /**
   * The same object as the model passed to the constructor, cast to the concrete manager; it
   * supplies the output stack (peek, push, pop), the XSL-FO document and the field-type map.
   */
  protected XDOModelStateManager mModelMgr;
  /**
   * When true, preVisitProcess includes every attribute of the node in the opening tag text.
   */
  protected boolean bShowAttributes = true;
  /**
   * Filled by isLeafElement from a Property whose key is "title"; it is only overwritten, never
   * cleared, so it keeps the last title found.
   */
  protected String cachedText = null;
  
  /**
   * Used by visit(XDOIMG) when the helper's font-size stack is empty or its top entry is empty.
   */
  protected String mDefaultFontSize = "10pt";
  
  protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template.online.engine.util");
  
  /**
   * The five factories are set only by the model constructor; the no-argument constructor leaves
   * them null, so any method that creates nodes needs the other constructor.
   */
  protected FoNodeFactory mFoNodeFactory;
  protected XslNodeFactory mXslNodeFactory;
  protected XDONodeFactory mXDONodeFactory;
  protected ChartNodeFactory mChartNodeFactory;
  protected XDOSharedNodeFactory mSharedNodeFactory;

  /**
   * Tracks the nesting of repeat sections; visit(XDORepeatSection) creates it when it is absent or
   * when the section sits directly under the body, and clears it once no enclosing loop remains.
   */
  private RepeaterHelper mRepeaterHelper;
  
  /**
   * Owner document for the fo:page-number, fo:inline and xsl:value-of elements built in
   * visit(XDOIMG).
   */
  protected XMLDocument mXslfoDoc = null;
  
  /**
   * Set from outside through setGroupContext; only getParentRepeaterPath and getGroupContext read
   * it.
   */
  private XslForEachGroup mGroup = null;
  /**
   * Every for-each or for-each-group that visit(XDORepeatSection) builds from a select is appended
   * here and never removed, so the count only grows over a visitor's life.
   */
  List<XDOElement> mRepeatSections = new ArrayList<XDOElement>();

  // input template dom
  protected XDOElement mRoot = null;
  
  /**
   * Constructor
   */
  protected XDOAbstractNodeVisitor()
  {
  }

  /**
   * The model must be an XDOModelStateManager, or the cast throws ClassCastException; the file
   * writer, the indent and the factories are all taken from it.
   */
  protected XDOAbstractNodeVisitor(IModelStateManager model)
  {
    super(model);

    mModelMgr = (XDOModelStateManager) model;
    mFileWriter = mModelMgr.getFileWriter();
    setIndent(model.getIndent());

    mFoNodeFactory = (FoNodeFactory)mModelStateManager.getFoNodeFactory();
    mXslNodeFactory = (XslNodeFactory)mModelStateManager.getXslNodeFactory();
    mXDONodeFactory = (XDONodeFactory)mModelStateManager.getXDONodeFactory();
    mSharedNodeFactory = (XDOSharedNodeFactory)mModelStateManager.getSharedNodeFactory();
    mChartNodeFactory = (ChartNodeFactory)mModelStateManager.getChartNodeFactory();
    // mModelMgr is assigned again from the inherited mModelStateManager, which the factory lookups
    // above also use.
    mModelMgr = (XDOModelStateManager) mModelStateManager;
    mXslfoDoc = mModelMgr.getXslfoDocumentNode();
  }


  public int getNumberOfRepeatSections()
  {
    return mRepeatSections.size();
  }
  
  public void setRootNode(XDOElement root) {
    mRoot = root;
  }

  public XDOElement getRootNode() {
    return mRoot;
  }
  
  public XDOModelStateManager getModelStateManager()
  {
    return mModelMgr;
  }
  

  public void setGroupContext(XslForEachGroup group)
  {
    mGroup = group;
  }
  
  public XslForEachGroup getGroupContext()
  {
    return mGroup;
  }
  
  public String getParentRepeaterPath()
  {
    // Without a group context the result is a single space, not null or empty; with one it is the
    // group's select attribute.
    String select = " ";
    if(mGroup != null)
      select = mGroup.getAttribute("select");
    return select;
  }  

  /**
   * Utility method
   */
  protected Node getFirstChildByName(Node node, String name)
    throws XDOEngineException
  {
    // A null node, or a node with no children at all, throws; a node whose children exist but have
    // no match returns null. Only direct children are scanned, and the first match in document
    // order wins.
    if (node == null)
    {
      // should never see this
      throw new XDOEngineException ("Current node " + name + " is null!");
    }
    
    Node child = node.getFirstChild();
    
    if (child == null)
    {
      String errMsg = "Required child elements " + name + " from parent " + node.getNodeName() + " are missing! ";
      sLog.warning(errMsg);
      throw new XDOEngineException(errMsg);
    }
    
    Node result = null;
    while (child != null)
    {
      if (child.getNodeName().equals(name))
      {
        result = child;
        break;
      } 
      else
        child = child.getNextSibling();
    }
    return result;
  }


  protected XDOElement makeCell(String selectPath)
  {
    // Builds a shared-factory Cell that holds one XSL-factory value-of whose select is selectPath;
    // for example makeCell("AMOUNT") gives a Cell wrapping a value-of with select="AMOUNT".
    XDOElement cell = mSharedNodeFactory.createElement("Cell");
    XDOElement valOf = mXslNodeFactory.createElement("value-of");
    cell.appendChild(valOf);
    valOf.setAttribute("select", selectPath);
    return cell;
  }
  

  /**
   * Explore and visit each of the children of the current node
   */
  public void explore(Node node) {

    mModelMgr.peek();
    // Only element children are dispatched; text and comment nodes fail the type check and are
    // stepped over.
    Node child = node.getFirstChild();
    // An exception from any child ends the loop, so the siblings after it are not visited, and it
    // is logged instead of rethrown.
    try {
      while (child != null) {

        if (child.getNodeType() == Node.ELEMENT_NODE) {
          ((XDONodeInterface)child).accept(this);
        }
        child = child.getNextSibling();
      }
    } catch (Exception e) {
      e.printStackTrace();
    
      // child still points at the node whose visit threw, because it only advances after accept
      // returns. A Cell outside a Row is logged as a warning, and every other failure is logged as
      // severe.
      String childParentName = child.getParentNode().getNodeName();
      String childName = child.getNodeName();
      if ("Cell".equals(childName) && !"Row".equals(childParentName))
      {
        sLog.warning("Current Node: " + childName);
        sLog.warning("Parent Node: " + childParentName);
      }
      else
      {
        sLog.severe("Exploring failed at " + node.getNodeName() + ", for child " + childName);
      }
    }
  }


  /**
   * Insert the opening tag
   */
  protected void preVisitProcess(Node node) {
    // Builds the opening tag text; for a node with attributes a and b it becomes <Tag a="1" b="2"
    // >. A document node never gets attributes, and any other node must be an XDOElement for the
    // cast.
    String tag = node.getNodeName();
    String suffix = ">";
    // for root
    if (node.getNodeType() != Node.DOCUMENT_NODE &&
        bShowAttributes) {
      suffix = getAttributes((XDOElement)node) + suffix;
    }
    
    tag = "<" + tag + suffix;
    tag = indentation(tag);
    // Raising mLevel makes nested tags indent one step deeper; postVisitProcess lowers it first,
    // so the two calls must stay paired.
    mLevel++;
  }

  /**
   * Insert the ending tag
   */
  protected void postVisitProcess(Node node) {
    mLevel--;
    String tag = node.getNodeName();
    tag = "</" + tag + ">";
    tag = indentation(tag);
  }

  public void visit(XDOElement node) {

    sLog.finer("Visiting XDOElement node...");
  }

  /**
   * The W3C node-type overloads from here on emit nothing into the output and only log a warning.
   */
  public void visit(ProcessingInstruction node)
  {
    sLog.warning("Visiting ProcessingInstruction...");
  }

  public void visit(org.w3c.dom.Element node)
  {
    sLog.warning("Visiting Element...");
  }

  public void visit(org.w3c.dom.Text node)
  {
    sLog.warning("Visiting Text node...");     
  }
  
  public void visit(org.w3c.dom.Attr node)
  {
    sLog.warning("Visiting Attr node...");
  }

  public void visit(org.w3c.dom.Comment node)
  {
    sLog.warning("Visiting Comment node...");
  }

  public void visit(org.w3c.dom.CharacterData node)
  {
    sLog.warning("Visiting CharacterData node...");
  }

  public void visit(org.w3c.dom.CDATASection node)
  {
    sLog.warning("Visiting CDATASection node...");
  }

  public void visit(org.w3c.dom.DocumentType node)
  {
    sLog.warning("Visiting DocumentType...");
  }

  public void visit(org.w3c.dom.DocumentFragment node)
  {
    sLog.warning("Visiting DocumentFragment...");
  }

  public void visit(org.w3c.dom.Entity node)
  {
    sLog.warning("Visiting Entity...");
  }

  public void visit(org.w3c.dom.EntityReference node)
  {
    sLog.warning("Visiting EntityReference...");  
  }

  public void visit(org.w3c.dom.Notation node)
  {
    sLog.warning("Visiting Notation...");  
  }

  public void visit(XDOObject node)
  {
    sLog.warning("Visiting XDOObject...Should not be called!");
  }

  public void visit(XDOIMG node)
  {
      
    sLog.finer("Visiting XDOIMG in XDOAbstractVisitor...");
    
    // The helper is looked for first on the current output element and then on the image node
    // itself; only a TextBoxHelper is accepted.
    XDOElement current = (XDOElement)mModelMgr.peek();
    Object obj = current.getUserObject();
    if (obj == null)
      obj = node.getUserObject();
      
    TextBoxHelper helper = (obj instanceof TextBoxHelper)
                           ? (TextBoxHelper)obj : null;
    String styleClass = node.getAttribute("class");
    // Without a helper or a non-empty class attribute nothing is appended, only a warning is
    // logged.
    if (helper == null || 
        styleClass == null || styleClass.length() <= 0)
    {
     sLog.warning("No page number, page total, date, or time is defined.");
    }
    else
    {
      // find the font-size
      Stack<String> fontStack = helper.getFontSizeStack();
      // The font size is the top of the helper's font-size stack; when that stack is empty or its
      // top is empty, "10pt" is used.
      String fntSize = fontStack.isEmpty() ? null : helper.getFontSizeStack().peek();
      if (fntSize == null || fntSize.length() == 0)
        fntSize = mDefaultFontSize;
      
      // page total
      if (styleClass.indexOf("inline_obj_page_total") >= 0
          || styleClass.indexOf("inline_obj_num_pages") >= 0)
      {
        Element elem = mXslfoDoc.createElement("fo:page-number-citation");
        // set the currently assumed ref-id
        elem.setAttribute("ref-id", "xdofo:lastpage-joinseq");
        current.appendChild(elem);
        elem.setAttribute("font-size", fntSize);
      }
      // page number
      else if (styleClass.indexOf("inline_obj_page_number") >=0)
      {
        Element pageNumber = mXslfoDoc.createElement("fo:page-number");
        // append the page number to the current node
        current.appendChild(pageNumber);
        // set the font size
        pageNumber.setAttribute("font-size", fntSize);
      }
      // date or time
      else
      {
         // date or time node ?
        String mask = null;
        // The format style defaults to "ms" and is then replaced by the helper's date style or
        // time style.
        String style = "ms";
        boolean isDateFormat = false;
        
        if (styleClass.indexOf("inline_obj_date") >=0)
        {
          mask = helper.getDateFormatMask();
          style = helper.getDateFormatStyle();
          isDateFormat = true;
        }
        else
        {
          // default to time
          if (styleClass.indexOf("inline_obj_time") >=0)
            mask = helper.getTimeFormatMask();
          style = helper.getTimeFormatStyle();
        }
    
        if (mask != null)
        {
          Element inline = mXslfoDoc.createElement("fo:inline");
          inline.setAttribute("font-size", fntSize);
          current.appendChild(inline);
    
          String formatFunc = "xdoxslt:ms_format_date";
          // The style "oracle" selects xdo_format_date; any other style selects ms_format_date.
          if (style.equals("oracle"))
            formatFunc = "xdoxslt:xdo_format_date";
          
          // With mask MM/dd/yyyy and style ms the select becomes
          // xdoxslt:ms_format_date($_XDOXSLTCTX, xdoxslt:sysdate_as_xsdformat(), 'MM/dd/yyyy');
          // the mask is inserted verbatim between single quotes.
          String sel = formatFunc + "($_XDOXSLTCTX, " + "xdoxslt:sysdate_as_xsdformat" + "(), " + "'" + mask + "'" + ")";
          Element valOf = mXslfoDoc.createElement("xsl:value-of");
          valOf.setAttribute("select", sel);
          // also add this attribute to identify actual field
          valOf.setAttribute("xdofo:field-name", sel);
          inline.appendChild(valOf);
        }
      }   // end of date/time
    }
    
  }


  public void visit(XDOBinding node)
  {
    sLog.warning("Visiting XDOBinding...");
  }

  public void visit(XDODataValues node)
    throws XDOEngineException
  {
    sLog.warning("Visiting XDODataValues...");
  }

  protected String getAttributes(XDOElement elem)
  {
    // Starts from a single space and appends name="value" plus a space for each attribute, so
    // attributes a=1 and b=2 give " a="1" b="2" "; values are not escaped.
    String attrs = " ";
    NamedNodeMap nl = elem.getAttributes();
    int len = nl.getLength();
    for (int j=0; j<len; j++)
    {
      Attr at = (Attr)nl.item(j);
      if (at != null)
        attrs += at.getName() + "=\"" + at.getValue() + "\" ";
    }
    return attrs;
  }


  /**
   * The crosstab, cell and inline-formatting overloads below have empty bodies: they neither
   * explore children nor emit output, so a subclass that needs their subtree must override them
   * and call explore.
   */
  public void visit(XDORowLabels node) 
    throws XDOEngineException
  {
  }

  public void visit(XDOColLabels node)
    throws XDOEngineException
  {
  }

  public void visit(XDOCell node)
  {
  }


  public void visit(XDOHeaderCell node) 
  {
  }

  public void visit(XDOColumnCell node)
  {
  }

  public void visit(XDODiv node)
  {
  }


  public void visit(XDOSpan node)
  {
  }

  public void visit(XDOBold node)
  {
  }

  public void visit(XDOPara node)
  {
  }

  public void visit(XDOItalic node)
  {
  }

  public void visit(XDOUnderline node)
  {
  }

  public void visit(XDOFont node)
  {
  }

  public void visit(XDOTextBox node)
  {
  }

  public void visit(XDOBr node)
  {
  }

  /**
   * Each concrete visitor must handle generic model nodes and the document node itself.
   */
  public abstract void visit(XDONodeInterface node);

  public abstract void visit(Document node);

  public void visit(XDOGraph node)
  {
    sLog.warning("Visiting XDOGraph...");
  }

  public void visit(XDOLocalGridData node)
  {
    sLog.warning("Visiting XDOLocalGridData...");
  }

  protected List processEmbeddedItems(XDOElement srcNode, XDOElement cell, String exclude)
  {
    NodeList nodeList = srcNode.getChildrenByTagName("Property");
    
    List embList = new ArrayList();  // empty upon return if no embed item
    
    
    nodeList.getLength();
    XDOElement retElem = null;
    // Walks the direct children of srcNode: Property children become attributes on cell, other
    // element children are returned in document order, and text nodes are skipped.
    Node n = srcNode.getFirstChild();
    while (n != null)
    {
      if (n.getNodeType() == Node.TEXT_NODE)
      {
        n = n.getNextSibling();
        continue;
      }
        
      if (n.getNodeName().equals("Property"))
      {
        XDOElement prop = (XDOElement)n;
        String name = prop.getAttribute("key");
        String val = prop.getAttribute("value");
        // width and height go through dpiConversion, and padding, border and margin through
        // convertCompoundMeasure; any other key keeps its value as given.
        if (name != null && (name.equals("width")
                        || name.equals("height")))
        {
          val = BaseNodeHelper.dpiConversion(val);
        }
        else if (name.equals("padding")
                 || name.equals("border")
                 || name.equals("margin"))
        {
          val = XDODataUtility.convertCompoundMeasure(val);
        }
        // The excluded key is converted but never written to cell; a null exclude writes every
        // Property.
        if (exclude == null || (!exclude.equals(name)))
          cell.setAttribute(name, val);
      }
      else if (n != null && n.getNodeType() == Node.ELEMENT_NODE)
      {
        embList.add(n);
      }
      n = n.getNextSibling();
      
    } // end of while
    return embList;
  }

  protected String getPropertyValueByKey(XDOElement srcNode, String keyName) throws XDOEngineException
  {
    // Returns the value of the first Property child whose key equals keyName, or null when there
    // is none.
    NodeList nl = srcNode.getChildrenByTagName("Property");
    int len = nl.getLength();
    for (int i=0; i<len; i++)
    {
      XDOElement prop = (XDOElement)nl.item(i);
      if (prop.getAttribute("key").equals(keyName))
        return prop.getAttribute("value");
    }
    return null;
  }



  protected boolean isLeafElement(XDOElement elem)
  {
    // Returns false at the first element child that is not a Property, so title properties after
    // it are never read; when several titles come first, the last one ends in cachedText.
    NodeList nodeList = elem.getChildNodes();
    int len = nodeList.getLength();
    for (int i=0; i<len; i++)
    {
      Node node = nodeList.item(i);
      if (node instanceof XDOElement)
      {
        // non Property nodes are found, return false
        if (!((XDOElement)node).getTagName().equals("Property"))
        {
          return false;  
        }
        else
        {
          // find the title node
          if (((XDOProperty)node).getAttribute("key").equals("title"))
          {
            cachedText = ((XDOProperty)node).getAttribute("value");
          }
          
        }
      }
    }
     
    // return true when no more Property nodes are found
    return true;
  }





  // override at sub class level as necessary ...
  public void visit(XDOProperty node)
  {
    Node propertyParent = node.getParentNode();
    // Properties under a header, a footer or a Page are dropped here and set nothing.
    if ((propertyParent instanceof XDOHeader)
        || (propertyParent instanceof XDOFooter)) {
      return;
    }

    // skip local properties, currently not applicable.
    if (node.getParentNode().getNodeName().equals("Page"))
      return;

    // The property lands on the current top of the output stack, not on the node's own parent.
    XDOElement elem = (XDOElement)mModelMgr.peek();

    String key = node.getAttribute("key");
    String val = node.getAttribute("value");
    
    // A filter is stored on the element's BaseNodeHelper through setNodeFilter instead of becoming
    // an attribute, and this happens even when its value is empty.
    if ("filter".equals(key))
    {
      Object helper = elem.getUserObject();
      if (helper instanceof BaseNodeHelper)
        ((BaseNodeHelper)helper).setNodeFilter(val);
      return;
    }

    // block element - id and child?
    if (elem instanceof FoBlock) {
      // get parent fo node
      Node parent = elem.getParentNode();
      // parent is *not* static content or flow
      if (!(parent instanceof FoStaticContent || parent instanceof FoFlow))
        ;
      else {
        // static content skips height and first/last page display
        if (parent instanceof FoStaticContent) {
          if ("height".equals(key)
              || "showInFirstPage".equals(key)
              || "showInLastPage".equals(key)) {
            return;
          }
          elem = (XDOElement)parent;
        } else {
          elem = (XDOElement)parent;
        }
      }
    }

        // a page break before is not set as an attribute
        if ("break-before".equals(key) && "page".equals(val))
          return;

    // Empty values are dropped from here on, after the filter, block and page-break checks.
    if (val.length() == 0)
      return;

        // for image height, width
        if ( "height".equals(key)
             || "width".equals(key))
          val = BaseNodeHelper.dpiConversion(val);

    // Keys beginning with dateFormat, timeFormat or display are never written as attributes.
    if (key.startsWith("dateFormat")
        || key.startsWith("timeFormat")
        || key.startsWith("display")) {
      elem.getUserObject();
    }
    // alt text goes to the xdofo alt attribute
    else {
      // alt is renamed xdofo:alt; every other key becomes an attribute name exactly as given.
      if ("alt".equals(key)) {
        key = "xdofo:alt";
      }
      elem.setAttribute(key, val);

    }
  }

  // create the for-each or for-each-group node of a repeater
   public XDOElement createRepeater(XDORepeatWith node, BaseNodeHelper helper){

     // A null helper returns null; visit(XDORepeatSection) then takes its fallback branch as if
     // the section had no select.
     if (helper == null)
     {
       sLog.severe("NodeHelper is null for node " + node.getNodeName() + " !");
       return null;
     }
     
     // CrosstabHelper needs to collect necessary information prior to create labels
     if (helper.getHelperType() == 120)
     {
       CrosstabHelper crosstabHelper = (CrosstabHelper)helper;
      
       NodeList prps = node.getChildrenByTagName("Property");
       boolean isRow = (node.getParentNode() instanceof XDORowLabels);
       
       int len = prps.getLength();
       for (int i = 0; i < len; i++)
       {
         XDOElement prop = (XDOElement)prps.item(i);
         String key = prop.getAttribute("key");
         if (key != null && key.length() > 0)
         {
            if (key.equals("text-align"))
            {
              String val = prop.getAttribute("value");
              crosstabHelper.addLabelTextAlign(isRow, val);
            }
         }
       }
     }
     
     XDOBinding binding = node.getValidBinding();
     String bindName = binding != null ? binding.getAttribute("select") : null;
     
     // A RepeaterHelper records the binding path even when it is null; a repeater under column
     // labels also adds it as a column path.
     if (helper instanceof RepeaterHelper)
     {
       ((RepeaterHelper)helper).addBinding(bindName);
     }
     
     if (bindName != null && bindName.length() > 0)
     {
        Node parent = node.getParentNode();
        if (parent instanceof XDOColLabels)
        {
          helper.addColumnPath(bindName);
        }
     }
     
     
    String val = node.getAttribute("group");
     
     // The helper bookkeeping above has already run when a missing binding makes the method return
     // null.
     if (bindName == null)
     {
      // should never see this
      sLog.severe("No binding is specified for " + node.getNodeName() + "!");
      return null;
     }
      
     // determine sort order here ...
     String sortSel = binding.getAttribute("sorting");
    // Sorting is on when sorting="true" or sortOrder is ascending or descending; sorting="true"
    // with no valid order falls back to ascending, while sorting="false" with
    // sortOrder="descending" still sorts descending.
    boolean bSort = sortSel != null && sortSel.equals("true");
    String sortOrder = binding.getAttribute("sortOrder");
    if ("ascending".equals(sortOrder)
        || "descending".equals(sortOrder))
      bSort = true;
    else if (bSort) 
      sortOrder  = "ascending";

    // group="true" gives a for-each-group whose group-by is NodeHelper.getPathEnd(bindName), the
    // same value later used as the sort key; anything else gives a plain for-each.
    boolean bGroup = "true".equals(val);
    String instruction = bGroup ? "for-each-group" : "for-each";
    
    // create the node

    XDOElement forEach = mXslNodeFactory.createElement(instruction); 

    String leafName = NodeHelper.getPathEnd(bindName); 

      if (bGroup)
      {
        // set group name
        forEach.setAttribute("group-by", leafName);
      }

    // if current grouping is set, then group-by="JOB"
    // select="current-group()"
    //    else
    //      select="/.../LIST_G_JOB/G_JOB"
    
    // If nested, then set to parent context's current()
    String repeatSel = bGroup ? node.getAttribute("select") : bindName;
    
    // With a helper but no current context path, a level of 0 or more replaces the select with
    // current-group() or current(), depending on the helper's grouping flag; a negative level
    // keeps it.
    RepeaterHelper repeaterHelper = getRepeaterHelper();
    if (repeaterHelper != null)
    {
      String currContext = repeaterHelper.getCurrentContextPath(); // current-group()/../..
      
      if (currContext == null)
      {
        boolean bCurrGroup = false;
        
        // at style checker(engine) level check the repeaterHelper
        bCurrGroup = repeaterHelper.isCurrentGrouping();
        
        int level = repeaterHelper.getCurrentLevel();
        if (level >= 0)
        {
          repeatSel = bCurrGroup ? "current-group()" : "current()";
        }
      } 
      else if (currContext != null 
          && repeatSel != null && currContext.length() > 0)
      {
        // With a context path, if extractMaxCommonPath returns /a/b for context /a/b and select
        // /a/b/c, and the variable is V, the select becomes $V/c; if the common prefix is not the
        // context, it becomes just $V.
        List paths = new ArrayList();
        paths.add(currContext);
        paths.add(repeatSel);
        String path = XDOUtil.extractMaxCommonPath(paths);
        int len = path.length(); // /a/b
        
        if (repeatSel.substring(0, len).equals(currContext))
        {
          repeatSel = "$" + repeaterHelper.getCurrentRepeaterVariable() + repeatSel.substring(len, repeatSel.length());
        }
        else
        {
          repeatSel = "$" + repeaterHelper.getCurrentRepeaterVariable(); 
        }
      }
    }
    forEach.setAttribute("select", repeatSel);


    // The sort child sorts by the leaf name in the chosen order; data-type is set only when the
    // field-type map, keyed by the full binding path, gives number or date.
    if (bSort){
      XDOElement sort = mXslNodeFactory.createElement("sort");
      sort.setAttribute("select", leafName);
      sort.setAttribute("order", sortOrder);

      // data-type from the path-to-datatype mapping
      Map<String, String> dataTypeMap = mModelMgr.getFieldTypeMap();
      String dataType = dataTypeMap.get(bindName);
  
      if ("number".equals(dataType)
          || "date".equals(dataType))
        sort.setAttribute("data-type", dataType);
        

      forEach.appendChild(sort);
    }
    // using current grouping
    String useCurrentGroup = binding.getAttribute("grouping");
    // The binding's grouping attribute only produces a log entry and changes nothing in the
    // output.
    if (useCurrentGroup == null || useCurrentGroup.equals("false"))
    {
      sLog.fine("Not using group?");
    }
    
    // The helper travels as the user object of the new loop element, where later code reads it
    // back.
    forEach.setUserObject(helper);
    return forEach;
  } // createRepeater



  public XDOElement getParentLoopContext(XDOElement currentNode)
  {
    // Walks upward from currentNode itself to the nearest for-each or for-each-group, returning
    // null when an FoRoot comes first; it stops only at one of these.
    XDOElement elem = currentNode;
    while (!(elem instanceof XslForEachGroup) && !(elem instanceof XslForEach))
    {
      if (elem instanceof FoRoot)
      {
        return null;
      }
      elem = (XDOElement)elem.getParentNode();
    }
    return elem;
  }
  
  public XslForEachGroup getParentGroupContext(XDOElement currentNode)
  {
    // Like getParentLoopContext, but a plain for-each is passed over, so only a for-each-group or
    // FoRoot stops the walk.
    XDOElement elem = currentNode;
    while (!(elem instanceof XslForEachGroup))
    {
      if (elem instanceof FoRoot)
      {
        return null;
      }
      elem = (XDOElement)elem.getParentNode();
    }
    elem.getUserObject();
    
    return (XslForEachGroup)elem;
  }

  public String makeContextPath(XslForEachGroup elem, String path)
  {
    if (elem != null)
    {
      // A parent select of /a/b turns path /a/b/c into current-group()/c. A null or shorter path
      // is logged and returned unchanged, and so is a path with another prefix; a null elem also
      // returns the path as is.
      String parentPath = elem.getAttribute("select");
      // current-group()
      int len = parentPath.length(); // /a/b
      if (path == null || len > path.length())
      {
        sLog.severe("Child path length should be always larger than parent's");
        return path;
      }
      else if (parentPath.equals(path.substring(0, len)))
        path = "current-group()" + path.substring(len);
    }
    return path;   
  }


  public void setRepeaterHelper(RepeaterHelper helper)
  {
    mRepeaterHelper = helper;
  }
  
  public RepeaterHelper getRepeaterHelper()
  {
    return mRepeaterHelper;
  }
  
  public void visit(XDORepeatSection node)
  {
    // Raises the tag indent level, which postVisitProcess at the end lowers again.
    preVisitProcess(node);
    
    XMLElement repeaterParent = (XMLElement)node.getParentNode();
    RepeaterHelper helper = getRepeaterHelper();
    
    // A section directly under the body always gets a fresh helper, so each top-level section
    // starts its own nesting.
    if (helper == null ||
        (repeaterParent instanceof XDOBody))
    {
      helper = new RepeaterHelper(mXslNodeFactory);
      setRepeaterHelper(helper);
    }
  
    // The new loop or block is appended to the current top of the output stack.
    XMLElement parent = mModelMgr.peek();
    
  
    // create for-each, for-each-group node
    String select = node.getAttribute("select");
    XDOElement repeatSection = null;
    // currently only nested page-break is supported
    XDOElement pageBreak = null;
    
    String val = node.getAttribute("group");
  
      // createRepeater runs only for a non-empty select; a null result, from a missing binding or
      // helper, falls to the block branch below.
      if (select != null && select.length() > 0)
        repeatSection = createRepeater(node, helper);
      if (repeatSection != null)
      {
  
        mRepeatSections.add(repeatSection);
  
        // create variable - current group
        helper.setCurrentRepeaterContext(repeatSection);
  
        int level = helper.getCurrentLevel();
        // A nesting level of 4 or more is only logged; processing goes on.
        if (level >= 4)
        {
          sLog.severe("The repeat section level " + helper.getCurrentLevel() + " exceeds " + 4);
        }
        String varName = helper.getCurrentRepeaterVariable();
        boolean isGrouping = helper.isCurrentGrouping();
  
        String selRef = isGrouping ? "current-group()" : "current()";
        // check if page-break is specified
        NodeList children = node.getChildrenByTagName("Property");
        int len = children.getLength();
        for (int i=0; i<len; i++)
        {
          XDOElement elem = (XDOElement)children.item(i);
          String key = elem.getAttribute("key");
          // The length check keeps substring(0, 6) in range; the first break- property with value
          // page wraps a block carrying that attribute in an if on position() != 1, so the break
          // comes before every iteration except the first.
          if (key.length() > 5 && key.substring(0, 6).equals("break-"))
          {
            String val2 = elem.getAttribute("value");
            if ("page".equals(val2))
            {
              pageBreak = mFoNodeFactory.createElement("block");
              pageBreak.setAttribute(key, val2);
              
              XDOElement test = mXslNodeFactory.createIfElementWithTestAndChild(
                                  "position() != 1",
                                  pageBreak);
              repeatSection.appendChild(test);
              break;
            }
          }
        }
  
        
        // The variable holding current-group() or current() is appended after any page-break test,
        // so it is declared inside the loop before the children explored later.
        XDOElement currGroup = mXslNodeFactory.createVariableWithNameAndSelect(varName, selRef);
      
        repeatSection.appendChild(currGroup);
      }
      else
      {
        // create for-each - override the current() ?
        repeatSection = mFoNodeFactory.createElement("block");
        // Without a select, a plain fo block is used; inside a repeater (level 0 or more) that
        // level's grouping flag is reset and the block becomes a for-each over the enclosing
        // repeater's variable, while level -1 keeps the block.
        int lvl = helper != null ? helper.getCurrentLevel() : 0;
        // a section without select outside any repeater has no level to reset (-1)
        if (lvl >= 0)
          helper.setCurrentGrouping(lvl, false);
        // reset grouping
        String varName = null;
        if (lvl >= 0) // first global repeating section
          varName = "$" + helper.getCurrentRepeaterVariable();

        if (varName != null)
          repeatSection = mXslNodeFactory.createElementWithSelect("for-each", varName);
      }
  
        // select="current()/MYELEMENT" at this point
        repeatSection.setUserObject(helper);
        // Pushing the new element makes the children explored next append inside it.
        parent.appendChild(repeatSection);
        mModelMgr.push(repeatSection);
  
        //explore children
        explore(node);
  
        // When the section was appended directly to an FoFlow, one entry more than this method
        // pushed is popped.
        if (parent instanceof FoFlow)
          mModelMgr.pop(); // to undo
      
        mModelMgr.pop();

        // Walks from the new stack top up to the FoFlow; only if no for-each or for-each-group
        // lies on that path is the helper cleared, so the next top-level section gets a new one.
        // The walk stops only at an FoFlow.
        XMLElement ancester = mModelMgr.peek();
        boolean bHasRepeatSection = false;
        while (!(ancester instanceof FoFlow))
        {
          if (ancester instanceof XslForEach || ancester instanceof XslForEachGroup)
          {
            bHasRepeatSection = true;
            break;
          }
          ancester = (XMLElement)ancester.getParentNode();
        }
          
        // only when no nested repeat section exists ...
        if (!bHasRepeatSection)
          setRepeaterHelper(null);
      
        // The local helper stays usable here even after the field has been cleared.
        int lvl = helper.getCurrentLevel();
        
        // For a top-level section (level 0) the filter predicate built from the node is appended
        // directly after the loop's select string.
        if (lvl == 0 && repeatSection != null)
        {
          // for each top level repeat-section 
          String sel = repeatSection.getAttribute("select");

          BaseNodeHelper bn = (BaseNodeHelper)repeatSection.getUserObject();
          String filter = bn != null ? bn.getNodeFilter() : null;

          Map<String, String> fmap = mModelMgr.getFieldTypeMap();
          String pred = XDOFilterHelper.createFilterPredict(node, sel, fmap);
          // add filter
          repeatSection.setAttribute("select", sel + pred);
        }
        // Lowers the helper's level to undo the nesting this section added, before the closing tag
        // level is restored.
        helper.decrementLevel();
      postVisitProcess(node); 
    }// repeat-section


} // end of class
