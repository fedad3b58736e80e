package oracle.xdo.template.rtf.group;

/**
 * Marks the object that reads an RTF template and hands the groups it meets to the template
 * objects (paragraphs and tables) it creates.
 */
public interface RTFGroupProvider
{
}
