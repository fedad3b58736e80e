package oracle.xdo.template.rtf.group;

import oracle.xdo.template.rtf.common.RTFTemplateParagraph;

/**
 * One string of a document variable group (\*\docvar): its name or its value.
 */
public class RTFDocVar extends RTFTemplateParagraph
{
}
