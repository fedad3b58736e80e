/*
 * Turns layout templates into XSLT stylesheets and runs templates on data to make charts,
 * crosstabs, table models and lists of values. Each entry point puts the template bytes in
 * mTemplate, then load builds a fresh model state manager (mModelMgr). XDONodeVisitor or the cube
 * modelers turn that manager's template model into a stylesheet, and apply runs it on the data
 * through XDOXsltHelper. The stylesheet path needs prepareDomTree, then xml2XslTransform, then
 * generateXSL, but each later step calls the earlier one when its state is missing. The context
 * supplies parameters such as the format mask, and it receives a zip template's entries as
 * resources.
 */
package oracle.xdo.template.online.engine.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.common.XDOModelException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xdo.template.online.engine.api.XDOReportTask;
import oracle.xdo.template.online.model.api.LOVContext;
import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.api.XDOReportContext;
import oracle.xdo.template.online.model.cube.XslCrosstabHtmlPresenter;
import oracle.xdo.template.online.model.cube.XslCrosstabModeler;
import oracle.xdo.template.online.model.cube.XslDataCubePresenter;
import oracle.xdo.template.online.model.cube.XslHypercubeModeler;
import oracle.xdo.template.online.model.cube.XslTableModeler;
import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.util.XDODataUtility;
import oracle.xdo.template.online.model.util.XDOModelStateManager;
import oracle.xdo.template.online.model.util.XDOXsltHelper;
import oracle.xdo.template.online.model.util.XPTDataHandlerImpl;
import oracle.xdo.template.online.model.util.XslModelContext;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The report engine of layout templates. A template is read (an .xpt zip holding layout.xml and
 * its images, or a layout XML itself) into the template model, which XDONodeVisitor turns into an
 * XSLT 2.0 stylesheet; tables and crosstabs are modelled and presented by the cube classes.
 */
public class XDOReportEngineImpl implements XDOReportEngine
{
  protected static Logger sLog = XDOLoggerManager.getLogger("oracle.xdo.template.online.engine.impl");

  private XDOReportContext mContext;
  private XDOModelStateManager mModelMgr;
  /**
   * Raw bytes of the template read last; prepareDomTree reparses them on each call, replacing the
   * model of the previous call.
   */
  private byte[] mTemplate;
  /**
   * Stylesheet of the last xml2XslTransform or transformChart; prepareDomTree sets it to null so
   * generateXSL transforms the new model again.
   */
  private XMLDocument mXsl;
  /**
   * Passed to XDOXsltHelper.transform by apply; null until setTimeZoneID is called.
   */
  private String mTimeZoneID;

  public XDOReportEngineImpl(XDOReportContext context)
  {
    mContext = context;
  }

  // ---------------------------------------------------------------- context, tasks

  public void setContext(XDOReportContext context)
  {
    mContext = context;
  }

  public XDOReportContext getContext()
  {
    return mContext;
  }

  /**
   * A task of the engine, bound to a context.
   */
  static class Task implements XDOReportTask
  {
    private final XDOReportEngine mEngine;
    private final XDOReportContext mContext;

    Task(XDOReportEngine engine, XDOReportContext context)
    {
      mEngine = engine;
      mContext = context;
    }

    public XDOReportEngine getEngine()
    {
      return mEngine;
    }

    public XDOReportContext getContext()
    {
      return mContext;
    }
  }

  public XDOReportTask createTask()
  {
    // The task keeps the context it was built with, so a later setContext on the engine does not
    // change an existing task.
    return new Task(this, mContext);
  }

  public XDOReportTask createTask(XDOReportContext context)
  {
    return new Task(this, context);
  }

  public void setTimeZoneID(String id)
  {
    mTimeZoneID = id;
  }

  public String getTimeZoneID()
  {
    return mTimeZoneID;
  }

  // ---------------------------------------------------------------- reading a template

  private static byte[] readAll(InputStream in) throws XDOEngineException
  {
    try
    {
      // Reads to the end but does not close the stream; callers own it.
      return in.readAllBytes();
    }
    catch (IOException e)
    {
      throw new XDOEngineException("Cannot read the template", e);
    }
  }

