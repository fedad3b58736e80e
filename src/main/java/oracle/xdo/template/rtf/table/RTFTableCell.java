package oracle.xdo.template.rtf.table;

import oracle.xdo.template.rtf.common.RTFTemplateTableCell;

/**
 * The RTF template table cell type that RFTTemplate parsers take.
 */
public class RTFTableCell extends RTFTemplateTableCell
{
}
