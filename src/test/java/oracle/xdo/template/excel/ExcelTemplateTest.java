/*
 * Builds small .xls workbooks with POI, fills them through ExcelController with an XML data set of
 * two EMP records, and reads the output back with POI to check values, styles, formulas, names and
 * links. template() makes the base layout and, optionally, the XDO_ defined names that bind cells
 * to data; several tests then add an XDO_METADATA sheet of data constraints before filling. fill()
 * runs the controller with a markup setting and an optional XLIFF file, while other tests drive
 * Excel2XSLParser to extract XLIFF and Excel2Data to read filled workbooks back as XML or CSV.
 */
package oracle.xdo.template.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo.XDOException;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ExcelTemplateTest
{
  @TempDir
  Path dir;

  /**
   * Ann earns 10 and Bob 20; the tests below trace these numbers through formulas and totals.
   */
  private static final String DATA = "<ROWSET><EMP><NAME>Ann</NAME><SAL>10</SAL></EMP>"
                                     + "<EMP><NAME>Bob</NAME><SAL>20</SAL></EMP></ROWSET>";

  /** Header (A1 and C1 the same text), a group row of two fields and a formula, a total row. */
  private File template(boolean withNames) throws Exception
  {
    // The file name depends on withNames so both variants can exist in one temp directory.
    File f = dir.resolve(withNames ? "t.xls" : "plain.xls").toFile();
    try (HSSFWorkbook wb = new HSSFWorkbook())
    {
      HSSFSheet s = wb.createSheet("Sheet1");
      HSSFCellStyle bold = wb.createCellStyle();
      HSSFFont font = wb.createFont();
      font.setBold(true);
      bold.setFont(font);
      HSSFCellStyle money = wb.createCellStyle();
      money.setDataFormat(wb.createDataFormat().getFormat("#,##0.00"));
      // Row 0 is the header, row 1 the group row whose C2 doubles B2, and row 2 the total, with
      // rows indexed from 0 as POI does.
      HSSFRow r = s.createRow(0);
      r.createCell(0).setCellValue("Name");
      r.createCell(1).setCellValue("Salary");
      r.createCell(2).setCellValue("Name");
      r.getCell(0).setCellStyle(bold);
      r = s.createRow(1);
      r.createCell(0);
      r.createCell(1).setCellStyle(money);
      r.createCell(2).setCellFormula("B2*2");
      s.createRow(2).createCell(0).setCellValue("Total");
      if (withNames)
      {
        // POI takes no '?' in a name, so the names are made under other texts and renamed.
        String[][] names = { { "NNAME", "Sheet1!$A$2", "XDO_?NAME?" }, { "NSAL", "Sheet1!$B$2", "XDO_?SAL?" },
                             { "GEMP", "Sheet1!$A$2:$C$2", "XDO_GROUP_?EMP?" } };
        // XDO_?NAME? and XDO_?SAL? bind A2 and B2 to data fields, and XDO_GROUP_?EMP? makes A2:C2
        // repeat once per EMP record.
        for (int i = 0; i < names.length; i++)
        {
          HSSFName n = wb.createName();
          n.setNameName(names[i][0]);
          n.setRefersToFormula(names[i][1]);
        }
        // The SUM refers to NSAL while it still has a POI-legal name; after the renaming below the
        // same name record reads XDO_?SAL?, which is why the filled output shows SUM(XDO_?SAL?).
        s.getRow(2).createCell(1).setCellFormula("SUM(NSAL)");
        // Renaming goes through the internal name records in creation order, so record i matches
        // names[i].
        for (int i = 0; i < names.length; i++)
          wb.getInternalWorkbook().getNameRecord(i).setNameText(names[i][2]);
      }
      try (FileOutputStream out = new FileOutputStream(f))
      {
        wb.write(out);
      }
    }
    return f;
  }

  private File fill(File t, String markup, String xliff) throws Exception
  {
    // The file name carries the markup value and whether XLIFF was used, for example
    // outfalsefalse.xls, so different fills in one test do not overwrite each other.
    File out = dir.resolve("out" + markup + (xliff != null) + ".xls").toFile();
    ExcelController c = new ExcelController();
    c.setTemplate(t.getPath());
    c.setData(new java.io.ByteArrayInputStream(DATA.getBytes("UTF-8")));
    c.setOutput(out.getPath());
    // The generated XSL is kept on disk so a test can inspect it.
    c.setXSLOutput(dir.resolve("kept.xsl").toString());
    c.setConfig("excel-output-markup", markup);
    if (xliff != null)
      c.setXLIFFInput(xliff);
    c.process();
    return out;
  }

  private static HSSFWorkbook read(File f) throws Exception
  {
    return new HSSFWorkbook(new FileInputStream(f));
  }

  @Test
  void fillsTemplateWithData() throws Exception
  {
    try (HSSFWorkbook wb = read(fill(template(true), "false", null)))
    {
      HSSFSheet s = wb.getSheet("Sheet1");
      assertEquals("Name", s.getRow(0).getCell(0).getStringCellValue());
      assertTrue(s.getRow(0).getCell(0).getCellStyle().getFont(wb).getBold());
      // With two records the group row becomes rows 1 and 2, pushing Total from row 2 to row 3;
      // Bob's 20 lands in B3 with the money format, and his formula is shifted from B2*2 to B3*2.
      assertEquals("Ann", s.getRow(1).getCell(0).getStringCellValue());
      assertEquals(20.0, s.getRow(2).getCell(1).getNumericCellValue());
      assertEquals("#,##0.00", s.getRow(2).getCell(1).getCellStyle().getDataFormatString());
      assertEquals("B3*2", s.getRow(2).getCell(2).getCellFormula());
      assertEquals("Total", s.getRow(3).getCell(0).getStringCellValue());
      assertEquals("SUM(XDO_?SAL?)", s.getRow(3).getCell(1).getCellFormula());
    }
    String xsl = Files.readString(dir.resolve("kept.xsl"));
    // The group name turns into an xsl:for-each over EMP in the kept XSL.
    assertTrue(xsl.contains("<xsl:for-each select=\".//EMP\">"));

    ExcelController c = new ExcelController();                    // an output that can't be saved
    c.setTemplate(template(true).getPath());
    c.setData(new java.io.ByteArrayInputStream(DATA.getBytes("UTF-8")));
    // The missing directory makes the output write fail, which surfaces from process() as a
    // SAXException.
    c.setOutput(dir.resolve("missing/out.xls").toString());
    assertThrows(org.xml.sax.SAXException.class, c::process);
  }

  @Test
  void markupNamesEachRecord() throws Exception
  {
    try (HSSFWorkbook wb = read(fill(template(true), "true", null)))
    {
      // With markup on, each record gets its own names with an index suffix; suffix 1 belongs to
      // Bob on row 3, and his field name covers only B3.
      assertEquals("Sheet1!$A$3:$C$3", wb.getName("XDO_GROUP_?EMP?1").getRefersToFormula());
      assertEquals("Sheet1!$B$3:$B$3", wb.getName("XDO_?SAL?1").getRefersToFormula());
    }
  }

  @Test
  void skipRowDropsTheLastRecordsRow() throws Exception
  {
    File t = template(true);
    try (HSSFWorkbook wb = read(t))
    {
      HSSFSheet m = wb.createSheet("XDO_METADATA");
      m.createRow(0).createCell(0).setCellValue("Data Constraints:");
      // The constraint evaluates to 1 when SAL exceeds 15: Ann with 10 gives 0 and stays, Bob with
      // 20 gives 1 and his row is dropped.
      m.createRow(1).createCell(0).setCellValue("XDO_SKIPROW_?SAL?");
      m.getRow(1).createCell(1).setCellValue("<?if (number(SAL) > 15) then 1 else 0?>");
      try (FileOutputStream out = new FileOutputStream(t))
      {
        wb.write(out);
      }
    }
    try (HSSFWorkbook wb = read(fill(t, "false", null)))
    {
      HSSFSheet s = wb.getSheet("Sheet1");
      // Only Ann's row remains, so her formula is unshifted, Total stays at index 2, and no cell
      // is left where Bob's formula would be.
      assertEquals("B2*2", s.getRow(1).getCell(2).getCellFormula());
      assertEquals("Total", s.getRow(2).getCell(0).getStringCellValue());
      assertNull(s.getRow(2).getCell(2), "Bob's formula cell");
    }
  }

  @Test
  void keepsBracedSheetNameAndHalfPointFontOfLinkedField() throws Exception
  {
    File t = template(true);
    try (HSSFWorkbook wb = read(t))
    {
      // Braces in the sheet name must survive the fill, since the output sheet is looked up by
      // that same name.
      wb.setSheetName(0, "Pay{1}");
      HSSFFont font = wb.createFont();
      // POI font heights are in twentieths of a point, so 210 is 10.5pt, a half-point size.
      font.setFontHeight((short) 210);
      HSSFCellStyle st = wb.createCellStyle();
      st.setFont(font);
      wb.getSheetAt(0).getRow(1).getCell(0).setCellStyle(st);
      HSSFSheet m = wb.createSheet("XDO_METADATA");
      m.createRow(0).createCell(0).setCellValue("Data Constraints:");
      // The link constraint gives each NAME cell a hyperlink built from the NAME value.
      m.createRow(1).createCell(0).setCellValue("XDO_LINK_?NAME?");
      m.getRow(1).createCell(1).setCellValue("<?concat('http://x/', NAME)?>");
      try (FileOutputStream out = new FileOutputStream(t))
      {
        wb.write(out);
      }
    }
    try (HSSFWorkbook wb = read(fill(t, "false", null)))
    {
      HSSFSheet s = wb.getSheet("Pay{1}");
      assertEquals("Bob", s.getRow(2).getCell(0).getStringCellValue());
      assertEquals("http://x/Bob", s.getRow(2).getCell(0).getHyperlink().getAddress());
      // Bob's copy of the linked A2 cell keeps both the hyperlink and the 210 height.
      assertEquals(210, s.getRow(2).getCell(0).getCellStyle().getFont(wb).getFontHeight());
    }
  }

  @Test
  void newSheetCopyKeepsNoTemplateRows() throws Exception
  {
    File out = dir.resolve("ns.xls").toFile();
    ExcelController c = new ExcelController();
    c.setTemplate(template(true).getPath());
    // An empty ROWSET holds no EMP records, so the group row gets no copies.
    c.setData(new java.io.ByteArrayInputStream("<ROWSET/>".getBytes("UTF-8")));
    c.setOutput(out.getPath());
    c.setConfig("excel-output-newsheet", "true");
    c.process();
    try (HSSFWorkbook wb = read(out))
    {
      // The second sheet is the one the newsheet setting adds; there Total moves up to row 1 and
      // nothing follows it.
      HSSFSheet s = wb.getSheetAt(1);
      assertEquals("Total", s.getRow(1).getCell(0).getStringCellValue());
      assertNull(s.getRow(2));
    }
  }

  @Test
  void extractsAndAppliesXLIFF() throws Exception
  {
    File t = template(true);
    File xlf = dir.resolve("t1.xlf").toFile();
    Excel2XSLParser p = new Excel2XSLParser();
    p.setTemplate(t.getPath());
    p.setXSLOutput(dir.resolve("t.xsl").toString());
    // With XLIFF extraction on, the parser writes both the XSL and an XLIFF file listing the
    // template's texts.
    p.setExtractXLIFF(true);
    p.setXLIFFOutput(xlf.getPath());
    p.process();

    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(xlf);
    // Namespace-aware parsing with a "*" URI finds the trans-unit elements whatever namespace the
    // XLIFF file uses.
    NodeList units = doc.getElementsByTagNameNS("*", "trans-unit");
    assertEquals(4, units.getLength());   // Name, Salary, Name again, Total
    String xsl = Files.readString(dir.resolve("t.xsl"));
    for (int i = 0; i < units.getLength(); i++)
    {
      Element u = (Element) units.item(i);
      // Each unit id must appear as an id attribute in the XSL so a translation can be matched
      // back to its cell.
      assertTrue(xsl.contains("id=\"" + u.getAttribute("id") + "\""), u.getAttribute("id"));
      if (u.getElementsByTagNameNS("*", "source").item(0).getTextContent().equals("Name"))
        u.getElementsByTagNameNS("*", "target").item(0).setTextContent("Nom");
    }
    // The two "Name" cells, units 0 and 2, get different ids even though their text is equal.
    assertNotEquals(((Element) units.item(0)).getAttribute("id"), ((Element) units.item(2)).getAttribute("id"));
    File translated = dir.resolve("fr.xlf").toFile();
    // The identity transform writes the edited DOM out as the translated XLIFF file.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(translated));

    try (HSSFWorkbook wb = read(fill(t, "false", translated.getPath())))
    {
      assertEquals("Nom", wb.getSheet("Sheet1").getRow(0).getCell(0).getStringCellValue());
      assertEquals("Nom", wb.getSheet("Sheet1").getRow(0).getCell(2).getStringCellValue());
      // Both "Name" cells take the target "Nom", while Salary, whose target was left untouched,
      // keeps its text.
      assertEquals("Salary", wb.getSheet("Sheet1").getRow(0).getCell(1).getStringCellValue());
    }
  }

  @Test
  void readsDataBackAsXmlAndCsv() throws Exception
  {
    File filled = fill(template(true), "true", null);
    Excel2Data e = new Excel2Data();
    e.loadExcel(filled.getPath());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    e.generate(out);
    String xml = out.toString("UTF-8").replaceAll("\\s+", "");
    // Whitespace is stripped so indentation does not matter; the XML rebuilt from the filled
    // workbook equals DATA.
    assertTrue(xml.contains("<ROWSET><EMP><NAME>Ann</NAME><SAL>10</SAL></EMP><EMP><NAME>Bob</NAME><SAL>20</SAL></EMP></ROWSET>"), xml);

    File csv = dir.resolve("o.csv").toFile();
    Excel2Data.main(new String[] { "-csv", filled.getPath(), csv.getPath() });
    // Formula cells appear as values, Ann's 10 doubled to 20 and Bob's 20 doubled to 40, and every
    // line ends in CRLF.
    assertEquals("Name,Salary,Name\r\nAnn,10,20\r\nBob,20,40\r\nTotal,10\r\n", Files.readString(csv.toPath()));

    e.setOutputType(Excel2Data.OUTPUT_TYPE_CSV);                 // a failed write closes the file
    // On Linux /dev/full fails each write with a no-space error, so generate throws an
    // IOException.
    assertThrows(java.io.IOException.class, () -> e.generate("/dev/full"));
    // /proc/self/fd lists the process's open descriptors; none may still point at /dev/full after
    // the failed write.
    for (File fd : new File("/proc/self/fd").listFiles())
      assertNotEquals("/dev/full", fd.getCanonicalPath());
  }

  @Test
  void crosstabSumsMeasurePerRowAndColumn() throws Exception
  {
    File t = dir.resolve("ct.xls").toFile();
    try (HSSFWorkbook wb = new HSSFWorkbook())
    {
      HSSFSheet s = wb.createSheet("CT");
      HSSFRow r = s.createRow(0);
      r.createCell(0).setCellValue("Year");
      r.createCell(1);
      s.createRow(1).createCell(1);
      s.createRow(2).createCell(0).setCellValue("End");
      HSSFName n = wb.createName();
      n.setNameName("CTX");
      // A1:B2 is the crosstab area, named through the same create-then-rename step as in
      // template().
      n.setRefersToFormula("CT!$A$1:$B$2");
      wb.getInternalWorkbook().getNameRecord(0).setNameText("XDO_CROSSTAB_?CT?");
      HSSFSheet m = wb.createSheet("XDO_METADATA");
      m.createRow(0).createCell(0).setCellValue("Data Constraints:");
      m.createRow(1).createCell(0).setCellValue("XDO_CROSSTAB_?CT?");
      // The output below shows rows keyed by YEAR, columns by Q, and AMT summed per cell.
      m.getRow(1).createCell(1).setCellValue("<?S;YEAR;Q;AMT?>");
      try (FileOutputStream out = new FileOutputStream(t))
      {
        wb.write(out);
      }
    }
    File out = dir.resolve("ct-out.xls").toFile();
    ExcelController c = new ExcelController();
    c.setTemplate(t.getPath());
    // Q2 comes first in the data yet the columns come out as Q1, Q2; 2024 has two Q1 records.
    c.setData(new java.io.ByteArrayInputStream(("<D><S><YEAR>2023</YEAR><Q>Q2</Q><AMT>20</AMT></S>"
      + "<S><YEAR>2023</YEAR><Q>Q1</Q><AMT>10</AMT></S><S><YEAR>2024</YEAR><Q>Q1</Q><AMT>15</AMT></S>"
      + "<S><YEAR>2024</YEAR><Q>Q1</Q><AMT>5</AMT></S></D>").getBytes("UTF-8")));
    c.setOutput(out.getPath());
    c.process();
    Excel2Data e = new Excel2Data();
    e.loadExcel(out.getPath());
    e.setOutputType(Excel2Data.OUTPUT_TYPE_CSV);
    ByteArrayOutputStream csv = new ByteArrayOutputStream();
    e.generate(csv);
    // 2023 gives Q1 10 and Q2 20; 2024 gives Q1 15 + 5 = 20 and 0 for its absent Q2; End keeps its
    // place below the grown area.
    assertEquals("Year,Q1,Q2\r\n2023,10,20\r\n2024,20,0\r\nEnd\r\n", csv.toString("UTF-8"));
  }

  @Test
  void templateWithoutNamesIsRefused() throws Exception
  {
    ExcelController c = new ExcelController();
    c.setTemplate(template(false).getPath());
    c.setData(new java.io.ByteArrayInputStream(DATA.getBytes("UTF-8")));
    c.setOutput(dir.resolve("none.xls").toString());
    // A template with no XDO_ names is refused before any output file is written.
    assertThrows(XDOException.class, c::process);
    assertFalse(dir.resolve("none.xls").toFile().exists());
  }
}