  /**
   * Reads a template (a zip: .xpt, else a layout XML) into a new model state manager; the
   * entries of a zip become the context's resources.
   */
  private XDOModelStateManager load(byte[] template) throws XDOEngineException
  {
    // Runs before every load so each template starts from reset XDODataUtility globals.
    XDODataUtility.resetGlobalVars();
    XDOModelStateManager mgr = new XDOModelStateManager(mContext);
    try
    {
      byte[] layout = template;
      // A zip file begins with the bytes 'P' 'K', which tells an .xpt archive from a plain layout
      // XML; a template of 0 or 1 bytes is taken as layout XML.
      if (template.length > 1 && template[0] == 'P' && template[1] == 'K')
      {
        Map<String,byte[]> entries = XPTDataHandlerImpl.readEntries(new ByteArrayInputStream(template));
        // Only XDOReportContextImpl can keep the entries; with another context they are read for
        // the layout but not kept as resources.
        if (mContext instanceof XDOReportContextImpl)
          ((XDOReportContextImpl)mContext).setResources(entries);
        layout = XPTDataHandlerImpl.readLayout(entries);
      }
      XPTDataHandlerImpl.loadTemplate(layout, mgr.getXDONodeFactory());
    }
    catch (XDOModelException e)
    {
      throw new XDOEngineException(e.getMessage(), e);
    }
    // A template that parses but yields no root element is rejected here instead of failing later
    // in the visitor.
    if (mgr.getDomDocumentNode().getDocumentElement() == null)
      throw new XDOEngineException("The template has no layout.");
    return mgr;
  }

  public XMLDocument prepareDomTree(String templateDir, String template) throws XDOEngineException
  {
    // try-with-resources closes the file even when reading fails.
    try (InputStream in = new FileInputStream(new File(templateDir, template)))
    {
      mTemplate = readAll(in);
    }
    catch (IOException e)
    {
      throw new XDOEngineException("Cannot read " + template, e);
    }
    return prepareDomTree();
  }

  /**
   * @return the template model of the template read last
   */
  public XMLDocument prepareDomTree() throws XDOEngineException
  {
    // The public entry points set mTemplate before calling this, so a direct first call fails
    // here.
    if (mTemplate == null)
      throw new XDOEngineException("No template has been given.");
    mModelMgr = load(mTemplate);
    // The old stylesheet belongs to the replaced model.
    mXsl = null;
    return mModelMgr.getDomDocumentNode();
  }

  /**
   * Turns the prepared template model into the stylesheet.
   * @return true when a stylesheet was made
   */
  public boolean xml2XslTransform() throws XDOEngineException
  {
    // Loads the model on demand when no template has been prepared yet.
    if (mModelMgr == null)
      prepareDomTree();
    XDONodeVisitor visitor = new XDONodeVisitor(mModelMgr);
    visitor.visit((org.w3c.dom.Document)mModelMgr.getDomDocumentNode());
    mXsl = mModelMgr.getXslfoDocumentNode();
    // the page total (fo:page-number-citation) refers to the end of the flow
    NodeList flows = mXsl.getElementsByTagName("fo:flow");
    // One end block is appended per fo:flow, each with the same id.
    for (int i = 0; i < flows.getLength(); i++)
    {
      Element end = mModelMgr.getFoNodeFactory().createElement("block");
      end.setAttribute("id", "xdofo:lastpage-joinseq");
      flows.item(i).appendChild(end);
    }
    // False when the visitor produced no root element.
    return mXsl.getDocumentElement() != null;
  }

  public XMLDocument getXsldocument()
  {
    return mXsl;
  }

  public XMLDocument getXslfoDocumentNode()
  {
    return mModelMgr == null ? null : mModelMgr.getXslfoDocumentNode();
  }

  public XMLDocument convertXmlDesignToXslfo(InputStream in) throws XDOEngineException
  {
    // Reads the whole stream, then reloads and transforms it, replacing any earlier model and
    // stylesheet.
    mTemplate = readAll(in);
    prepareDomTree();
    xml2XslTransform();
    return mXsl;
  }

