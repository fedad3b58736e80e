/*
 * Checks the crosstab item of the online layout in each of its outputs. transformCrosstab renders
 * an HTML pivot table whose td texts cells() joins with '|'. transformCrosstabXmlData and
 * createHypercubeModel build XML trees of labels (v) and measures (m), and convertXmlDesignToXslfo
 * plus Xpt.foOf yield FO tables. CROSSTAB is the base layout; each case rewrites its paths and
 * elements by string replacement to add measures, levels, filters, conditional formats or nested
 * data. The helpers return a fresh stream or DOM on each call, since one call consumes an input
 * stream.
 */
package oracle.xdo.template.online.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import oracle.xdo.template.OnlineReportProcessor;
import oracle.xdo.template.online.Xpt;
import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xdo.template.online.model.util.XDOXsltHelper;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

class CrosstabTest
{
  /**
   * Rows are the distinct DEPT values and columns the distinct NAME values, and each cell sums AMT
   * with mask #,##0.00; over Xpt.DATA the only filled cells are A/x 1, A/y 2 and B/z 5.
   */
  private static final String CROSSTAB = "<Crosstab id=\"c1\"><Row><RowLabels>"
    + "<Property key=\"width\" value=\"80px\"/><repeatWith select=\"/DATA/ROW\" group=\"true\">"
    + "<binding select=\"/DATA/ROW/DEPT\"/></repeatWith></RowLabels></Row><Column><ColLabels>"
    + "<Property key=\"width\" value=\"60px\"/><repeatWith select=\"/DATA/ROW\" group=\"true\">"
    + "<binding select=\"/DATA/ROW/NAME\"/></repeatWith></ColLabels></Column><DataValues><RowData>"
    + "<Property key=\"formatMask\" value=\"#,##0.00\"/><Property key=\"function\" value=\"sum\"/>"
    + "<Field>/DATA/ROW/AMT</Field></RowData></DataValues></Crosstab>";

  private static XDOReportEngine engine() throws Exception
  {
    OnlineReportProcessor p = OnlineReportProcessor.instance();
    return p.createReportEngine(p.createReportContext("", null, 1));
  }

  private static ByteArrayInputStream template() throws Exception
  {
    return new ByteArrayInputStream(Xpt.report(CROSSTAB));
  }

