package oracle.xdo.template.online.model.util;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.xdo.template.online.model.api.IModelStateManager;
import oracle.xdo.template.online.model.api.XDOReportContext;
import oracle.xdo.template.online.model.chart.ChartNodeFactory;
import oracle.xdo.template.online.model.cube.XslTemplateFactory;
import oracle.xdo.template.online.model.dom.XDONodeFactory;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.shared.XDOSharedNodeFactory;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The state of one run: the template document, the stylesheet being generated (xsl:stylesheet
 * holding the attribute-set template _XDOATTRIBUTESET and the root template match="/"), the node
 * factories of both, the stack of output nodes the visitors append to, the field types and the
 * named templates already generated.
 */
public class XDOModelStateManager implements IModelStateManager
{
  private static final String ATTR_SETS_TEMPLATE = "_XDOATTRIBUTESET";

  private XDOReportContext mContext;
  private XDODocument mDomDoc;
  private XDODocument mXslfoDoc;
  private XDOElement mStylesheet;
  private XDOElement mRootTemplate;

  private FoNodeFactory mFoFactory;
  private XslNodeFactory mXslFactory;
  private XDONodeFactory mXDOFactory;
  private XDOSharedNodeFactory mSharedFactory;
  private ChartNodeFactory mChartFactory;

  private Stack<XMLNode> mStack = new Stack<XMLNode>();
  private XDOElement mCurrentNode;
  private Map<String,String> mFieldTypes = new HashMap<String,String>();
  private Set<String> mTemplates = new HashSet<String>();
  private Map<String,Integer> mAttrSetCounts = new HashMap<String,Integer>();
  private List<String> mPositionalFilters = new ArrayList<String>();
  private boolean mNeedTopElements = false;
  private Writer mFileWriter = null;

  /**
   * @param context the run's context (parameters and template resources)
   */
  public XDOModelStateManager(XDOReportContext context)
  {
    mContext = context;
    mDomDoc = new XDODocument(this);
    mXslfoDoc = new XDODocument(this);
    mXDOFactory = new XDONodeFactory(mDomDoc);
    mFoFactory = new FoNodeFactory(mXslfoDoc);
    mXslFactory = new XslNodeFactory(mXslfoDoc);
    mSharedFactory = new XDOSharedNodeFactory(mXslfoDoc);
    mChartFactory = new ChartNodeFactory(mXslfoDoc);
    mXDOFactory.setModelStateManager(this);
    mFoFactory.setModelStateManager(this);
    mXslFactory.setModelStateManager(this);
    mSharedFactory.setModelStateManager(this);
    mChartFactory.setModelStateManager(this);

    mStylesheet = mXslFactory.createElement("stylesheet");
    mStylesheet.setAttribute("version", "2.0");
    mStylesheet.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:fo", FoNodeFactory.FO_NS);
    mXslfoDoc.appendChild(mStylesheet);
    new XslTemplateFactory(mXslfoDoc).createGlobalParameters(mStylesheet);
    XDOElement attrSets = mXslFactory.createElement("template");
    attrSets.setAttribute("name", ATTR_SETS_TEMPLATE);
    mStylesheet.appendChild(attrSets);
    mRootTemplate = mXslFactory.createElement("template");
    mRootTemplate.setAttribute("match", "/");
    mStylesheet.appendChild(mRootTemplate);
  }

  public XDOReportContext getContext()
  {
    return mContext;
  }

  /**
   * @return the template document (made by the XDO node factory)
   */
  public XMLDocument getDomDocumentNode()
  {
    return mDomDoc;
  }

  /**
   * @return the stylesheet being generated
   */
  public XMLDocument getXslfoDocumentNode()
  {
    return mXslfoDoc;
  }

  /**
   * @return the template match="/" of the stylesheet
   */
  public XDOElement getRootTemplate()
  {
    return mRootTemplate;
  }

  public int getIndent()
  {
    return 2;
  }

  /**
   * @return where debug output goes; null, none is written
   */
  public Writer getFileWriter()
  {
    return mFileWriter;
  }

  public FoNodeFactory getFoNodeFactory()
  {
    return mFoFactory;
  }

  public XslNodeFactory getXslNodeFactory()
  {
    return mXslFactory;
  }

  public XDONodeFactory getXDONodeFactory()
  {
    return mXDOFactory;
  }

  public XDOSharedNodeFactory getSharedNodeFactory()
  {
    return mSharedFactory;
  }

  public ChartNodeFactory getChartNodeFactory()
  {
    return mChartFactory;
  }

  public void push(XMLNode node)
  {
    mStack.push(node);
  }

  public XMLNode pop()
  {
    return mStack.pop();
  }

  /**
   * @return the element on top of the stack; null when the stack is empty or a document is on
   *         top
   */
  public XMLElement peek()
  {
    if (mStack.isEmpty())
      return null;
    XMLNode top = mStack.peek();
    return top instanceof XMLElement ? (XMLElement)top : null;
  }