  public XMLDocument generateXSL(String[] names, String[] values, String numberGrouping,
                                 String numberGroupingSeparator) throws XDOEngineException
  {
    return generateXSL(names, values, numberGrouping, numberGroupingSeparator, null);
  }

  /**
   * The stylesheet with: the named parameters' values as the defaults of global parameters
   * (declared when the stylesheet does not declare them), the number separators (decimal,
   * grouping) put into the formatter context, and each text of the stylesheet equal to a key
   * of labels replaced by its value.
   */
  public XMLDocument generateXSL(String[] names, String[] values, String numberGrouping,
                                 String numberGroupingSeparator, Map labels)
    throws XDOEngineException
  {
    // Transforms on demand, which in turn loads the template if needed.
    if (mXsl == null)
      xml2XslTransform();
    Element sheet = mXsl.getDocumentElement();
    if (names != null && values != null)
    {
      // Names and values pair up by index; entries beyond the shorter array are ignored.
      for (int i = 0; i < names.length && i < values.length; i++)
      {
        Element param = null;
        // Only the stylesheet's top-level children are searched; if a name is declared twice, the
        // last declaration is updated.
        for (Node n = sheet.getFirstChild(); n != null; n = n.getNextSibling())
        {
          if ("xsl:param".equals(n.getNodeName()) && names[i].equals(((Element)n).getAttribute("name")))
            param = (Element)n;
        }
        // An undeclared name becomes a new global xsl:param, inserted first in the stylesheet.
        if (param == null)
        {
          param = mModelMgr.getXslNodeFactory().createElement("param");
          param.setAttribute("name", names[i]);
          sheet.insertBefore(param, sheet.getFirstChild());
        }
        // The value is written as an XPath string literal with single quotes doubled, so "it's"
        // gives select="'it''s'"; a null value becomes the literal 'null'.
        param.setAttribute("select", "'" + String.valueOf(values[i]).replace("'", "''") + "'");
      }
    }
    // Both separators must be given; every _XDOXSLTCTX variable at any depth has $_XDONFSEPARATORS
    // replaced by one literal of the two joined in argument order, e.g. "," and "." give ','.'.
    if (numberGrouping != null && numberGroupingSeparator != null)
    {
      NodeList vars = sheet.getElementsByTagName("xsl:variable");
      for (int i = 0; i < vars.getLength(); i++)
      {
        Element v = (Element)vars.item(i);
        if ("_XDOXSLTCTX".equals(v.getAttribute("name")))
          v.setAttribute("select", v.getAttribute("select").replace("$_XDONFSEPARATORS",
            "'" + numberGrouping + numberGroupingSeparator + "'"));
      }
    }
    if (labels != null && !labels.isEmpty())
      replaceLabels(sheet, labels);
    return mXsl;
  }

