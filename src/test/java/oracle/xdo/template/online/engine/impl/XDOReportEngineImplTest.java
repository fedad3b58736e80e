/*
 * Converts online layouts into XSL with XDOReportEngine and checks the FO that Xpt.foOf produces
 * from Xpt.DATA. The layouts cover repeat sections, tables with groups, totals, formulas and
 * filters, headers, footers and images. Other cases call the engine's data-side methods:
 * transformDataFields, getLOVs, createHypercubeModel with a time zone, and getUsedDataFields on a
 * template file. One case runs prepareDomTree, xml2XslTransform and generateXSL in that order on
 * one engine. Several FO checks first collapse each single-block table cell to [text] with a
 * regular expression, so whole rows compare as one string.
 */
package oracle.xdo.template.online.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.OnlineReportProcessor;
import oracle.xdo.template.online.Xpt;
import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xdo.template.online.model.util.XDOXsltHelper;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XDOReportEngineImplTest
{
  /**
   * Builds an engine from the shared OnlineReportProcessor with context type 0.
   */
  private static XDOReportEngine engine() throws Exception
  {
    OnlineReportProcessor p = OnlineReportProcessor.instance();
    return p.createReportEngine(p.createReportContext("", null, 0));
  }

  @Test
  void repeatSectionToXslfo() throws Exception
  {
    // A non-grouped repeat over the rows whose body is the NAME field, so x, y and z each become
    // one inline in the same block.
    byte[] xpt = Xpt.report("<RepeatSection select=\"/DATA/ROW\" group=\"false\">"
      + "<repeatWith select=\"/DATA/ROW\"><binding select=\"/DATA/ROW\"/></repeatWith>"
      + "<Field><binding select=\"/DATA/ROW/NAME\"/></Field></RepeatSection>");
    XMLDocument xsl = engine().convertXmlDesignToXslfo(new ByteArrayInputStream(xpt));
    String fo = Xpt.foOf(xsl, Xpt.DATA);
    assertTrue(fo.contains("<fo:flow flow-name=\"region-body\"><fo:block><fo:inline>x</fo:inline>"
                           + "<fo:inline>y</fo:inline><fo:inline>z</fo:inline></fo:block>"), fo);
    assertTrue(fo.contains("master-name=\"master0\""), fo);
  }

  /**
   * The table has three columns: DEPT, grouped with a Subtotal row per group; NAME; and AMT, with
   * mask #,##0.00 and red text above 3. A final Total row sums the third column.
   */
  private static final String TABLE = "<Table>"
    + "<ColumnCell><HeaderCell><Property key=\"title\" value=\"Dept\"/></HeaderCell>"
    + "<repeatWith select=\"/DATA/ROW\" group=\"true\"><binding select=\"/DATA/ROW/DEPT\"/>"
    + "<Row><Cell><Property key=\"label\" value=\"Subtotal\"/></Cell><Cell/>"
    + "<Cell><Property key=\"formula\" value=\"sum\"/></Cell></Row></repeatWith></ColumnCell>"
    + "<ColumnCell><HeaderCell><Property key=\"title\" value=\"Name\"/></HeaderCell>"
    + "<Field>/DATA/ROW/NAME</Field></ColumnCell>"
    + "<ColumnCell><HeaderCell><Property key=\"title\" value=\"Amount\"/></HeaderCell>"
    + "<Field>/DATA/ROW/AMT</Field><Property key=\"formatMask\" value=\"#,##0.00\"/>"
    + "<conditionalFormatting><condition operator=\"greaterThan\"><value>3</value>"
    + "<Property key=\"color\" value=\"#ff0000\"/></condition></conditionalFormatting></ColumnCell>"
    + "<Row><Cell><Property key=\"label\" value=\"Total\"/></Cell><Cell/>"
    + "<Cell><Property key=\"formula\" value=\"sum\"/></Cell></Row></Table>";

  /**
   * Header with the page number and total, a text box, a grid and a table with groups,
   * subtotals, a grand total and a format mask.
   */
  @Test
  void reportItemsToXslfo() throws Exception
  {
    // The header is 40px high and holds the page number and page total; the grid column is 96px
    // wide.
    String layout = "<Report><DataType node=\"/DATA/ROW/AMT\" type=\"number\"/><Page>"
      + "<Header><Property key=\"height\" value=\"40px\"/><TextBox><Content><div>Page "
      + "<img class=\"inline_obj_page_number\"/> of <img class=\"inline_obj_page_total\"/>"
      + "</div></Content></TextBox></Header><Body>"
      + "<TextBox><Content><div>Sales <b>report</b></div></Content></TextBox>"
      + "<Grid><Column><Property key=\"column-width\" value=\"96px\"/></Column>"
      + "<Row><Cell><Property key=\"title\" value=\"Left\"/></Cell></Row></Grid>"
      + TABLE + "</Body></Page></Report>";
    String raw = Xpt.foOf(engine().convertXmlDesignToXslfo(
      new ByteArrayInputStream(Xpt.zip("layout.xml", layout))), Xpt.DATA);
    // This is checked before attributes are stripped: only 5.00 exceeds 3, so only its block is
    // red.
    assertTrue(raw.contains("<fo:block color=\"#ff0000\">5.00</fo:block>"), raw);
    // Border and padding attributes are dropped first so the cell patterns can match bare
    // fo:table-cell tags.
    String fo = raw.replaceAll(" border=\"[^\"]*\" padding=\"2pt\"", "")
      .replaceAll("<fo:table-cell><fo:block[^>]*>([^<]*)</fo:block></fo:table-cell>", "[$1]")
      .replaceAll("<fo:table-cell><fo:block[^>]*/></fo:table-cell>", "[]");
    assertTrue(fo.contains("<fo:static-content flow-name=\"xsl-region-before\">"), fo);
    // The page total cites the id of an empty block placed as the last item of the flow.
    assertTrue(fo.contains("Page <fo:page-number font-size=\"10pt\"/> of "
      + "<fo:page-number-citation font-size=\"10pt\" ref-id=\"xdofo:lastpage-joinseq\"/>"), fo);
    assertTrue(fo.contains("<fo:block id=\"xdofo:lastpage-joinseq\"/></fo:flow>"), fo);
    assertTrue(fo.contains("Sales <fo:inline font-weight=\"bold\">report</fo:inline>"), fo);
    // 96px becomes 72pt, that is, 0.75pt per pixel at 96 pixels per inch.
    assertTrue(fo.contains("<fo:table-column column-width=\"72pt\"/>"), fo);
    assertTrue(fo.contains("<fo:table-row>[Left]</fo:table-row>"), fo);
    // The DEPT label shows only on a group's first row; A's subtotal is 1 + 2 = 3.00, B's is 5.00,
    // and the total is 8.00.
    assertTrue(fo.contains("<fo:table-row>[Dept][Name][Amount]</fo:table-row></fo:table-header>"
      + "<fo:table-body><fo:table-row>[A][x][1.00]</fo:table-row><fo:table-row>[][y][2.00]"
      + "</fo:table-row><fo:table-row>[Subtotal][][3.00]</fo:table-row><fo:table-row>[B][z][5.00]"
      + "</fo:table-row><fo:table-row>[Subtotal][][5.00]</fo:table-row>"
      + "<fo:table-row>[Total][][8.00]</fo:table-row></fo:table-body>"), fo);
  }

  /** an empty amount is skipped by the group subtotal and the total */
  @Test
  void emptyValueInGroupedTable() throws Exception
  {
    // With y's amount emptied, y shows no amount, A's subtotal becomes 1.00 and the total becomes
    // 1 + 5 = 6.00.
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(new ByteArrayInputStream(Xpt.report(TABLE))),
                         Xpt.DATA.replace("<AMT>2</AMT>", "<AMT></AMT>"))
      .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
    assertTrue(fo.contains("x 1.00 y Subtotal 1.00 B z 5.00 Subtotal 5.00 Total 6.00"), fo);
  }

  /**
   * An image of the template, a footer, and a repeat section without select followed by more
   * items (the section no longer ends the body).
   */
  @Test
  void imageFooterAndSectionWithoutSelect() throws Exception
  {
    // A PNG image given in base64, stored in the zip as image/1.png to match the Image with id 1
    // and format png.
    byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1Pe"
      + "AAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    // The zip is built by hand because Xpt.zip writes each entry as UTF-8 text, and this entry is
    // binary.
    try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b))
    {
      z.putNextEntry(new java.util.zip.ZipEntry("layout.xml"));
      // The footer holds Foot, and the repeat section has no select attribute yet is followed by
      // another text box.
      z.write(("<Report><Page><Footer><TextBox><Content><div>Foot</div></Content></TextBox></Footer>"
        + "<Body><Image id=\"1\" format=\"png\"><Property key=\"width\" value=\"40px\"/></Image>"
        + "<RepeatSection group=\"false\"><Field><binding select=\"/DATA/ROW/NAME\"/></Field>"
        + "</RepeatSection><TextBox><Content><div>After</div></Content></TextBox></Body></Page>"
        + "</Report>").getBytes());
      z.putNextEntry(new java.util.zip.ZipEntry("image/1.png"));
      z.write(png);
    }
    XMLDocument xsl = engine().convertXmlDesignToXslfo(new ByteArrayInputStream(b.toByteArray()));
    String fo = Xpt.foOf(xsl, Xpt.DATA);
    assertTrue(fo.contains("<fo:static-content flow-name=\"xsl-region-after\"><fo:block><fo:block>"
                           + "<fo:block>Foot</fo:block>"), fo);
    // The 40px width becomes 30pt, and the image bytes are embedded as base64, beginning as the
    // input does.
    assertTrue(fo.contains("<fo:instream-foreign-object content-type=\"image/png\" width=\"30pt\">"
                           + "iVBORw0KGgo"), fo);
    assertTrue(fo.contains("After"), fo);
    java.io.ByteArrayOutputStream x = new java.io.ByteArrayOutputStream();
    xsl.print(x);
    // Rendered again without an output format, the result is read as a PDF.
    oracle.xdo.template.FOProcessor p = new oracle.xdo.template.FOProcessor();
    p.setData(new ByteArrayInputStream(Xpt.DATA.getBytes()));
    p.setTemplate(new ByteArrayInputStream(x.toByteArray()));
    java.io.ByteArrayOutputStream pdf = new java.io.ByteArrayOutputStream();
    p.setOutput(pdf);
    p.generate();
    try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.Loader.loadPDF(pdf.toByteArray()))
    {
      // The first page must list at least one XObject; the conditional turns hasNext into 1 or 0.
      assertEquals(1, d.getPage(0).getResources().getXObjectNames().iterator().hasNext() ? 1 : 0);
    }
  }

  @Test
  void dataFieldsAndListsOfValues() throws Exception
  {
    XMLDocument data = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(Xpt.DATA.getBytes()));
    // The stylesheet prints the sum of AMT, a dash and the parameter p, so with p = v the result
    // is 8-v.
    String xsl = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
      + "<xsl:param name=\"p\"/><xsl:template match=\"/\"><r><xsl:value-of "
      + "select=\"sum(/DATA/ROW/AMT)\"/>-<xsl:value-of select=\"$p\"/></r></xsl:template>"
      + "</xsl:stylesheet>";
    XMLDocument r = engine().transformDataFields(new ByteArrayInputStream(xsl.getBytes()), data,
      null, Locale.US, new String[] { "p" }, new String[] { "v" });
    assertEquals("8-v", r.getDocumentElement().getTextContent());

    // Returns the NAME values from rows whose DEPT is A, x and y, each in its own value element.
    XMLDocument lov = engine().getLOVs(data, "/DATA/ROW/NAME", new String[] { "DEPT" },
                                       new String[] { "A" }, "f1", "b1");
    assertEquals("xy", lov.getDocumentElement().getTextContent());
    assertEquals(2, lov.getElementsByTagName("value").getLength());
    // A relative path with no filters makes getLOVs throw.
    assertThrows(XDOEngineException.class, () -> engine().getLOVs(data, "NAME", null, null, null, null));
  }

  /**
   * The engine's time zone formats the dates of the transformations it runs.
   */
  @Test
  void engineTimeZone() throws Exception
  {
    // D is typed as a date and shown through the mask YYYY-MM-DD HH24:MI.
    XMLDocument layout = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(("<Report><DataType "
      + "node=\"/DATA/ROW/D\" type=\"date\"/><Page><Body><Table><ColumnCell><Field>/DATA/ROW/D"
      + "</Field><Property key=\"formatMask\" value=\"YYYY-MM-DD HH24:MI\"/></ColumnCell></Table>"
      + "</Body></Page></Report>").getBytes()));
    XDOReportEngine e = engine();
    e.setTimeZoneID("Asia/Tokyo");
    // 23:30 UTC plus Tokyo's nine hours gives 08:30 on the following day.
    XMLDocument m = e.createHypercubeModel(new ByteArrayInputStream(
      "<DATA><ROW><D>2024-03-05T23:30:00Z</D></ROW></DATA>".getBytes()), layout, null, Locale.US);
    assertEquals("2024-03-06 08:30", m.selectNodes("//tr/m").item(0).getTextContent());
  }

  /**
   * The steps of the stylesheet: a template file prepared, transformed and given parameters,
   * number separators and labels; a field with conditional formatting outside a table becomes a
   * crosstab of its measure and does not end the body.
   */
  @Test
  void stepsWithParameters(@TempDir Path dir) throws Exception
  {
    // The template holds a Sales text box, then an AMT sum field with a red condition above 3
    // outside any table, then an After text box.
    Files.write(dir.resolve("t.xpt"), Xpt.report("<TextBox><Content><div>Sales</div></Content>"
      + "</TextBox><Field><binding select=\"/DATA/ROW/AMT\"/><Property key=\"function\" "
      + "value=\"sum\"/><conditionalFormatting><condition operator=\"greaterThan\"><value>3"
      + "</value><Property key=\"color\" value=\"#ff0000\"/></condition></conditionalFormatting>"
      + "</Field>"
      + "<TextBox><Content><div>After</div></Content></TextBox>"));
    XDOReportEngine e = engine();
    // prepareDomTree reads the named file from the directory and returns its layout DOM, whose
    // root is Report; xml2XslTransform and generateXSL then run on the same engine in this order.
    assertEquals("Report", e.prepareDomTree(dir.toString(), "t.xpt").getDocumentElement().getTagName());
    assertTrue(e.xml2XslTransform());
    // Takes parameter names and values, then two separator strings, then a map of labels that
    // replaces Sales with Umsatz.
    XMLDocument xsl = e.generateXSL(new String[] { "p" }, new String[] { "v" }, ",", ".",
                                    Map.of("Sales", "Umsatz"));
    String x = Xpt.foOf(xsl, Xpt.DATA);
    assertTrue(x.contains("Umsatz") && x.contains("After"), x);
    // the field became a crosstab of its total
    assertTrue(x.contains("<fo:table-body><fo:table-row><fo:table-cell number-columns-spanned=\"1\">"
                          + "<fo:block>Total</fo:block></fo:table-cell><fo:table-cell><fo:block>8"), x);
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    xsl.print(b);
    // Each parameter becomes an xsl:param whose select is its value as a quoted string literal.
    assertTrue(b.toString().contains("<xsl:param name=\"p\" select=\"'v'\"/>"), b.toString());
    // The two separators appear joined as ',.' in a call that uses $_XDOCURMASKS.
    assertTrue(b.toString().contains("$_XDOCURMASKS, ',.')"), b.toString());
  }

  @Test
  void usedFieldsOfAFile(@TempDir Path dir) throws Exception
  {
    Path f = dir.resolve("t.xpt");
    Files.write(f, Xpt.report("<Field><binding select=\"/DATA/ROW/NAME\"/></Field>"));
    // AMT comes from the DataType that Xpt.report adds, and NAME comes from the field binding.
    assertEquals(Set.of("/DATA/ROW/AMT", "/DATA/ROW/NAME"),
                 OnlineReportProcessor.getUsedDataFields(f.toString()));
  }

  /**
   * A table without groups or totals in a grouped repeat section: a table per group.
   */
  @Test
  void tablePerGroup() throws Exception
  {
    // A repeat section grouped by DEPT holds the DEPT field and a one-column NAME table.
    byte[] xpt = Xpt.report("<RepeatSection select=\"/DATA/ROW\" group=\"true\"><repeatWith "
      + "select=\"/DATA/ROW\" group=\"true\"><binding select=\"/DATA/ROW/DEPT\"/></repeatWith>"
      + "<Field><binding select=\"/DATA/ROW/DEPT\"/></Field><Table><ColumnCell>"
      + "<Field>/DATA/ROW/NAME</Field></ColumnCell></Table></RepeatSection>");
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(new ByteArrayInputStream(xpt)), Xpt.DATA)
      .replaceAll("<fo:table-cell[^>]*><fo:block[^>]*>([^<]*)</fo:block></fo:table-cell>", "[$1]");
    // After A's label a table starts, holding rows x and y; B's table holds only z.
    assertTrue(fo.contains("<fo:inline>A</fo:inline></fo:block><fo:block><fo:table "), fo);
    assertTrue(fo.contains("<fo:table-body><fo:table-row>[x]</fo:table-row><fo:table-row>[y]"
      + "</fo:table-row></fo:table-body>"), fo);
    assertTrue(fo.contains("<fo:table-body><fo:table-row>[z]</fo:table-row></fo:table-body>"), fo);
  }

  /**
   * A calculated column (the formula of each row's fields) and a running total.
   */
  @Test
  void formulaColumn() throws Exception
  {
    // The second column adds 10 to AMT, and the third keeps a running total of AMT.
    byte[] xpt = Xpt.report("<Table><ColumnCell><Field>/DATA/ROW/NAME</Field></ColumnCell>"
      + "<ColumnCell><formula><func>add</func><parameter>/DATA/ROW/AMT</parameter><literal "
      + "type=\"number\">10</literal></formula><Field>/DATA/ROW/AMT</Field></ColumnCell>"
      + "<ColumnCell><Field>/DATA/ROW/AMT</Field><Property key=\"formula\" value=\"runningTotal\"/>"
      + "</ColumnCell></Table>");
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(new ByteArrayInputStream(xpt)), Xpt.DATA)
      .replaceAll("<fo:table-cell[^>]*><fo:block[^>]*>([^<]*)</fo:block></fo:table-cell>", "[$1]");
    // x gives 1 + 10 = 11 with running total 1; y gives 12 with 1 + 2 = 3; z gives 15 with 3 + 5 =
    // 8.
    assertTrue(fo.contains("<fo:table-row>[x][11][1]</fo:table-row><fo:table-row>[y][12][3]"
                           + "</fo:table-row><fo:table-row>[z][15][8]</fo:table-row>"), fo);
  }

  /**
   * A top_n filter: the rows of the two largest amounts, largest first, in the report and in the
   * table's tree model.
   */
  @Test
  void topNFilter() throws Exception
  {
    // top_n with value 2 over the amounts 1, 2 and 5 keeps z and y.
    String table = "<Table><ColumnCell><Field>/DATA/ROW/NAME</Field></ColumnCell>"
      + "<ColumnCell><Field>/DATA/ROW/AMT</Field></ColumnCell><filter operator=\"top_n\" "
      + "field=\"/DATA/ROW/AMT\"><value>2</value></filter></Table>";
    byte[] xpt = Xpt.report(table);
    XMLDocument layout = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(
      ("<Report><Page><Body>" + table + "</Body></Page></Report>").getBytes()));
    XMLDocument m = engine().createHypercubeModel(new ByteArrayInputStream(Xpt.DATA.getBytes()),
                                                  layout, null, Locale.US);
    StringBuilder rows = new StringBuilder();
    // Each tr's text, with whitespace removed, is the name then the amount; the whole model serves
    // as the failure message.
    org.w3c.dom.NodeList tr = m.selectNodes("//tree-model//tr");
    for (int i = 0; i < tr.getLength(); i++)
      rows.append(tr.item(i).getTextContent().trim()).append('|');
    assertEquals("z5|y2|", rows.toString().replaceAll("\\s", ""), m.toString());
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(new ByteArrayInputStream(xpt)), Xpt.DATA)
      .replaceAll("<fo:table-cell[^>]*><fo:block[^>]*>([^<]*)</fo:block></fo:table-cell>", "[$1]");
    assertTrue(fo.contains("<fo:table-body><fo:table-row>[z][5]</fo:table-row><fo:table-row>[y][2]"
                           + "</fo:table-row></fo:table-body>"), fo);
  }

  /** a list-of-values parameter value with an apostrophe matches as given */
  @Test
  void listOfValuesWithApostrophe() throws Exception
  {
    // The two departments differ only by the apostrophe, and the filter value O'Neil must select
    // only the first row.
    XMLDocument data = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(("<DATA><ROW><DEPT>O'Neil"
      + "</DEPT><NAME>x</NAME></ROW><ROW><DEPT>ONeil</DEPT><NAME>y</NAME></ROW></DATA>").getBytes()));
    XMLDocument lov = engine().getLOVs(data, "/DATA/ROW/NAME", new String[] { "DEPT" },
                                       new String[] { "O'Neil" }, null, null);
    assertEquals("x", lov.getDocumentElement().getTextContent());
  }

  /** a comparison filter after a top_n filter still applies */
  @Test
  void topNThenComparisonFilter() throws Exception
  {
    // top_n keeps z 5 and y 2, and then greaterThan 3 leaves only z.
    byte[] xpt = Xpt.report("<Table><ColumnCell><Field>/DATA/ROW/NAME</Field></ColumnCell>"
      + "<ColumnCell><Field>/DATA/ROW/AMT</Field></ColumnCell><filter operator=\"top_n\" "
      + "field=\"/DATA/ROW/AMT\"><value>2</value></filter><filter operator=\"greaterThan\" "
      + "field=\"/DATA/ROW/AMT\"><value>3</value></filter></Table>");
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(new ByteArrayInputStream(xpt)), Xpt.DATA)
      .replaceAll("<fo:table-cell[^>]*><fo:block[^>]*>([^<]*)</fo:block></fo:table-cell>", "[$1]");
    assertTrue(fo.contains("<fo:table-body><fo:table-row>[z][5]</fo:table-row></fo:table-body>"), fo);
  }

  @Test
  void templateNotAZipOrWithoutLayout() throws Exception
  {
    // Input that is not a zip, and a zip without layout.xml, both throw XDOEngineException.
    assertThrows(XDOEngineException.class, () ->
      engine().convertXmlDesignToXslfo(new ByteArrayInputStream("not a template".getBytes())));
    assertThrows(XDOEngineException.class, () ->
      engine().convertXmlDesignToXslfo(new ByteArrayInputStream(Xpt.zip("a.xml", "<a/>"))));
  }
}
