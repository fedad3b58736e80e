package oracle.xdo.template.online.model.api;

import java.util.Map;

import oracle.xdo.template.online.model.chart.ChartNodeFactory;
import oracle.xdo.template.online.model.dom.XDONodeFactory;
import oracle.xdo.template.online.model.fo.FoNodeFactory;
import oracle.xdo.template.online.model.shared.XDOSharedNodeFactory;
import oracle.xdo.template.online.model.xsl.XslNodeFactory;

/**
 * State kept while a template is turned into XSL: the node factories, the field types and the
 * indentation of debug output.
 */
public interface IModelStateManager
{
  public int getIndent();

  /**
   * @return data path to field type (number, date, string...)
   */
  public Map<String,String> getFieldTypeMap();

  public FoNodeFactory getFoNodeFactory();

  public XslNodeFactory getXslNodeFactory();

  public XDONodeFactory getXDONodeFactory();

  public XDOSharedNodeFactory getSharedNodeFactory();

  public ChartNodeFactory getChartNodeFactory();
}
