/*
 * Tests ChartConverter, which turns graph XML into a DrawingML chart part and an embedded .xlsx
 * holding the data. The graph XML is a Graph element with a graphType, a legend, optional series
 * items and a LocalGridData grid. The convert helper writes both outputs, strips namespace
 * prefixes so XPath can use bare names, and loads the workbook with POI. Each test then checks
 * chart structure, cell references and cached point values against the grid and the sheet. Each
 * call to convert replaces the chart and workbook from the call before.
 */
package oracle.xdo.generator.util.ooxml.charts;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ChartConverterTest
{
  /**
   * Two row labels by three column labels; most chart types make one series per row label with the
   * column labels as categories.
   */
  private static final String GRID =
    "<LocalGridData colCount=\"3\" rowCount=\"2\"><RowLabels><Label>2023</Label><Label>2024</Label></RowLabels>"
    + "<ColLabels><Label>Q1</Label><Label>Q2</Label><Label>Q3</Label></ColLabels><DataValues>"
    + "<RowData><Cell>10</Cell><Cell>20</Cell><Cell>30</Cell></RowData>"
    + "<RowData><Cell>15</Cell><Cell>25</Cell><Cell>35</Cell></RowData></DataValues></LocalGridData>";

  private Document mChart;
  private XSSFWorkbook mBook;

  private void convert(String type, String extra) throws Exception
  {
    convert(type, extra, GRID);
  }

  private void convert(String type, String extra, String grid) throws Exception
  {
    // Assembled as the Graph start tag, legend, extra XML, grid and the closing tag.
    String dvt = "<Graph graphType=\"" + type + "\"><LegendArea visible=\"true\"/>" + extra + grid + "</Graph>";
    ByteArrayOutputStream chart = new ByteArrayOutputStream(), xlsx = new ByteArrayOutputStream();
    // "rId3" must come back as the chart's externalData id, and the chart is sized 500 by 300.
    new ChartConverter(new Properties()).convertDVTToDrawingMLChart(dvt, chart, xlsx, "rId3", 500f, 300f);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(false);
    // Prefixes dropped, so the paths below read without a namespace context.
    String text = chart.toString("UTF-8").replaceAll("(</?)[a-z]+:", "$1").replace(" r:id=", " rid=");
    mChart = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    mBook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.toByteArray()));
  }

  /**
   * Returns the string value of the first match, or an empty string when nothing matches.
   */
  private String x(String path) throws Exception
  {
    XPath xp = XPathFactory.newInstance().newXPath();
    return (String) xp.evaluate(path, mChart, XPathConstants.STRING);
  }

  /**
   * Returns the number of matching nodes through XPath count().
   */
  private double count(String path) throws Exception
  {
    return (Double) XPathFactory.newInstance().newXPath().evaluate("count(" + path + ")", mChart, XPathConstants.NUMBER);
  }

  @Test
  void lineChartRefersToItsWorkbook() throws Exception
  {
    convert("LINE_VERT_ABS", "");
    assertEquals("standard", x("//lineChart/grouping/@val"));
    assertEquals(2, count("//lineChart/ser"));
    // The sheet turns the grid around: the second series title sits in C1, the categories run down
    // A2:A4 and its values fill C2:C4.
    assertEquals("Sheet1!$C$1", x("//ser[2]/tx//f"));
    assertEquals("2024", x("//ser[2]/tx//v"));
    assertEquals("Sheet1!$A$2:$A$4", x("//ser[2]/cat//f"));
    assertEquals("Q3", x("//ser[2]/cat//pt[3]/v"));
    assertEquals("Sheet1!$C$2:$C$4", x("//ser[2]/val//f"));
    assertEquals("35.0", x("//ser[2]/val//pt[3]/v"));
    // DrawingML gives font sizes in hundredths of a point, so 1400 means 14pt.
    assertEquals("1400", x("//defRPr/@sz"));
    assertEquals("rId3", x("//externalData/@rid"));
    XSSFSheet s = mBook.getSheet("Sheet1");
    assertEquals("2024", s.getRow(0).getCell(2).getStringCellValue());
    assertEquals("Q3", s.getRow(3).getCell(0).getStringCellValue());
    assertEquals(35.0, s.getRow(3).getCell(2).getNumericCellValue());
    assertEquals("A1:C4", s.getTables().get(0).getArea().formatAsString());
  }

  @Test
  void missingValueIsLeftOutOfTheCache() throws Exception
  {
    // Empties the first row's second value: the cache keeps two points, the last with index 2, and
    // cell B3 stays blank.
    convert("LINE_VERT_ABS", "", GRID.replace("<Cell>20</Cell>", "<Cell></Cell>"));
    assertEquals(2, count("//ser[1]/val//pt"));
    assertEquals("2", x("//ser[1]/val//pt[2]/@idx"));
    assertEquals(org.apache.poi.ss.usermodel.CellType.BLANK, mBook.getSheet("Sheet1").getRow(2).getCell(1).getCellType());
  }

  @Test
  void barChartsByDirectionAndGrouping() throws Exception
  {
    // CLUST gives clustered grouping and VERT gives a column direction.
    convert("BAR_VERT_CLUST", "<SeriesItems><Series id=\"0\" color=\"#FF0000\"/></SeriesItems>");
    assertEquals(1, count("//barChart"));
    assertEquals("col", x("//barDir/@val"));
    assertEquals("clustered", x("//grouping/@val"));
    assertEquals(2, count("//barChart/ser"));
    // HORIZ gives a bar direction; STACK gives stacked grouping with 100 overlap.
    convert("BAR_HORIZ_STACK", "");
    assertEquals("bar", x("//barDir/@val"));
    assertEquals("stacked", x("//grouping/@val"));
    assertEquals("100", x("//overlap/@val"));
    assertEquals("20.0", x("//ser[1]/val//pt[2]/v"));
  }

  @Test
  void unknownTypeIsClusteredBar() throws Exception
  {
    // An unrecognized graphType falls back to a clustered bar chart.
    convert("NO_SUCH_GRAPH", "");
    assertEquals(1, count("//barChart"));
    assertEquals("clustered", x("//grouping/@val"));
  }

  @Test
  void combinationPutsEachSeriesInItsOwnGroup() throws Exception
  {
    // With no graphType, each series' markerType picks its chart group: MT_MARKER gives a line
    // chart and MT_AREA an area chart, each keeping its own series index and column.
    convert("", "<SeriesItems><Series markerType=\"MT_MARKER\"/><Series markerType=\"MT_AREA\"/></SeriesItems>");
    assertEquals("0", x("//lineChart/ser/idx/@val"));
    assertEquals("1", x("//areaChart/ser/idx/@val"));
    assertEquals("Sheet1!$C$2:$C$4", x("//areaChart/ser/val//f"));
  }

  @Test
  void areaRadarAnd3DBar() throws Exception
  {
    // Percent grouping also gives the value axis the format "0%".
    convert("AREA_VERT_PERCENT", "");
    assertEquals("percentStacked", x("//areaChart/grouping/@val"));
    assertEquals("0%", x("//valAx/numFmt/@formatCode"));
    convert("RADAR_LINE", "");
    assertEquals(2, count("//radarChart/ser"));
    convert("THREED_BAR", "");
    assertEquals(1, count("//view3D"));
    assertEquals(2, count("//bar3DChart/ser"));
  }

  @Test
  void pieTakesRowsAsSlices() throws Exception
  {
    // Pie turns the series around: one per column label, with the row labels as categories, so
    // series Q1 point 2 is 15, also found in sheet cell B3.
    convert("PIE", "");
    assertEquals(3, count("//pieChart/ser"));
    assertEquals("Q1", x("//ser[1]/tx//v"));
    assertEquals("2024", x("//ser[1]/cat//pt[2]/v"));
    assertEquals("15.0", x("//ser[1]/val//pt[2]/v"));
    assertEquals(15.0, mBook.getSheet("Sheet1").getRow(2).getCell(1).getNumericCellValue());
    // RING maps to a doughnut chart with a hole size.
    convert("RING", "");
    assertEquals(1, count("//doughnutChart/holeSize"));
  }

  @Test
  void paretoSortsAndAddsRunningTotal() throws Exception
  {
    // Bars are sorted largest first (30, 20, 10), and the line gives the running share of the
    // total 60: 30/60 is 0.5 and the last point is 1.0.
    convert("PARETO", "");
    assertEquals("Q3", x("//barChart/ser/cat//pt[1]/v"));
    assertEquals("30.0", x("//barChart/ser/val//pt[1]/v"));
    assertEquals("0.5", x("//lineChart/ser/val//pt[1]/v"));
    assertEquals("1.0", x("//lineChart/ser/val//pt[3]/v"));
  }

  @Test
  void scatterAndBubbleUseTransposedSheet() throws Exception
  {
    // One series from the first two rows: x values B2:D2 and y values B3:D3, so y point 2 is 25,
    // also in sheet cell C3.
    convert("SCATTER", "");
    assertEquals(1, count("//scatterChart/ser"));
    assertEquals("Sheet1!$B$2:$D$2", x("//ser/xVal//f"));
    assertEquals("Sheet1!$B$3:$D$3", x("//ser/yVal//f"));
    assertEquals("25.0", x("//ser/yVal//pt[2]/v"));
    assertEquals(25.0, mBook.getSheet("Sheet1").getRow(2).getCell(2).getNumericCellValue());
    convert("BUBBLE", "");
    assertEquals("Sheet1!$B$3:$D$3", x("//bubbleChart/ser/bubbleSize//f"));
  }

  @Test
  void stockWithVolume() throws Exception
  {
    // Four rows for High, Low, Close and Volume, over two columns; each "a,b" string below becomes
    // two cells.
    StringBuilder g = new StringBuilder("<LocalGridData><RowLabels>");
    for (String l : new String[] { "High", "Low", "Close", "Volume" })
      g.append("<Label>").append(l).append("</Label>");
    g.append("</RowLabels><ColLabels><Label>Mon</Label><Label>Tue</Label></ColLabels><DataValues>");
    for (String r : new String[] { "12,13", "9,10", "11,12", "500,700" })
      g.append("<RowData><Cell>").append(r.replace(",", "</Cell><Cell>")).append("</Cell></RowData>");
    convert("STOCK_HILO_CLOSE_VOLUME", "", g.append("</DataValues></LocalGridData>").toString());
    // The three price rows form the stock chart with high-low lines, and Volume becomes a bar
    // series in column E on a second value axis on the right.
    assertEquals(3, count("//stockChart/ser"));
    assertEquals(1, count("//hiLowLines"));
    assertEquals("Sheet1!$E$2:$E$3", x("//barChart/ser/val//f"));
    assertEquals("700.0", x("//barChart/ser/val//pt[2]/v"));
    assertEquals("r", x("//valAx[2]/axPos/@val"));
  }
}
