package oracle.xdo.template.online.engine.api;

/**
 * A unit of work of a report engine, made for one context (XDOReportEngine.createTask).
 */
public interface XDOReportTask
{
}
