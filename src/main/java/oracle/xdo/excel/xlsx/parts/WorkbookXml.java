/*
 * Builds the workbook part and its relationship part. createSheet records sheet names in creation
 * order and gives each new sheet its number and relationship id. defineName records pairs of name
 * and reference. outputTo then writes the sheet list and the defined names, followed by the
 * relationships. Sheet numbering in both the workbook XML and the relationships comes from each
 * sheet's position in mSheetNames, and nothing here removes or reorders entries.
 */
package oracle.xdo.excel.xlsx.parts;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.excel.xlsx.ContentTypesXml;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * The workbook part "xl/workbook.xml": the list of sheets and the defined names, with its
 * relationships to the sheets, styles, shared strings and theme.
 */
public class WorkbookXml implements Part
{
  private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

  private SharedStringsXml mSharedStrings;
  private StylesXml mStyles;
  private ContentTypesXml mContentTypes;

  /**
   * mNames and mRefs are parallel lists: entry i of one belongs with entry i of the other, which
   * defineName keeps true by adding to both.
   */
  private Vector mSheetNames = new Vector();
  private Vector mNames = new Vector();
  private Vector mRefs = new Vector();

  public WorkbookXml(SharedStringsXml sharedStrings, StylesXml styles, ContentTypesXml contentTypes)
  {
    mSharedStrings = sharedStrings;
    mStyles = styles;
    mContentTypes = contentTypes;
  }

  public String getEntryName()
  {
    return "xl/workbook.xml";
  }

  public String getPartName()
  {
    return "/xl/workbook.xml";
  }

  public String getPartNameRelative()
  {
    return "workbook.xml";
  }

  public String getContentType()
  {
    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
  }

  public SharedStringsXml getSharedStrings()
  {
    return mSharedStrings;
  }

  public StylesXml getStyles()
  {
    return mStyles;
  }

  /**
   * Sheets are numbered from 1 in the order they are created; sheet n is relationship "rIdn".
   */
  public SheetXml createSheet(String name)
  {
    mSheetNames.addElement(name);
    // The number is the list size after adding, so the first sheet is 1 and the second is 2.
    // outputTo uses the same rule for sheetId and r:id.
    int no = mSheetNames.size();
    SheetXml sheet = new SheetXml(this, no, name);
    sheet.setId("rId" + no);
    return sheet;
  }

  public void addPartToContentTypes(Part part)
  {
    mContentTypes.addPart(part);
  }

  /**
   * ref is a formula text such as "Sheet1!$A$1:$B$4".
   */
  public void defineName(String name, String ref)
  {
    mNames.addElement(name);
    mRefs.addElement(ref);
  }

  public void outputTo(ZIPWriter out) throws IOException
  {
    out.putNextEntry(new ZipEntry(getEntryName()));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
    out.println("<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
    out.println("<bookViews><workbookView/></bookViews>");
    out.println("<sheets>");
    for (int i = 0; i < mSheetNames.size(); i++)
    {
      out.println("<sheet name=\"" + XMLEscape.escape((String) mSheetNames.elementAt(i))
                  + "\" sheetId=\"" + (i + 1) + "\" r:id=\"rId" + (i + 1) + "\"/>");
    }
    out.println("</sheets>");
    // The definedNames element is left out altogether when no name was defined.
    if (mNames.size() > 0)
    {
      out.println("<definedNames>");
      for (int i = 0; i < mNames.size(); i++)
      {
        // Both the name and the reference text are escaped, since either may contain characters
        // that are special in XML.
        out.println("<definedName name=\"" + XMLEscape.escape((String) mNames.elementAt(i)) + "\">"
                    + XMLEscape.escape((String) mRefs.elementAt(i)) + "</definedName>");
      }
      out.println("</definedNames>");
    }
    out.println("</workbook>");
    out.closeEntry();

    // The sheets take rId1..rIdn, as createSheet promised, so they are added first.
    Rels rels = new Rels("xl/_rels/workbook.xml.rels");
    for (int i = 0; i < mSheetNames.size(); i++)
    {
      // Targets are built from the sheet number, relative to the workbook folder, so sheet number
      // n is linked to worksheets/sheetn.xml.
      rels.add(REL + "worksheet", "worksheets/sheet" + (i + 1) + ".xml");
    }
    rels.add(REL + "styles", mStyles.getPartNameRelative());
    rels.add(REL + "sharedStrings", mSharedStrings.getPartNameRelative());
    // The theme target is the same fixed relative path that Theme1Xml reports.
    rels.add(REL + "theme", "theme/theme1.xml");
    rels.outputTo(out);
  }
}
