package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * The shared string table "xl/sharedStrings.xml". Plain strings are stored once; rich text is the
 * caller's run markup (&lt;r&gt;&lt;rPr/&gt;&lt;t/&gt;&lt;/r&gt;...), put into its item as is.
 */
public class SharedStringsXml implements Part
{
  private Vector mItems = new Vector();
  private Hashtable mIndex = new Hashtable();
  private int mCount = 0;

  public String getEntryName()
  {
    return "xl/sharedStrings.xml";
  }

  public String getPartName()
  {
    return "/xl/sharedStrings.xml";
  }

  public String getPartNameRelative()
  {
    return "sharedStrings.xml";
  }

  public String getContentType()
  {
    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";
  }

  /**
   * Returns the index of the string in the table, adding it when needed.
   */
  public int add(String text, boolean rich)
  {
    mCount++;
    String item = rich ? text
                       : "<t xml:space=\"preserve\">" + XMLEscape.escape(text) + "</t>";
    Integer idx = (Integer) mIndex.get(item);
    if (idx == null)
    {
      idx = Integer.valueOf(mItems.size());
      mItems.addElement(item);
      mIndex.put(item, idx);
    }
    return idx.intValue();
  }

  public int getCount()
  {
    return mCount;
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    out.putNextEntry(new ZipEntry(getEntryName()));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" count=\""
                + mCount + "\" uniqueCount=\"" + mItems.size() + "\">");
    for (int i = 0; i < mItems.size(); i++)
    {
      out.println("<si>" + mItems.elementAt(i) + "</si>");
    }
    out.println("</sst>");
    out.closeEntry();
  }
}
