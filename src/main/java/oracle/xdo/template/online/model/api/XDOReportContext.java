package oracle.xdo.template.online.model.api;

import java.io.InputStream;
import java.util.Map;

/**
 * What one engine run works with: its kind, its parameters and the resources (zip entries such as
 * image/&lt;id&gt;.&lt;format&gt;) of the template being read.
 */
public interface XDOReportContext
{
  /**
   * The kind of source a context is made for; the ordinal is the srcType of
   * createReportContext(String, Map, int): 0 report, 1 crosstab, 2 chart.
   */
  public enum IRType
  {
    REPORT, CROSSTAB, CHART
  }

  /**
   * Keys of the parameters given when the context is made.
   */
  public enum ParamKey
  {
    INPUT_DATA_SOURCE
  }

  /**
   * The data the report is run on.
   */
  ParamKey INPUT_DATA_SOURCE = ParamKey.INPUT_DATA_SOURCE;

  /**
   * @return the parameters by name (ParamKey names and the names a caller put in, such as
   *         "cell-height")
   */
  public Map<String,String> getParameterMap();

  public String getParameter(ParamKey key);

  /**
   * @param name entry name in the template, such as image/1.png
   * @return the entry's bytes, or null when the template has no such entry
   */
  public InputStream getResource(String name);
}
