package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * A relationships entry. Ids are "rId1", "rId2"... in the order the relationships are added.
 */
public class Rels
{
  private String mEntryName;
  private Vector mRels = new Vector();

  public Rels(String entryName)
  {
    mEntryName = entryName;
  }

  public String add(String type, String target)
  {
    return add(type, target, null);
  }

  /**
   * targetMode is "External" for a target outside the package, or null.
   */
  public String add(String type, String target, String targetMode)
  {
    String id = "rId" + (mRels.size() + 1);
    mRels.addElement(new String[] { id, type, target, targetMode });
    return id;
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    out.putNextEntry(new ZipEntry(mEntryName));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
    for (int i = 0; i < mRels.size(); i++)
    {
      String[] r = (String[]) mRels.elementAt(i);
      out.println("<Relationship Id=\"" + r[0] + "\" Type=\"" + r[1] + "\" Target=\""
                  + XMLEscape.escape(r[2]) + "\""
                  + (r[3] != null ? " TargetMode=\"" + r[3] + "\"" : "") + "/>");
    }
    out.println("</Relationships>");
    out.closeEntry();
  }
}