  public void setCurrentNode(XDOElement node)
  {
    mCurrentNode = node;
  }

  public XDOElement getCurrentNode()
  {
    return mCurrentNode;
  }

  /**
   * Registers the types of DataType elements (node= data path, type= number, date...).
   */
  public void registerFieldTypes(NodeList dataTypes)
  {
    if (dataTypes == null)
      return;
    for (int i = 0; i < dataTypes.getLength(); i++)
    {
      Element e = (Element)dataTypes.item(i);
      String node = e.getAttribute("node");
      if (node.length() > 0)
        mFieldTypes.put(node, e.getAttribute("type"));
    }
  }

  public Map<String,String> getFieldTypeMap()
  {
    return mFieldTypes;
  }

  /**
   * @return true when the named template was not registered before (so the caller adds it)
   */
  public boolean registerTemplate(String name)
  {
    return mTemplates.add(name);
  }

  /**
   * @return the name of the template that fo:root calls first
   */
  public String getAttrSetsTemplateName()
  {
    return ATTR_SETS_TEMPLATE;
  }

  /**
   * Adds to the stylesheet an xsl:attribute-set with one xsl:attribute per Property (key, value).
   * @param prefix start of the set's name
   * @return the set's name (prefix + number), or "" when there is no property
   */
  public String addAttributeSets(String prefix, NodeList properties)
  {
    if (properties == null || properties.getLength() == 0)
      return "";
    Integer n = mAttrSetCounts.get(prefix);
    n = n == null ? 1 : n + 1;
    mAttrSetCounts.put(prefix, n);
    String name = prefix + n;
    XDOElement set = mXslFactory.createElement("attribute-set");
    set.setAttribute("name", name);
    for (int i = 0; i < properties.getLength(); i++)
    {
      Element p = (Element)properties.item(i);
      XDOElement a = mXslFactory.createElement("attribute");
      a.setAttribute("name", p.getAttribute("key"));
      a.addText(p.getAttribute("value"));
      set.appendChild(a);
    }
    mStylesheet.insertBefore(set, mStylesheet.getFirstChild());
    return name;
  }

  /**
   * Declares the background properties of the template's Page (background-color,
   * background-image...) as variables of the page sequence, named after their keys.
   */
  public void setBackgroundVariables(XDOElement pageSequence)
  {
    NodeList pages = mDomDoc.getElementsByTagName("Page");
    if (pages.getLength() == 0)
      return;
    for (Node n = pages.item(0).getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!"Property".equals(n.getNodeName()))
        continue;
      String key = ((Element)n).getAttribute("key");
      if (key.startsWith("background"))
      {
        String val = ((Element)n).getAttribute("value").replace("'", "''");
        pageSequence.appendChild(mXslFactory.createVariableWithNameAndSelect(key, "'" + val + "'"));
      }
    }
  }

  /**
   * @return the separator of the dimension values joined in a chart label
   */
  public String getDimensionSeparator()
  {
    return "|";
  }

  /**
   * @return the positional filters of the run (none are set by the template)
   */
  public List<String> getPositionalFilters()
  {
    return mPositionalFilters;
  }

  public boolean needForTopElementsTemplate()
  {
    return mNeedTopElements;
  }

  public void setNeedForTopElementsTemplate()
  {
    mNeedTopElements = true;
  }

  /**
   * The template generateTopElements(contextSet, topCnt, sortField, sortOrder, dataType): copies
   * the first topCnt items of contextSet sorted on their descendant whose data path is sortField,
   * as text when dataType is date or string, else as numbers. Made once; later calls return null.
   */
  public Element createGenerateTopElementsTemplate(XslTemplateFactory fac)
  {
    if (!registerTemplate("generateTopElements"))
      return null;
    Element t = fac.createElement("template");
    t.setAttribute("name", "generateTopElements");
    for (String p : new String[] { "contextSet", "topCnt", "sortField", "sortOrder", "dataType" })
    {
      Element param = fac.createElement("param");
      param.setAttribute("name", p);
      t.appendChild(param);
    }
    Element forEach = fac.createElement("for-each");
    forEach.setAttribute("select", "$contextSet");
    Element sort = fac.createElement("sort");
    sort.setAttribute("select",
      "descendant::*[string-join(('', ancestor-or-self::*/name()), '/') = $sortField][1]");
    sort.setAttribute("data-type", "{if ($dataType = ('date', 'string')) then 'text' else 'number'}");
    sort.setAttribute("order", "{$sortOrder}");
    forEach.appendChild(sort);
    Element copy = fac.createElement("copy-of");
    copy.setAttribute("select", ".");
    Element test = fac.createElement("if");
    test.setAttribute("test", "position() <= $topCnt");
    test.appendChild(copy);
    forEach.appendChild(test);
    t.appendChild(forEach);
    return t;
  }
}
