/*
 * Drives chart and gauge items of the online layout through XDOReportEngine. engine(type) obtains
 * an engine from the OnlineReportProcessor singleton, and Xpt.report wraps a Chart or Gauge
 * fragment into a template zip. transformChart returns either the chart's stylesheet alone or,
 * given a data DOM, the resulting graph document. The report path instead converts the whole
 * layout with convertXmlDesignToXslfo and runs it through FOProcessor to FO or PDF.
 */
package oracle.xdo.template.online.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.OnlineReportProcessor;
import oracle.xdo.template.online.Xpt;
import oracle.xdo.template.online.common.XDOEngineException;
import oracle.xdo.template.online.engine.api.XDOReportEngine;
import oracle.xdo.template.online.model.util.XDOXsltHelper;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

class ChartTest
{
  /**
   * A vertical bar chart of 400 by 300 titled Sales, with one label per distinct DEPT and one cell
   * summing AMT in each; over Xpt.DATA that gives A with 1 + 2 = 3 and B with 5.
   */
  private static final String CHART = "<Chart><Property key=\"chartGType\" value=\"vbar\"/>"
    + "<Property key=\"chartWidth\" value=\"400\"/><Property key=\"chartHeight\" value=\"300\"/>"
    + "<Property key=\"chartTitleText\" value=\"Sales\"/><Graph><LocalGridData><RowLabels>"
    + "<repeatWith select=\"/DATA/ROW\" group=\"true\"><binding select=\"/DATA/ROW/DEPT\"/>"
    + "</repeatWith></RowLabels><DataValues><RowData><Field><binding select=\"/DATA/ROW/AMT\"/>"
    + "<Property key=\"function\" value=\"sum\"/></Field></RowData></DataValues></LocalGridData>"
    + "</Graph></Chart>";

  /**
   * A dial gauge with maximum 10 and size 200 by 200, whose single value is the sum of all AMT, 8
   * over Xpt.DATA.
   */
  private static final String GAUGE = "<Gauge><Property key=\"gaugeType\" value=\"DIAL\"/>"
    + "<Property key=\"gaugeMaxValue\" value=\"10\"/><Property key=\"gaugeWidth\" value=\"200\"/>"
    + "<Property key=\"gaugeHeight\" value=\"200\"/><Graph><LocalGridData><DataValues><RowData>"
    + "<Field><binding select=\"/DATA/ROW/AMT\"/><Property key=\"function\" value=\"sum\"/>"
    + "</Field></RowData></DataValues></LocalGridData></Graph></Gauge>";

  /**
   * The number is handed unchanged to createReportContext as its type; these cases use 2 for chart
   * transforms and 0 for the full report conversion.
   */
  private static XDOReportEngine engine(int type) throws Exception
  {
    OnlineReportProcessor p = OnlineReportProcessor.instance();
    return p.createReportEngine(p.createReportContext("Chart", null, type));
  }