  private static XMLDocument data()
  {
    return XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(Xpt.DATA.getBytes()));
  }

  /** the texts of the table cells, | between them */
  private static String cells(XMLDocument d)
  {
    // Each cell's trimmed text is followed by '|', so an empty cell adds a bare '|', and the empty
    // corner cell makes the string start with one.
    StringBuilder sb = new StringBuilder();
    NodeList l = d.getElementsByTagName("td");
    for (int i = 0; i < l.getLength(); i++)
      sb.append(l.item(i).getTextContent().trim()).append('|');
    return sb.toString();
  }

  @Test
  void htmlPivotTable() throws Exception
  {
    XMLDocument us = engine().transformCrosstab(template(),
      new ByteArrayInputStream(Xpt.DATA.getBytes()), Locale.US);
    // The header row holds the corner, x, y, z and Total. Row A has 1.00, 2.00, nothing for z, and
    // a total of 3.00. Row B has only z at 5.00. The Total row sums the columns to 1, 2, 5 and 8.
    assertEquals("|x|y|z|Total|A|1.00|2.00||3.00|B|||5.00|5.00|Total|1.00|2.00|5.00|8.00|",
                 cells(us));
    // The German locale writes the same totals with a decimal comma.
    assertTrue(cells(engine().transformCrosstab(template(), data(), Locale.GERMANY))
               .endsWith("|Total|1,00|2,00|5,00|8,00|"));
    // Without a locale, the grand total ends as a bare 8.
    assertTrue(cells(engine().transformCrosstab(template(), data())).endsWith("|8|"));
  }

  @Test
  void xmlDataAndModels() throws Exception
  {
    XMLDocument x = engine().transformCrosstabXmlData(template(), data(), null, Locale.US, null, null);
    // The column tree's global node holds the grand total 8. In the row tree, d1 nodes are the
    // DEPT groups (A sums to 3) and d2 nodes are the NAME values beneath them (B/z is 5).
    assertEquals("8", x.selectNodes("/Crosstab/tree-model/C0/d0/global/m").item(0).getTextContent());
    assertEquals("3", x.selectNodes("//R0/d0/d1[v = 'A']/m").item(0).getTextContent());
    assertEquals("5", x.selectNodes("//R0/d0/d1[v = 'B']/d2[v = 'z']/m").item(0).getTextContent());

    // A plain table grouped by DEPT with an AMT column, given to createHypercubeModel as an
    // unzipped layout DOM.
    String table = "<Table><ColumnCell><repeatWith select=\"/DATA/ROW\" group=\"true\">"
      + "<binding select=\"/DATA/ROW/DEPT\"/></repeatWith></ColumnCell><ColumnCell>"
      + "<Field>/DATA/ROW/AMT</Field></ColumnCell></Table>";
    XMLDocument layout = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(
      ("<Report><DataType node=\"/DATA/ROW/AMT\" type=\"number\"/><Page><Body>" + table
       + "</Body></Page></Report>").getBytes()));
    XMLDocument m = engine().createHypercubeModel(new ByteArrayInputStream(Xpt.DATA.getBytes()),
                                                  layout, null, Locale.US);
    double sum = 0;
    // The first m of each tr under the d1 groups holds a row's amount; these add to 1 + 2 + 5 = 8,
    // and there are two d1 groups, A and B.
    NodeList ms = m.selectNodes("//tree-model/d0/d1/tr/m[1]");
    for (int i = 0; i < ms.getLength(); i++)
      sum += Double.parseDouble(ms.item(i).getTextContent());
    assertEquals(8.0, sum);
    assertEquals(2, m.selectNodes("//tree-model/d0/d1").getLength());
  }

  @Test
  void crosstabInReport() throws Exception
  {
    // Each table cell with one text block becomes [text] and each empty block becomes [], so rows
    // compare like the HTML; no locale applies here, so 1.00 uses a decimal point.
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(template()), Xpt.DATA)
      .replaceAll("<fo:table-cell[^>]*><fo:block>([^<]*)</fo:block></fo:table-cell>", "[$1]")
      .replaceAll("<fo:table-cell[^>]*><fo:block/></fo:table-cell>", "[]");
    assertTrue(fo.contains("<fo:table-row>[A][1.00][2.00][][3.00]</fo:table-row><fo:table-row>[B]"
      + "[][][5.00][5.00]</fo:table-row><fo:table-row>[Total][1.00][2.00][5.00][8.00]</fo:table-row>"),
      fo);
  }

  @Test
  void conditionalFormatting() throws Exception
  {
    String ct = CROSSTAB.replace("<Field>/DATA/ROW/AMT</Field>", "<Field>/DATA/ROW/AMT</Field>"
      + "<conditionalFormatting><condition operator=\"greaterThan\"><value>1</value>"
      + "<Property key=\"color\" value=\"#ff0000\"/></condition></conditionalFormatting>");
    XMLDocument html = engine().transformCrosstab(new ByteArrayInputStream(Xpt.report(ct)), data(),
                                                  Locale.US);
    NodeList td = html.getElementsByTagName("td");
    StringBuilder red = new StringBuilder();
    for (int i = 0; i < td.getLength(); i++)
    {
      if (((org.w3c.dom.Element)td.item(i)).getAttribute("style").contains("color:#ff0000"))
        red.append(td.item(i).getTextContent().trim()).append('|');
    }
    // Only the body cells 2.00 and 5.00 are red: 1.00 fails the condition, and the totals 3.00,
    // 5.00 and 8.00 are not coloured.
    assertEquals("2.00|5.00|", red.toString());
  }

  /** a value filter of the crosstab (AMT a number by its DataType) in HTML and both XML trees */
  @Test
  void valueFilter() throws Exception
  {
    // Each comma-separated record expands into an S element; for example, "North 2023 Pens 120 4"
    // becomes REGION North, YEAR 2023, PROD Pens, AMT 120, QTY 4.
    String data = ("<SALES>North 2023 Pens 120 4,North 2024 Ink 80 2,North 2024 Pads 30.5 3,"
      + "South 2023 Ink 200 5,South 2023 Pads 15 1,East 2023 Pens 45 2,East 2024 Ink 60 6</SALES>")
      .replaceAll("(\\w+) (\\w+) (\\w+) ([\\d.]+) (\\w+),?", "<S><REGION>$1</REGION><YEAR>$2</YEAR>"
                  + "<PROD>$3</PROD><AMT>$4</AMT><QTY>$5</QTY></S>");
    // Rows are REGION and columns YEAR, with measures for the sum of AMT and the sum of QTY, plus
    // a filter keeping records with AMT above 50; that drops North 2024 Pads 30.5, South 2023 Pads
    // 15 and East 2023 Pens 45.
    String layout = "<Report><DataType node=\"/SALES/S/AMT\" type=\"number\"/><Page><Body>"
      + CROSSTAB.replace("DATA/ROW", "SALES/S").replace("DEPT", "REGION").replace("NAME", "YEAR")
      .replace("</DataValues>", "<RowData><Property key=\"function\" value=\"sum\"/><Field>"
      + "/SALES/S/QTY</Field></RowData></DataValues><filter operator=\"greaterThan\" field=\""
      + "/SALES/S/AMT\"><value>50</value></filter>") + "</Body></Page></Report>";
    XMLDocument html = engine().transformCrosstab(new ByteArrayInputStream(layout.getBytes()),
      new ByteArrayInputStream(data.getBytes()), Locale.US);
    // What remains is North 2023 120/4 and 2024 80/2, South 2023 200/5 and East 2024 60/6, so the
    // Total row is 320/9, 140/8 and 460/17; replacing ".00" strips the decimals that the AMT mask
    // adds.
    assertEquals("|2023|2024|Total|AMT|QTY|AMT|QTY|AMT|QTY|North|120|4|80|2|200|6|South|200|5|||"
                 + "200|5|East|||60|6|60|6|Total|320|9|140|8|460|17|", cells(html).replace(".00", ""));
    // Both XML trees, built through different engine methods, must yield the same sequence after
    // the same filter.
    XMLDocument[] trees = { engine().transformCrosstabXmlData(
      new ByteArrayInputStream(layout.getBytes()), XDOXsltHelper.makeDataDOM(
      new ByteArrayInputStream(data.getBytes())), null, Locale.US, null, null),
      engine().createHypercubeModel(new ByteArrayInputStream(data.getBytes()),
      XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(layout.getBytes())), null, Locale.US) };
    for (XMLDocument t : trees)
    {
      StringBuilder sb = new StringBuilder();
      // The union returns nodes in document order, and in the expected sequence each node's
      // measures come first, then its children, then its label v: 200|6, then 120|4|2023 and
      // 80|2|2024, then North.
      NodeList l = t.selectNodes("//R0//d1/m | //R0//d1/v | //d2/m | //d2/v"
                                 + " | //C0//*[self::global or self::d1]/*");
      for (int i = 0; i < l.getLength(); i++)
        sb.append(l.item(i).getTextContent()).append('|');
      assertEquals("200|6|120|4|2023|80|2|2024|North|200|5|200|5|2023|South|60|6|60|6|2024|East|"
                   + "460|17|320|9|2023|140|8|2024|", sb.toString());
    }
  }

  /** columns one level below the rows in the data */
  @Test
  void nestedDataInHtml() throws Exception
  {
    // REGION sits on each G, while YEAR and AMT sit one level down on its S elements, so South's
    // two 2023 amounts 5 and 7 add to 12.
    String data = "<D><G><REGION>North</REGION><S><YEAR>2023</YEAR><AMT>10</AMT></S><S><YEAR>2024"
      + "</YEAR><AMT>20</AMT></S></G><G><REGION>South</REGION><S><YEAR>2023</YEAR><AMT>5</AMT></S>"
      + "<S><YEAR>2023</YEAR><AMT>7</AMT></S></G><G><REGION>East</REGION><S><YEAR>2024</YEAR>"
      + "<AMT>8.5</AMT></S></G></D>";
    // The replacements run in this order: the DEPT binding becomes /D/G/REGION, the first
    // remaining /DATA/ROW (the row repeat) becomes /D/G, the NAME binding becomes /D/G/S/YEAR, and
    // the remaining paths (the column repeat and the AMT field) become /D/G/S.
    String layout = "<Report><DataType node=\"/D/G/S/AMT\" type=\"number\"/><Page><Body>"
      + CROSSTAB.replace("/DATA/ROW/DEPT", "/D/G/REGION").replaceFirst("/DATA/ROW", "/D/G")
      .replace("/DATA/ROW/NAME", "/D/G/S/YEAR").replace("DATA/ROW", "D/G/S") + "</Body></Page></Report>";
    XMLDocument html = engine().transformCrosstab(new ByteArrayInputStream(layout.getBytes()),
      new ByteArrayInputStream(data.getBytes()), Locale.GERMANY);
    // The column totals are 10 + 5 + 7 = 22 for 2023 and 20 + 8.5 = 28.5 for 2024, together 50.5.
    assertEquals("|2023|2024|Total|North|10,00|20,00|30,00|South|12,00||12,00|East||8,50|8,50|"
                 + "Total|22,00|28,50|50,50|", cells(html));
  }

  /**
   * The amount pattern also matches an empty amount, which emptyDataValue relies on; the seven
   * records feed the cases below.
   */
  private static final String SALES = ("<SALES>North 2023 Pens 120 4,North 2024 Ink 80 2,"
    + "North 2024 Pens 30.5 1,South 2023 Ink 200 5,South 2023 Pads 15 3,East 2024 Pads 60 6,"
    + "East 2023 Pens 45 2</SALES>").replaceAll("(\\w+) (\\w+) (\\w+) ([\\d.]*) (\\w+),?",
    "<S><REGION>$1</REGION><YEAR>$2</YEAR><PROD>$3</PROD><AMT>$4</AMT><QTY>$5</QTY></S>");

  /** a layout of the crosstab over SALES: REGION rows, YEAR columns, the sum of AMT */
  private static String sales(String crosstab)
  {
    // Rewrites the base crosstab's paths and fields onto SALES; the DataType makes AMT a number.
    return "<Report><DataType node=\"/SALES/S/AMT\" type=\"number\"/><Page><Body>" + crosstab
      .replace("DATA/ROW", "SALES/S").replace("DEPT", "REGION").replace("NAME", "YEAR")
      + "</Body></Page></Report>";
  }

  private static String html(String layout, String data, Locale l) throws Exception
  {
    return cells(engine().transformCrosstab(new ByteArrayInputStream(layout.getBytes()),
                                            new ByteArrayInputStream(data.getBytes()), l));
  }

  /** a body cell's key is its column groups' labels in the order of the levels */
  @Test
  void twoColumnLevels() throws Exception
  {
    // The ColLabels block is cut out and inserted twice, the second copy grouping by PROD, so each
    // YEAR column splits into product columns.
    int at = CROSSTAB.indexOf("<ColLabels>");
    String col = CROSSTAB.substring(at, CROSSTAB.indexOf("</Column>"));
    String layout = sales(CROSSTAB.substring(0, at) + col + col.replace("NAME", "PROD")
                          + CROSSTAB.substring(at + col.length()));
    // Products under each year match the order of their first appearance in the data: 2023 has
    // Pens, Ink, Pads and 2024 has Ink, Pens, Pads. North adds 120 + 80 + 30.5 = 230.5, and the
    // grand total is 550.5.
    assertEquals("|2023|2024|Total|Pens|Ink|Pads|Ink|Pens|Pads|North|120,00|||80,00|30,50||230,50|"
      + "South||200,00|15,00||||215,00|East|45,00|||||60,00|105,00|"
      + "Total|165,00|200,00|15,00|80,00|30,50|60,00|550,50|", html(layout, SALES, Locale.GERMANY));
    // Tags become spaces and whitespace runs collapse, so empty cells vanish from the text; the FO
    // path takes no locale, so amounts use a decimal point.
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(new ByteArrayInputStream(
      Xpt.zip("layout.xml", layout))), SALES).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
    assertTrue(fo.contains("North 120.00 80.00 30.50 230.50"), fo);
  }

  /** a body cell applies the measure's function (count, max, min) as the totals do */
  @Test
  void measureFunction() throws Exception
  {
    // With count, North has one 2023 record and two 2024 records, 3 in all, and the Total row is
    // 4, 3 and 7, printed through the mask as 4.00 and so on.
    String count = sales(CROSSTAB.replace("value=\"sum\"", "value=\"count\""));
    assertEquals("|2023|2024|Total|North|1.00|2.00|3.00|South|2.00||2.00|East|1.00|1.00|2.00|"
                 + "Total|4.00|3.00|7.00|", html(count, SALES, Locale.US));
    // With max, North's 2024 cell is the larger of 80 and 30.5 and its row total is 120; with min,
    // North's 2024 cell is 30.5 and South's 2023 cell is 15.
    assertTrue(html(count.replace("count", "max"), SALES, Locale.US)
               .startsWith("|2023|2024|Total|North|120.00|80.00|120.00|South|200.00||200.00|"));
    assertTrue(html(count.replace("count", "min"), SALES, Locale.US)
               .startsWith("|2023|2024|Total|North|120.00|30.50|30.50|South|15.00||15.00|"));
  }

  /** an empty data value is skipped by the body cells, as by the totals */
  @Test
  void emptyDataValue() throws Exception
  {
    // South's Pads amount of 15 becomes empty.
    String data = SALES.replace("<AMT>15</AMT>", "<AMT></AMT>");
    // The RowLabels block is inserted twice, the second copy grouping by PROD, so rows are REGION
    // and then product.
    int at = CROSSTAB.indexOf("<RowLabels>");
    String row = CROSSTAB.substring(at, CROSSTAB.indexOf("</Row>"));
    String layout = sales(CROSSTAB.substring(0, at) + row + row.replace("DEPT", "PROD")
                          + CROSSTAB.substring(at + row.length()));
    String cells = html(layout, data, Locale.GERMANY);
    // South Pads keeps its row, showing 0,00 for 2023 and for its row total.
    assertTrue(cells.contains("|South|Pads|0,00||0,00|"), cells);
    // Without the empty amount, 2023 totals 120 + 200 + 45 = 365 and 2024 totals 80 + 30.5 + 60 =
    // 170.5, together 535.5.
    assertTrue(cells.endsWith("|Total|365,00|170,50|535,50|"), cells);
    // This FO layout keeps one row level and adds a QTY sum measure.
    String fo = Xpt.foOf(engine().convertXmlDesignToXslfo(new ByteArrayInputStream(Xpt.zip(
      "layout.xml", sales(CROSSTAB.replace("</DataValues>", "<RowData><Property key=\"function\" "
      + "value=\"sum\"/><Field>/SALES/S/QTY</Field></RowData></DataValues>"))))), data)
      .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
    // South's QTY still counts the Pads record, 5 + 3 = 8, while its AMT is 200 alone; the QTY
    // totals are 4 + 5 + 3 + 2 = 14 for 2023 and 2 + 1 + 6 = 9 for 2024.
    assertTrue(fo.contains("South 200.00 8 200.00 8 East"), fo);
    assertTrue(fo.contains("Total 365.00 14 170.50 9 535.50 23"), fo);
  }

  @Test
  void templateWithoutCrosstab() throws Exception
  {
    // A layout with an empty body has no Crosstab, so the transform throws.
    assertThrows(XDOEngineException.class, () -> engine().transformCrosstab(
      new ByteArrayInputStream(Xpt.report("")), new ByteArrayInputStream(Xpt.DATA.getBytes())));
  }
}
