/*
 * Writes one spreadsheet table part into the zip output: the table element with its cell range, an
 * auto-filter over the same range, one column per range column named from the header-row cells,
 * and a fixed table style. The constructor only stores the range attributes, the number and the
 * owning sheet. outputTo reads the sheet's header cells only at write time, so they must hold
 * their final text by then. The number mId drives the entry name, the part name, the relative
 * name, the id and the display name alike.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.CellRange;
import oracle.xdo.excel.xlsx.TableAttribute;
import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * A table part "xl/tables/tableN.xml". The first row of the range is the header row: the column
 * names are the texts of its cells, so those cells must be set before the table is written.
 */
public class TableXml implements Part
{
  private TableAttribute mAttr;
  private int mId;
  private SheetXml mSheet;

  public TableXml(TableAttribute ta, int id, SheetXml sheet)
  {
    mAttr = ta;
    mId = id;
    mSheet = sheet;
  }

  public String getEntryName()
  {
    return "xl/tables/table" + mId + ".xml";
  }

  public String getPartName()
  {
    return "/xl/tables/table" + mId + ".xml";
  }

  public String getPartNameRelative()
  {
    return "tables/table" + mId + ".xml";
  }

  public String getContentType()
  {
    return "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml";
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    // The same reference covers the header row and the data rows, and it is used for both the
    // table and its auto-filter.
    String ref = CellRange.rangeString(mAttr.getStartCol(), mAttr.getStartRow(),
                                       mAttr.getEndCol(), mAttr.getEndRow());
    // The column span is inclusive: columns 2 to 4 give 3 table columns.
    int count = mAttr.getEndCol() - mAttr.getStartCol() + 1;
    out.putNextEntry(new ZipEntry(getEntryName()));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" id=\"" + mId
                + "\" name=\"Table" + mId + "\" displayName=\"Table" + mId + "\" ref=\"" + ref
                + "\" totalsRowShown=\"0\">");
    out.println("<autoFilter ref=\"" + ref + "\"/>");
    out.println("<tableColumns count=\"" + count + "\">");
    // Column names must be unique within the table.
    Vector names = new Vector();
    for (int i = 0; i < count; i++)
    {
      // Reads the header row, which is the first row of the range, one cell per table column.
      Cell c = mSheet.getCell(mAttr.getStartCol() + i, mAttr.getStartRow());
      String name = c.getStringValue();
      if (name == null || name.length() == 0)
        name = "Column" + (i + 1);
      String unique = name;
      // Appends 2, 3 and so on until the name is free, so three header cells that all read Qty
      // become Qty, Qty2 and Qty3.
      for (int n = 2; names.contains(unique); n++)
        unique = name + n;
      names.addElement(unique);
      // Column ids run from 1 in range order, whatever the names turn out to be.
      out.println("<tableColumn id=\"" + (i + 1) + "\" name=\"" + XMLEscape.escape(unique) + "\"/>");
    }
    out.println("</tableColumns>");
    out.println("<tableStyleInfo name=\"TableStyleMedium2\" showFirstColumn=\"0\" showLastColumn=\"0\" showRowStripes=\"1\" showColumnStripes=\"0\"/>");
    out.println("</table>");
    out.closeEntry();
  }
}
