package oracle.xdo.template.online.model.api;

/**
 * The arguments of a list-of-values request (see XDOReportEngine.getLOVs).
 */
public interface LOVContext
{
}
