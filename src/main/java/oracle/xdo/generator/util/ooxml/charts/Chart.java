package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.excel.xlsx.CellRef;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the DrawingML chart writers: the output of text, the references into the data sheet
 * "Sheet1" that ChartConverter writes, and the parts that most chart types share.
 */
public abstract class Chart {
  protected static final String CAT_AX_ID = "57923456";
  protected static final String VAL_AX_ID = "57924992";

  protected static void print(String s, OutputStream out) throws IOException {
    out.write(s.getBytes("UTF-8"));
  }

  /** (1, 0) gives "Sheet1!$B$1". */
  protected static String ref(int col, int row) {
    return "Sheet1!$" + CellRef.colString(col) + "$" + (row + 1);
  }

  /** (0, 1, 0, 3) gives "Sheet1!$A$2:$A$4". */
  protected static String range(int col1, int row1, int col2, int row2) {
    return ref(col1, row1) + ":$" + CellRef.colString(col2) + "$" + (row2 + 1);
  }

  /**
   * The generic grid of the DVT graph XML: RowLabels/Label are the series, ColLabels/Label the
   * categories, and DataValues/RowData[i]/Cell[j] the value of series i at category j, stored
   * series-major. An empty or non-numeric cell is a missing value (NaN).
   */
  protected static void parseGrid(XMLDocument dvt, Vector series, Vector categories, Vector data) {
    labels(dvt, "RowLabels", series);
    labels(dvt, "ColLabels", categories);
    NodeList rows = dvt.getElementsByTagName("RowData");
    for (int i = 0; i < series.size(); i++) {
      NodeList cells = (i < rows.getLength())
                       ? ((Element)rows.item(i)).getElementsByTagName("Cell") : null;
      for (int j = 0; j < categories.size(); j++) {
        String text = (cells != null && j < cells.getLength()) ? cells.item(j).getTextContent() : "";
        data.addElement(Double.valueOf(toDouble(text)));
      }
    }
  }

  /**
   * The parser of the types that read the generic grid as it is (bar, scatter, stock and every
   * type without a parser of its own).
   */
  public static void parseData(XMLDocument dvt, int type, Vector series, Vector categories, Vector data)
    throws XSLException
  {
    parseGrid(dvt, series, categories, data);
  }

  private static void labels(XMLDocument dvt, String tag, Vector out) {
    NodeList nl = dvt.getElementsByTagName(tag);
    if (nl.getLength() == 0)
      return;
    NodeList labels = ((Element)nl.item(0)).getElementsByTagName("Label");
    for (int i = 0; i < labels.getLength(); i++)
      out.addElement(labels.item(i).getTextContent());
  }

  private static double toDouble(String s) {
    try {
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /**
   * The start of the part up to the open plot area. view3D is null for a flat chart.
   */
  protected static void printHeader(ChartProps props, String view3D, OutputStream out) throws IOException {
    print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", out);
    print("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><c:lang val=\"en-US\"/>", out);
    print("<c:chart>", out);
    if ( ! props.mShowLegend )
      print("<c:autoTitleDeleted val=\"1\" />", out);
    if (view3D != null)
      print(view3D, out);
    print("<c:plotArea><c:layout/>", out);
  }

  /**
   * The category and value axes; catPos is "b" for columns and "l" for horizontal bars.
   */
  protected static void printAxes(String catPos, String valPos, String numFmt, OutputStream out) throws IOException {
    print("<c:catAx><c:axId val=\"" + CAT_AX_ID + "\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"" + catPos + "\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"" + VAL_AX_ID + "\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>", out);
    print("<c:valAx><c:axId val=\"" + VAL_AX_ID + "\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"" + valPos + "\"/><c:majorGridlines/>", out);
    print("<c:numFmt formatCode=\"" + numFmt + "\" sourceLinked=\"1\"/>", out);
    print("<c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"" + CAT_AX_ID + "\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"between\"/></c:valAx>", out);
  }

  /**
   * Closes the plot area and the part: legend, font size and the link to the data workbook.
   */
  protected static void printFooter(ChartProps props, OutputStream out) throws IOException {
    print("</c:plotArea>", out);
    if ( props.mShowLegend )
      print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
    print("<c:plotVisOnly val=\"1\"/></c:chart>", out);
    print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\""+props.mFontSize+"\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);
    print("<c:externalData r:id=\"" + props.mRefID + "\"/>", out);
    print("</c:chartSpace>", out);
  }

  /**
   * The name of series i: the text at column i+1 of row 0.
   */
  protected static void printSeriesName(Vector series, int i, OutputStream out) throws IOException {
    print("<c:tx><c:strRef><c:f>"+ref(i+1, 0)+"</c:f><c:strCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>"
          + XMLEscape.escape((String)series.elementAt(i)) + "</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);
  }

  /**
   * The categories (column A from row 1) under the given element name, c:cat or c:xVal.
   */
  protected static void printCategories(String tag, Vector categories, OutputStream out) throws IOException {
    int n = categories.size();
    print("<" + tag + "><c:strRef><c:f>"+range(0,1, 0,n)+"</c:f><c:strCache><c:ptCount val=\""+n+"\"/>", out);
    for (int j = 0; j < n; j++)
      print("<c:pt idx=\""+j+"\"><c:v>"+XMLEscape.escape((String)categories.elementAt(j))+"</c:v></c:pt>", out);
    print("</c:strCache></c:strRef></" + tag + ">", out);
  }

  /**
   * Values cached for a reference, under the given element name (c:val, c:yVal ...). Missing
   * values (NaN) are left out of the cache.
   */
  protected static void printNumbers(String tag, String f, double[] values, OutputStream out) throws IOException {
    print("<" + tag + "><c:numRef><c:f>" + f + "</c:f><c:numCache><c:formatCode>General</c:formatCode><c:ptCount val=\""+values.length+"\"/>", out);
    for (int j = 0; j < values.length; j++) {
      if ( ! Double.isNaN(values[j]) && ! Double.isInfinite(values[j]))
        print("<c:pt idx=\""+j+"\"><c:v>"+values[j]+"</c:v></c:pt>", out);
    }
    print("</c:numCache></c:numRef></" + tag + ">", out);
  }

  /**
   * The values of series i over all categories (column i+1 from row 1).
   */
  protected static double[] seriesValues(Vector data, int numCategories, int i) {
    double[] v = new double[numCategories];
    for (int j = 0; j < numCategories; j++)
      v[j] = ((Double)data.elementAt(i*numCategories+j)).doubleValue();
    return v;
  }

  /**
   * One category series: c:ser with index, name, categories and values; extra goes before c:cat
   * (marker, explosion ...).
   */
  protected static void printCategorySeries(Vector series, Vector categories, Vector data, int i,
                                            String extra, OutputStream out) throws IOException {
    int n = categories.size();
    print("<c:ser><c:idx val=\""+i+"\"/><c:order val=\""+i+"\"/>", out);
    printSeriesName(series, i, out);
    if (extra != null)
      print(extra, out);
    printCategories("c:cat", categories, out);
    printNumbers("c:val", range(i+1,1, i+1,n), seriesValues(data, n, i), out);
    print("</c:ser>", out);
  }
}
