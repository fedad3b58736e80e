/*
 * Turns each Column child of a grid into an FO table-column element and appends it, in document
 * order, to the table held in the inherited mTable, so that table must exist before
 * processGridColumns runs.
 */
package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.dom.XDOColumn;
import oracle.xdo.template.online.model.dom.XDOGrid;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class GridHelper extends TableHelper {
    public GridHelper( IResultNodeFactory factory ) {
        super(factory);
    }

    public int getHelperType() {
        return 160;
    }
    
    public void processGridColumns(XDOGrid node, IResultNodeFactory foFactory) {
        try{
            NodeList cList = node.getChildrenByTagName("Column");
            int colCnt = cList.getLength();
            
            for(int i=0; i<colCnt; i++){
                // The cast expects every Column child to be an XDOColumn; a failed cast is caught
                // below like any other failure.
                XDOColumn col = (XDOColumn)cList.item(i);
                String width = getPropertyValue(col, "column-width");
                XMLElement tcol = foFactory.createElement("table-column");
                // The width from the column-width property passes through dpiConversion before it
                // becomes the attribute value.
                tcol.setAttribute("column-width", dpiConversion(width));
                mTable.appendChild(tcol);
            }
        }catch(Exception e){
            // Any failure ends the loop. Columns already appended stay in mTable, and the
            // exception is logged with the message.
            sLog.severe("Processing Grid columns failed! " + e);
        }
    }    
    
}
