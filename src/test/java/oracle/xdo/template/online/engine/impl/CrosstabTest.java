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
    assertEquals("|x|y|z|Total|A|1.00|2.00||3.00|B|||5.00|5.00|Total|1.00|2.00|5.00|8.00|",
                 cells(us));
    assertTrue(cells(engine().transformCrosstab(template(), data(), Locale.GERMANY))
               .endsWith("|Total|1,00|2,00|5,00|8,00|"));
    assertTrue(cells(engine().transformCrosstab(template(), data())).endsWith("|8|"));
  }

  @Test
  void xmlDataAndModels() throws Exception
  {
    XMLDocument x = engine().transformCrosstabXmlData(template(), data(), null, Locale.US, null, null);
    assertEquals("8", x.selectNodes("/Crosstab/tree-model/C0/d0/global/m").item(0).getTextContent());
    assertEquals("3", x.selectNodes("//R0/d0/d1[v = 'A']/m").item(0).getTextContent());
    assertEquals("5", x.selectNodes("//R0/d0/d1[v = 'B']/d2[v = 'z']/m").item(0).getTextContent());

    String table = "<Table><ColumnCell><repeatWith select=\"/DATA/ROW\" group=\"true\">"
      + "<binding select=\"/DATA/ROW/DEPT\"/></repeatWith></ColumnCell><ColumnCell>"
      + "<Field>/DATA/ROW/AMT</Field></ColumnCell></Table>";
    XMLDocument layout = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(
      ("<Report><DataType node=\"/DATA/ROW/AMT\" type=\"number\"/><Page><Body>" + table
       + "</Body></Page></Report>").getBytes()));
    XMLDocument m = engine().createHypercubeModel(new ByteArrayInputStream(Xpt.DATA.getBytes()),
                                                  layout, null, Locale.US);
    double sum = 0;
    NodeList ms = m.selectNodes("//tree-model/d0/d1/tr/m[1]");
    for (int i = 0; i < ms.getLength(); i++)
      sum += Double.parseDouble(ms.item(i).getTextContent());
    assertEquals(8.0, sum);
    assertEquals(2, m.selectNodes("//tree-model/d0/d1").getLength());
  }

  @Test
  void crosstabInReport() throws Exception
  {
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
    assertEquals("2.00|5.00|", red.toString());
  }

  @Test
  void templateWithoutCrosstab() throws Exception
  {
    assertThrows(XDOEngineException.class, () -> engine().transformCrosstab(
      new ByteArrayInputStream(Xpt.report("")), new ByteArrayInputStream(Xpt.DATA.getBytes())));
  }
}
