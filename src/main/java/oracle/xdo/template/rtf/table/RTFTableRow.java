package oracle.xdo.template.rtf.table;

import oracle.xdo.template.rtf.common.RTFTemplateTableRow;

/**
 * The RTF template table row type that RFTTemplate parsers take.
 */
public class RTFTableRow extends RTFTemplateTableRow
{
}
