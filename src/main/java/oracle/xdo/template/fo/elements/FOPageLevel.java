package oracle.xdo.template.fo.elements;

/**
 * A formatting object laid out per page (a flow or a static content).
 */
public interface FOPageLevel
{
}
