/*
 * Builds report engines and the contexts they run with. An engine is only made around a non-null
 * context, while a context gets a name, optional parameters and an IRType picked by position from
 * an integer source type.
 */
package oracle.xdo.template.online.engine.impl;

import java.util.Map;

import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xdo.template.online.engine.util.XDOReportProcessFactory;
import oracle.xdo.template.online.model.api.XDOReportContext;

/**
 * Makes XDOReportEngineImpl engines and XDOReportContextImpl contexts.
 */
public class XDOReportProcessFactoryImpl implements XDOReportProcessFactory
{
  public XDOReportProcessFactoryImpl()
  {
  }

  public XDOReportEngine createReportEngine(XDOReportContext context) throws XDOEngineException
  {
    // A null context is rejected with XDOEngineException before any engine is built.
    if (context == null)
      throw new XDOEngineException("No report context given.");
    return new XDOReportEngineImpl(context);
  }

  public XDOReportContext createReportContext(String name,
                                              Map<XDOReportContext.ParamKey,String> params,
                                              int srcType)
  {
    XDOReportContext.IRType[] types = XDOReportContext.IRType.values();
    // The number indexes the IRType constants in declaration order, so 1 gives CROSSTAB; values
    // such as -1 or 3 fall outside the array and give REPORT.
    XDOReportContext.IRType type = srcType >= 0 && srcType < types.length ? types[srcType]
                                                                        : XDOReportContext.IRType.REPORT;
    return new XDOReportContextImpl(name, params, type);
  }

  public XDOReportContext createReportContext(String name)
  {
    return new XDOReportContextImpl(name, null, XDOReportContext.IRType.REPORT);
  }

  public XDOReportContext createReportContext(XDOReportContext.IRType type)
  {
    // The context is named after its type, so CHART gives a context named "CHART" with no
    // parameters.
    return new XDOReportContextImpl(type.name(), null, type);
  }
}