  private static void replaceLabels(Node n, Map labels)
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.TEXT_NODE)
      {
        // Text is compared after trimming, but a match replaces the whole text, surrounding
        // whitespace included; attribute values are never visited, since only child nodes are
        // walked.
        Object v = labels.get(c.getNodeValue().trim());
        if (v != null)
          c.setNodeValue(v.toString());
      }
      else
        replaceLabels(c, labels);
    }
  }

  // ---------------------------------------------------------------- charts

  public XMLDocument transformChart(InputStream in) throws XDOEngineException
  {
    mTemplate = readAll(in);
    // Loads directly rather than through prepareDomTree; mXsl is overwritten below.
    mModelMgr = load(mTemplate);
    NodeList charts = mModelMgr.getDomDocumentNode().getElementsByTagName("Chart");
    if (charts.getLength() == 0)
      throw new XDOEngineException("The template has no Chart.");
    // Only the first Chart in document order is checked and needs a Graph child.
    if (((XMLElement)charts.item(0)).getChildrenByTagName("Graph").getLength() == 0)
      throw new XDOEngineException("The chart has no Graph.");
    XDONodeVisitor visitor = new XDONodeVisitor(mModelMgr);
    visitor.visitChart(mModelMgr.getDomDocumentNode());
    mXsl = mModelMgr.getXslfoDocumentNode();
    return mXsl;
  }

  /**
   * @return the chart stylesheet applied to the data, with xslParameters, names/values as its
   *         parameters
   */
  public XMLDocument transformChart(InputStream in, XMLDocument xml,
                                    Map<String,String> xslParameters, Locale locale,
                                    String[] names, String[] values) throws XDOEngineException
  {
    XMLDocument xsl = transformChart(in);
    // Parameters are set on the chart stylesheet before it is run on the data.
    setParameters(xsl, xslParameters, names, values);
    return apply(xsl, xml, locale);
  }

  private void setParameters(XMLDocument xsl, Map<String,String> params, String[] names,
                             String[] values) throws XDOEngineException
  {
    // Insertion order is kept, and a names/values pair overrides an xslParameters entry of the
    // same key because it is put later.
    Map<String,String> all = new LinkedHashMap<String,String>();
    if (params != null)
      all.putAll(params);
    if (names != null && values != null)
    {
      for (int i = 0; i < names.length && i < values.length; i++)
        all.put(names[i], values[i]);
    }
    // With no parameters the stylesheet is left unchanged.
    if (all.isEmpty())
      return;
    Element sheet = xsl.getDocumentElement();
    for (Map.Entry<String,String> e : all.entrySet())
    {
      Element param = null;
      for (Node n = sheet.getFirstChild(); n != null; n = n.getNextSibling())
      {
        // The node's local name is used when it has one; a node without one is matched by its full
        // node name.
        if (n instanceof Element && "param".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())
            && e.getKey().equals(((Element)n).getAttribute("name")))
          param = (Element)n;
      }
      if (param == null)
      {
        // A missing parameter is declared in the XSLT namespace and placed first, like
        // generateXSL's own params.
        param = xsl.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:param");
        param.setAttribute("name", e.getKey());
        sheet.insertBefore(param, sheet.getFirstChild());
      }
      // Same quoting as in generateXSL: single quotes are doubled inside a single-quoted literal.
      param.setAttribute("select", "'" + String.valueOf(e.getValue()).replace("'", "''") + "'");
    }
  }

  /**
   * Runs the stylesheet on the data through FOProcessor (its XSLT result).
   */
  private XMLDocument apply(XMLDocument xsl, XMLDocument xml, Locale locale)
    throws XDOEngineException
  {
    if (xml == null)
      throw new XDOEngineException("No data given.");
    // No extra parameters are passed; the locale and the engine's time zone id go to the
    // transform.
    XMLDocument result = XDOXsltHelper.transform(xsl, xml, null, locale, mTimeZoneID);
    if (result == null)
      throw new XDOEngineException("The stylesheet could not be applied to the data.");
    return result;
  }

  // ---------------------------------------------------------------- crosstabs, tables, models

  private XMLElement designNode(String tag) throws XDOEngineException
  {
    // The first element of that tag in document order is used.
    NodeList l = mModelMgr.getDomDocumentNode().getElementsByTagName(tag);
    if (l.getLength() == 0)
      throw new XDOEngineException("The template has no " + tag + ".");
    return (XMLElement)l.item(0);
  }

  private XslCrosstabModeler crosstabModeler(XslModelContext ctx, XMLDocument xslDoc)
  {
    // the layout's data types, as the report registers them (a number filter compares numbers)
    mModelMgr.registerFieldTypes(mModelMgr.getDomDocumentNode().getElementsByTagName("DataType"));
    return new XslCrosstabModeler(ctx, xslDoc, mModelMgr);
  }

  private XslModelContext crosstabContext(int render, Locale locale)
  {
    // The mask comes from the context's formatMask parameter and may be null.
    return new XslModelContext(TagDef.CROSSTAB, render, locale,
                               mContext.getParameterMap().get("formatMask"));
  }

  public XMLDocument transformCrosstab(InputStream xsltIS, InputStream xmlIS)
    throws XDOEngineException
  {
    return transformCrosstab(xsltIS, xmlIS, null);
  }

  /**
   * @param xsltIS the crosstab's template (.xpt or layout)
   * @param xmlIS the data
   * @return the crosstab of the data as an HTML table, values formatted by the template's mask
   *         and the locale
   */
  public XMLDocument transformCrosstab(InputStream xsltIS, InputStream xmlIS, Locale locale)
    throws XDOEngineException
  {
    mTemplate = readAll(xsltIS);
    mModelMgr = load(mTemplate);
    XslModelContext ctx = crosstabContext(TagDef.HTML, locale);
    XslCrosstabModeler modeler = crosstabModeler(ctx, new XMLDocument());
    // The modeler reads the data stream to build the crosstab's data model.
    XMLDocument model = modeler.generateModel(designNode("Crosstab"), xmlIS);
    XslCrosstabHtmlPresenter presenter = new XslCrosstabHtmlPresenter(modeler);
    XMLDocument xsl = presenter.generateXsl("/");
    // The presenter's stylesheet turns the model into an HTML fragment; a null result is treated
    // as failure.
    XMLDocumentFragment html = XDOXsltHelper.transform(xsl, model, (XMLDocument)null);
    if (html == null)
      throw new XDOEngineException("The crosstab could not be made.");
    // Values are formatted after the transform, with the mask and locale held by ctx.
    XDOXsltHelper.applyValueFormatting(html, ctx);
    XMLDocument out = new XMLDocument();
    // A deep import makes the fragment's nodes belong to the new output document.
    out.appendChild(out.importNode(html, true));
    return out;
  }

  private static InputStream stream(XMLDocument xml) throws XDOEngineException
  {
    try
    {
      // The whole document is serialised into memory, so the stream-based overloads can reparse
      // it.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      xml.print(b);
      return new ByteArrayInputStream(b.toByteArray());
    }
    catch (IOException e)
    {
      throw new XDOEngineException(e);
    }
  }

  public XMLDocument transformCrosstab(InputStream xsltIS, XMLDocument xml)
    throws XDOEngineException
  {
    return transformCrosstab(xsltIS, stream(xml), null);
  }

  public XMLDocument transformCrosstab(InputStream xsltIS, XMLDocument xml, Locale locale)
    throws XDOEngineException
  {
    return transformCrosstab(xsltIS, stream(xml), locale);
  }

  /**
   * @return the crosstab's model of the data (tree-decoration and tree-model as XML data)
   */
  public XMLDocument transformCrosstabXmlData(InputStream xsltIS, XMLDocument xml,
                                              Map<String,String> props, Locale locale,
                                              String[] names, String[] values)
    throws XDOEngineException
  {
    mTemplate = readAll(xsltIS);
    mModelMgr = load(mTemplate);
    // Properties go into the map the context returns; for XDOReportContextImpl that is its live
    // parameter map, so they stay for later calls on that context.
    if (props != null)
      mContext.getParameterMap().putAll(props);
    XslCrosstabModeler modeler = crosstabModeler(crosstabContext(TagDef.XML_DATA, locale), new XMLDocument());
    // The crosstab's model fragment is wrapped in a stylesheet that writes it inside a Crosstab
    // element.
    XMLDocument xsl = modelStylesheet("Crosstab", modeler.generateXslModel(designNode("Crosstab")));
    setParameters(xsl, null, names, values);
    return apply(xsl, xml, locale);
  }

  /**
   * @return a stylesheet writing the model fragment (its ctxSet variable and tree-model) of the
   *         data inside an element named name
   */
  private static XMLDocument modelStylesheet(String name, XMLDocumentFragment frag)
  {
    XMLDocument xsl = new XMLDocument();
    oracle.xdo.template.online.model.cube.XslTemplateFactory fac =
      new oracle.xdo.template.online.model.cube.XslTemplateFactory(xsl);
    Element sheet = fac.createElement("stylesheet");
    sheet.setAttribute("version", "2.0");
    xsl.appendChild(sheet);
    // Global parameters are declared before the template, so setParameters finds and updates them.
    fac.createGlobalParameters(sheet);
    Element t = fac.createElement("template");
    t.setAttribute("match", "/");
    sheet.appendChild(t);
    // The wrapper is created without a namespace, so the transform outputs it as a literal result
    // element.
    Element root = xsl.createElement(name);
    t.appendChild(root);
    root.appendChild(xsl.importNode(frag, true));
    return xsl;
  }

  public XMLDocument transformDataFields(InputStream xsltIS, XMLDocument xml,
                                         Map<String,String> props, Locale locale,
                                         String[] names, String[] values)
    throws XDOEngineException
  {
    // This takes a ready stylesheet rather than a template; nothing is loaded into the model.
    XMLDocument xsl = XDOXsltHelper.makeDataDOM(xsltIS);
    if (xsl == null)
      throw new XDOEngineException("The stylesheet could not be read.");
    setParameters(xsl, props, names, values);
    return apply(xsl, xml, locale);
  }

  public XMLDocument createHypercubeModel(InputStream xmlIS, XMLDocument xslfo,
                                          Map<String,String> crossTabMap, Locale locale)
    throws XDOEngineException
  {
    return createHypercubeModel(xmlIS, xslfo, crossTabMap, locale, null, null);
  }

  /**
   * @param xmlIS the data
   * @param xslfo the template model (layout) holding a Crosstab or a Table
   * @return the tree model of the data: for a crosstab Crosstab/tree-model with R0 (the row
   *         groups d1.., each with its sum m and column groups) and C0 (the column groups and
   *         the grand total); for a table Report/tree-model/d0 with the groups d1.. and rows tr
   *         of m cells
   */
  public XMLDocument createHypercubeModel(InputStream xmlIS, XMLDocument xslfo,
                                          Map<String,String> crossTabMap, Locale locale,
                                          String[] names, String[] values)
    throws XDOEngineException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try
    {
      // The given template model is serialised and then reloaded as if it were template bytes;
      // note the swapped argument order in the call below.
      xslfo.print(b);
    }
    catch (IOException e)
    {
      throw new XDOEngineException(e);
    }
    return createHypercubeModel(new ByteArrayInputStream(b.toByteArray()), xmlIS, crossTabMap,
                                locale, names, values);
  }

  public XMLDocument createHypercubeModel(InputStream xsltIS, InputStream xmlIS,
                                          Map<String,String> crossTabMap, Locale locale,
                                          String[] names, String[] values)
    throws XDOEngineException
  {
    mTemplate = readAll(xsltIS);
    mModelMgr = load(mTemplate);
    if (crossTabMap != null)
      mContext.getParameterMap().putAll(crossTabMap);
    XMLDocumentFragment frag;
    XslHypercubeModeler modeler;
    NodeList ct = mModelMgr.getDomDocumentNode().getElementsByTagName("Crosstab");
    // A Crosstab anywhere in the template takes precedence; only without one is a Table required,
    // and designNode throws when there is none.
    if (ct.getLength() > 0)
    {
      XslCrosstabModeler m = crosstabModeler(crosstabContext(TagDef.XML_DATA, locale), new XMLDocument());
      XMLDocument xsl = modelStylesheet("Crosstab", m.generateXslModel((XMLElement)ct.item(0)));
      setParameters(xsl, null, names, values);
      // If makeDataDOM returns null for the data, apply throws "No data given."
      return apply(xsl, XDOXsltHelper.makeDataDOM(xmlIS), locale);
    }
    else
    {
      // Tables get no format mask, unlike crosstabs.
      XslModelContext ctx = new XslModelContext(TagDef.TABLE, TagDef.XML_DATA, locale, null);
      XslTableModeler m = new XslTableModeler(ctx, new XMLDocument(), mModelMgr);
      frag = m.createHypercubeModel(designNode("Table"), null);
      modeler = m;
    }
    // Reached only on the table path, since the crosstab branch returns above.
    if (frag == null)
      throw new XDOEngineException("The template's model could not be made.");
    // The data-cube presenter turns the table's tree model into the stylesheet that is run on the
    // data.
    XMLDocument xsl = new XslDataCubePresenter(modeler).transformTreeModel(frag);
    setParameters(xsl, null, names, values);
    return apply(xsl, XDOXsltHelper.makeDataDOM(xmlIS), locale);
  }

  /**
   * @param xmlIS the data
   * @param xslIS the model stylesheet (as made by createHypercubeModel's model step)
   * @return the stylesheet applied to the data
   */
  public XMLDocument generateXslTreeModel(InputStream xmlIS, InputStream xslIS)
    throws XDOEngineException
  {
    XMLDocument xsl = XDOXsltHelper.makeDataDOM(xslIS);
    XMLDocument xml = XDOXsltHelper.makeDataDOM(xmlIS);
    // Both inputs must parse; a null from either one stops the run before any transform.
    if (xsl == null || xml == null)
      throw new XDOEngineException("The stylesheet or the data could not be read.");
    // No locale is passed to this transform.
    return apply(xsl, xml, null);
  }

  // ---------------------------------------------------------------- lists of values

  public XMLDocument getLOVs(LOVContext lc) throws XDOEngineException
  {
    return getLOVs(lc.getData(), lc.getLOV(), lc.getParameterNames(), lc.getParameterValues(),
                   lc.getFormId(), lc.getBlockId());
  }

  private static String xpathLiteral(String s)
  {
    // Picks a quote the string lacks: abc gives 'abc', it's gives "it's"; a string with both,
    // a'b"c, gives concat('a', "'", 'b"c').
    if (s.indexOf('\'') < 0)
      return "'" + s + "'";
    if (s.indexOf('"') < 0)
      return "\"" + s + "\"";
    return "concat('" + s.replace("'", "', \"'\", '") + "')";
  }

  /**
   * The values of a list of values: the distinct values of the data path lov, in the nodes that
   * match the parameters given by name (a parameter name is a path relative to the value's
   * parent node, or the name of a child of it).
   * @return &lt;LOV name= form= block=&gt;&lt;value&gt;...&lt;/value&gt;...&lt;/LOV&gt;
   */
  public XMLDocument getLOVs(XMLDocument xml, String lov, String[] names, String[] values,
                             String formId, String blockId) throws XDOEngineException
  {
    // The leading slash also guarantees lastIndexOf('/') finds a slash, so the splits below never
    // see -1.
    if (xml == null || lov == null || !lov.startsWith("/"))
      throw new XDOEngineException("A list of values needs data and an absolute data path.");
    // This is the value's parent path; for /ROWSET/ROW/NAME it is /ROWSET/ROW, and a parameter
    // DEPT = 10 then gives /ROWSET/ROW[DEPT = '10']/NAME.
    StringBuilder xpath = new StringBuilder(lov.substring(0, lov.lastIndexOf('/')));
    if (names != null && values != null)
    {
      for (int i = 0; i < names.length && i < values.length; i++)
      {
        // A pair with a null name or value adds no predicate; names are inserted into the path as
        // they are.
        if (names[i] != null && values[i] != null)
          xpath.append("[").append(names[i]).append(" = ")
               .append(xpathLiteral(values[i])).append("]");
      }
    }
    xpath.append('/').append(lov.substring(lov.lastIndexOf('/') + 1));
    XMLDocument out = new XMLDocument();
    Element root = out.createElement("LOV");
    root.setAttribute("name", lov);
    if (formId != null)
      root.setAttribute("form", formId);
    if (blockId != null)
      root.setAttribute("block", blockId);
    out.appendChild(root);
    try
    {
      NodeList l = xml.selectNodes(xpath.toString());
      // The linked set drops repeated values but keeps the order in which each value first
      // appears.
      java.util.Set<String> seen = new java.util.LinkedHashSet<String>();
      for (int i = 0; i < l.getLength(); i++)
        seen.add(l.item(i).getTextContent());
      for (String v : seen)
      {
        Element e = out.createElement("value");
        e.setTextContent(v);
        root.appendChild(e);
      }
    }
    catch (Exception e)
    {
      // Any failure while selecting or building the values is reported together with the path that
      // was built.
      throw new XDOEngineException("Bad list-of-values path: " + xpath, e);
    }
    return out;
  }
}
