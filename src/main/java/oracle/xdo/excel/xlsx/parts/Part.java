package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * A part of the XLSX package: one zip entry with a content type.
 */
public interface Part
{
  /** The zip entry name, such as "xl/workbook.xml". */
  public String getEntryName();

  /** The part name, such as "/xl/workbook.xml". */
  public String getPartName();

  /** The name relative to the xl folder, such as "worksheets/sheet1.xml". */
  public String getPartNameRelative();

  public String getContentType();

  public void outputTo(ZIPWriter out) throws IOException;
}
