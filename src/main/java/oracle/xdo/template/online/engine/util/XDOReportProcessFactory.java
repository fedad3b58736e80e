/*
 * Makes report engines and the contexts they run with. A context can be made by name, by IRType,
 * or by name with parameters and an integer source type. An engine is then created around one such
 * context.
 */
package oracle.xdo.template.online.engine.util;

import java.util.Map;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xdo.template.online.model.api.XDOReportContext;

/**
 * Makes report engines and the contexts they run with.
 */
public interface XDOReportProcessFactory
{
  public XDOReportEngine createReportEngine(XDOReportContext context) throws XDOEngineException;

  /**
   * @param srcType 0 report, 1 crosstab, 2 chart (XDOReportContext.IRType ordinals)
   */
  public XDOReportContext createReportContext(String name,
                                              Map<XDOReportContext.ParamKey,String> params,
                                              int srcType);

  /**
   * Takes only a name, with no parameters given.
   */
  public XDOReportContext createReportContext(String name);

  public XDOReportContext createReportContext(XDOReportContext.IRType type);
}
