package oracle.xdo.template.rtf.table;

import oracle.xdo.template.rtf.common.RTFTemplateTable;

/**
 * The RTF template table type that RFTTemplate parsers take.
 */
public class RTFTable extends RTFTemplateTable
{
}
