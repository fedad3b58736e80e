package oracle.xdo.template.online.model.api;

/**
 * Marker of the factories that make model nodes.
 */
public interface INodeFactory
{
}
