/*
 * Declares the operations of a report engine that turns template and XML data into XMLDocument
 * results: chart and crosstab transforms, XSL and XSL-FO generation, hypercube models and lists of
 * values. Many operations come as overloads that differ in whether data arrives as an InputStream
 * or as a parsed XMLDocument, and whether a Locale or name/value parameter arrays are supplied. A
 * report context and a time zone ID can be set on the engine and read back, and tasks are created
 * from the engine. Several methods take no arguments yet return a document or a flag, so they can
 * only draw on what the engine already holds.
 */
package oracle.xdo.template.online.engine.api;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.model.api.LOVContext;
import oracle.xdo.template.online.model.api.XDOReportContext;
import oracle.xml.parser.v2.XMLDocument;

public interface XDOReportEngine {
  /** Transform an XML/XSL:FO Chart template */
  public XMLDocument transformChart(InputStream inputStream)
                        throws XDOEngineException;

  /**
   * Transform an XML/XSL:FO Chart template.
   *
   * @param inputStream       The XSLFO data.
   * @param xml               The XML data.
   * @param xslParameters     Map of XSL parameters.
   * @param outputLocale      Output Locale.
   * @param names             Actual parameter names
   * @param values            Actual parameter values
   *
   */
  public XMLDocument transformChart(InputStream inputStream,
                                    XMLDocument xml,
                                    Map<String,String> xslParameters,
                                    Locale outputLocale, String[] names,
                                    String[] values)
                                    throws XDOEngineException;

  /** Transform an XML/XSL Design  */
  public XMLDocument convertXmlDesignToXslfo(InputStream inputStream)
                        throws XDOEngineException;

  /**
   * Takes no arguments and reports its outcome only as a boolean, so both its input and its result
   * must live in the implementation; getXsldocument is the shown argument-free way to read an XSL
   * document back.
   */
  public boolean xml2XslTransform() throws XDOEngineException;

  public XMLDocument getXsldocument();

  /**
   * Parameter names and values arrive as two separate arrays, so an implementation can only pair
   * them by index, and the signature does not require equal lengths. The overload below adds a
   * labels map, which is a raw Map, so the compiler checks neither its key nor its value types.
   */
  public XMLDocument generateXSL(String[] paramNames, String[] paramValues,
                                 String numberGrouping,
                                 String numberGroupingSeparator)
                                 throws XDOEngineException;

  /**
   * Generate XSL.
   *
   * @param paramNames           Parameter names.
   * @param paramValues          Parameter values.
   * @param numberGrouping       Number grouping.
   * @param numberGroupingSeparator Number grouping separator.
   * @param labels               Map of labels.
   */
  public XMLDocument generateXSL(String[] paramNames, String[] paramValues,
                                 String numberGrouping,
                                 String numberGroupingSeparator,
                                 Map labels) throws XDOEngineException;

  /**
   * Like getXsldocument, it takes no input, so it can only return a document the engine already
   * holds or builds from its own state.
   */
  public XMLDocument getXslfoDocumentNode();

  /**
   * getContext returns the context held by the engine. createTask() takes no context, while
   * createTask(context) supplies one explicitly for that task.
   */
  public void setContext(XDOReportContext context);

  public XDOReportContext getContext();

  public XDOReportTask createTask();

  public XDOReportTask createTask(XDOReportContext context);

  /**
   * The no-argument overload below names no template, so it must work from a template the engine
   * already knows.
   */
  public XMLDocument prepareDomTree(String templateDir,
                                    String template) throws XDOEngineException;

  public XMLDocument prepareDomTree() throws XDOEngineException;

  public XMLDocument generateXslTreeModel(InputStream xmlInputStream,
                                          InputStream xslIS) throws
                                                            XDOEngineException;

  /**
   * transformCrosstab has four overloads: the XML data is either a stream or a parsed XMLDocument,
   * and each form comes with or without an output Locale.
   */
  public XMLDocument transformCrosstab(InputStream xsltIS,
                                       InputStream xmlIS) throws
                                                          XDOEngineException;

  public XMLDocument transformCrosstab(InputStream xsltIS, InputStream xmlIS,
                                       Locale outputLocale) throws
                                                            XDOEngineException;


  /**
   * Takes the data document, a list-of-values name, parallel parameter name and value arrays, and
   * form and block identifiers; the overload below takes a single LOVContext instead.
   */
  public XMLDocument getLOVs(XMLDocument xml, String lov, String[] paramName,
                             String[] paramValue, String formId,
                             String blockId) throws XDOEngineException;

  public XMLDocument getLOVs(LOVContext lc) throws XDOEngineException;

  public XMLDocument transformDataFields(InputStream xsltIS, XMLDocument xml,
                                         Map<String,String> applicableProperties,
                                         Locale outputLocale,
                                         String[] varName,
                                         String[] value) throws
                                                         XDOEngineException;

  public XMLDocument transformCrosstab(InputStream xsltIS, XMLDocument xml) throws
                                                                         XDOEngineException;

  public XMLDocument transformCrosstab(InputStream xsltIS, XMLDocument xml,
                                       Locale outputLocale) throws
                                                           XDOEngineException;

  public XMLDocument transformCrosstabXmlData(InputStream xsltIS,
                                              XMLDocument xml,
                                              Map<String,String> applicableProperties,
                                              Locale outputLocale,
                                              String[] varName,
                                              String[] value) throws
                                                              XDOEngineException;

  /**
   * Three overloads: the XML data is always a stream and the crosstab settings a String map, but
   * the layout is either a parsed XSL-FO document or an XSLT stream, and variable name/value
   * arrays are optional only in the first form.
   */
  public XMLDocument createHypercubeModel(InputStream xmlIS, XMLDocument xslfo,
                                          Map<String,String> crossTabMap,
                                          Locale outputLocale) throws
                                                               XDOEngineException;

  public XMLDocument createHypercubeModel(InputStream xmlIS, XMLDocument xslfo,
                                          Map<String,String> crossTabMap,
                                          Locale outputLocale,
                                          String[] varName,
                                          String[] varValue) throws
                                                             XDOEngineException;

  public XMLDocument createHypercubeModel(InputStream xsltIS, InputStream xmlIS,
                                          Map<String,String> crossTabMap,
                                          Locale outputLocale,
                                          String[] varName,
                                          String[] varValue) throws
                                                             XDOEngineException;

  /**
   * The identifier is a plain String, so the interface itself does not validate it; getTimeZoneID
   * reads it back.
   */
  public void setTimeZoneID(String tiemZoneID);

  public String getTimeZoneID();
}