  /**
   * Serialises the document as UTF-8 so the assertions can search its text.
   */
  private static String text(XMLDocument d) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    d.print(b);
    return b.toString("UTF-8");
  }

  @Test
  void chartXslAndGraphOfData() throws Exception
  {
    // Without data, transformChart returns the chart stylesheet: vbar must map to BAR_VERT_CLUST,
    // and the grouped row labels must map to an xsl:for-each-group on DEPT.
    String xsl = text(engine(2).transformChart(new ByteArrayInputStream(Xpt.report(CHART))));
    assertTrue(xsl.contains("<Graph graphType=\"BAR_VERT_CLUST\">"), xsl);
    assertTrue(xsl.contains("<xsl:variable name=\"r-tuples\"><xsl:for-each-group group-by=\"DEPT\""),
               xsl);

    XMLDocument data = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(Xpt.DATA.getBytes()));
    XMLDocument graph = engine(2).transformChart(new ByteArrayInputStream(Xpt.report(CHART)), data,
                                                 Map.of(), Locale.US, null, null);
    // Namespace declarations are removed so the substring check does not depend on where the
    // serialiser places them.
    String g = text(graph).replaceAll(" xmlns:[a-z]+=\"[^\"]*\"", "");
    // rowCount 2 is the two DEPT groups and colCount 1 is the single measure, with cells 3 and 5.
    assertTrue(g.contains("<ImageSize height=\"300\" width=\"400\"/><Title text=\"Sales\"/>"
      + "<LocalGridData colCount=\"1\" rowCount=\"2\"><RowLabels><Label>A</Label><Label>B</Label>"
      + "</RowLabels><DataValues><RowData><Cell>3</Cell></RowData><RowData><Cell>5</Cell>"
      + "</RowData></DataValues></LocalGridData></Graph>"), g);
    assertTrue(g.contains("<Y2Axis axisMaxAutoScaled=\"true\""), g);
  }

  @Test
  void chartAndGaugeInReport() throws Exception
  {
    XMLDocument xsl = engine(0).convertXmlDesignToXslfo(
      new ByteArrayInputStream(Xpt.report(CHART + GAUGE)));
    String fo = Xpt.foOf(xsl, Xpt.DATA);
    // Splitting on "<svg " yields one piece more than there are SVG elements, so the count is two:
    // one for the chart and one for the gauge.
    assertEquals(2, fo.split("<svg ").length - 1, fo);
    assertTrue(fo.contains("<fo:instream-foreign-object content-type=\"image/svg+xml\" "
                           + "height=\"300\" width=\"400\""), fo);

    ByteArrayOutputStream x = new ByteArrayOutputStream();
    xsl.print(x);
    // Unlike Xpt.foOf, no output format is set here, and the bytes are loaded as a PDF whose text
    // must hold the chart title.
    FOProcessor p = new FOProcessor();
    p.setData(new ByteArrayInputStream(Xpt.DATA.getBytes()));
    p.setTemplate(new ByteArrayInputStream(x.toByteArray()));
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    p.setOutput(pdf);
    p.generate();
    try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.Loader.loadPDF(pdf.toByteArray()))
    {
      assertTrue(new org.apache.pdfbox.text.PDFTextStripper().getText(d).contains("Sales"));
    }
  }

  /**
   * A calculated measure: twice the sum of the field (the formula is read through evalExpr,
   * which stays in the chart stylesheet).
   */
  @Test
  void formulaMeasure() throws Exception
  {
    // The formula multiplies the group's sum by the literal 2, so A gives 3 × 2 = 6 and B gives 5
    // × 2 = 10; null parameters are passed here where other cases pass an empty map.
    String chart = CHART.replace("<Property key=\"function\" value=\"sum\"/></Field>",
      "<Property key=\"function\" value=\"sum\"/><formula><func>multiply</func><parameter>"
      + "<formula><func>sum</func><parameter>/DATA/ROW/AMT</parameter></formula></parameter>"
      + "<literal type=\"number\">2</literal></formula></Field>");
    XMLDocument data = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(Xpt.DATA.getBytes()));
    String g = text(engine(2).transformChart(new ByteArrayInputStream(Xpt.report(chart)), data,
                                             null, Locale.US, null, null));
    assertTrue(g.contains("<RowData><Cell>6</Cell></RowData><RowData><Cell>10</Cell></RowData>"), g);
  }

  /**
   * top_n / bottom_n keep the row tuples of the largest / smallest sums, labels and cells alike.
   */
  @Test
  void topAndBottomNFilter() throws Exception
  {
    XMLDocument data = XDOXsltHelper.makeDataDOM(new ByteArrayInputStream(Xpt.DATA.getBytes()));
    // Each case names an operator plus the label and cell expected when the filter keeps one
    // tuple: top_n keeps B with sum 5, and bottom_n keeps A with sum 3.
    for (String[] c : new String[][] { { "top_n", "B", "5" }, { "bottom_n", "A", "3" } })
    {
      // The filter is placed after the Graph element, inside the Chart.
      String chart = CHART.replace("</Graph>", "</Graph><filter operator=\"" + c[0]
                                   + "\" field=\"/DATA/ROW/AMT\"><value>1</value></filter>");
      String g = text(engine(2).transformChart(new ByteArrayInputStream(Xpt.report(chart)), data,
                                               Map.of(), Locale.US, null, null));
      assertTrue(g.contains("<RowLabels><Label>" + c[1] + "</Label></RowLabels><DataValues>"
                            + "<RowData><Cell>" + c[2] + "</Cell></RowData></DataValues>"), g);
    }
  }

  @Test
  void chartWithoutGraph() throws Exception
  {
    // A Chart with a property but no Graph element makes the stylesheet-only transform throw.
    assertThrows(XDOEngineException.class, () -> engine(2).transformChart(
      new ByteArrayInputStream(Xpt.report("<Chart><Property key=\"chartGType\" value=\"vbar\"/></Chart>"))));
  }
}
