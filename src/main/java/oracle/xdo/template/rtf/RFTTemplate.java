package oracle.xdo.template.rtf;

import oracle.xdo.template.rtf.table.RTFTable;
import oracle.xdo.template.rtf.table.RTFTableCell;
import oracle.xdo.template.rtf.table.RTFTableRow;

/**
 * Parses the parts of an RTF template table: the table, its rows and its cells, with cell
 * computations handled by a separate method.
 */
public interface RFTTemplate 
{
    String RCS_ID = "$Header$";      
    /** The 'parseTable' method parses  the new table(RTFTable) of RTFTemplateFile.
     *  @param table represents a RTFTable object of RTFTemplateFile into which the
     *  tags go
     */
    void parseTable(RTFTable table);
    
    /** The 'parseTableRow' method parses  the new tablerow(RTFTableRow) of RTFTemplateFile
     *  @param tableRow represents a RTFTableRow object of RTFTemplateFile
     */
    boolean parseTableRow(RTFTableRow tableRow);

    /** The 'parseTableColumn' method parses  the new tablecolumn(RTFTableCell) of RTFTemplateFile
     *  @param tableColumn represents a RTFTableCell object of RTFTemplateFile
     */
    boolean parseTableColumn(RTFTableCell tableColumn);

    /** The 'parseTableColumnComputation' method parses  the new tablecolumn(RTFTableCell) of RTFTemplateFile
     *  @param tableColumn represents a RTFTableCell object of RTFTemplateFile
     */
    boolean parseTableColumnComputation(RTFTableCell tableColumn);
}
