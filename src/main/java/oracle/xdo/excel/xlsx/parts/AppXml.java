package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * The extended properties "docProps/app.xml": the number and the titles of the worksheets.
 */
public class AppXml implements Part
{
  private Vector mSheets = new Vector();

  public String getEntryName()
  {
    return "docProps/app.xml";
  }

  public String getPartName()
  {
    return "/docProps/app.xml";
  }

  public String getPartNameRelative()
  {
    return "../docProps/app.xml";
  }

  public String getContentType()
  {
    return "application/vnd.openxmlformats-officedocument.extended-properties+xml";
  }

  public void addSheet(String name)
  {
    mSheets.addElement(name);
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    out.putNextEntry(new ZipEntry(getEntryName()));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\" xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");
    out.println("<HeadingPairs><vt:vector size=\"2\" baseType=\"variant\"><vt:variant><vt:lpstr>Worksheets</vt:lpstr></vt:variant><vt:variant><vt:i4>"
                + mSheets.size() + "</vt:i4></vt:variant></vt:vector></HeadingPairs>");
    out.println("<TitlesOfParts><vt:vector size=\"" + mSheets.size() + "\" baseType=\"lpstr\">");
    for (int i = 0; i < mSheets.size(); i++)
    {
      out.println("<vt:lpstr>" + XMLEscape.escape((String) mSheets.elementAt(i)) + "</vt:lpstr>");
    }
    out.println("</vt:vector></TitlesOfParts>");
    out.println("</Properties>");
    out.closeEntry();
  }
}
