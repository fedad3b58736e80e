package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes a DrawingML pie (7) or doughnut (14) chart. In the DVT grid of a pie, each row is a
 * slice and each column a pie, so the rows become the categories and the columns the series.
 */
public class PieChart extends Chart {
  public static void parseData(XMLDocument dvt, int type, Vector series, Vector categories, Vector data)
    throws XSLException
  {
    Vector rows = new Vector(), cols = new Vector(), grid = new Vector();
    parseGrid(dvt, rows, cols, grid);
    if (cols.size() == 0) {
      // A single pie without column labels: its values are the first cell of each row.
      cols.addElement("");
      grid.clear();
      NodeList rowData = dvt.getElementsByTagName("RowData");
      for (int i = 0; i < rows.size(); i++) {
        NodeList cells = i < rowData.getLength() ? ((Element)rowData.item(i)).getElementsByTagName("Cell") : null;
        String text = (cells != null && cells.getLength() > 0) ? cells.item(0).getTextContent().trim() : "";
        double v;
        try { v = Double.parseDouble(text); } catch (NumberFormatException e) { v = Double.NaN; }
        grid.addElement(Double.valueOf(v));
      }
    }
    series.addAll(cols);
    categories.addAll(rows);
    for (int s = 0; s < cols.size(); s++)
      for (int c = 0; c < rows.size(); c++)
        data.addElement(grid.elementAt(c*cols.size()+s));
  }

  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    String tag = (props.mGraphType == 14) ? "c:doughnutChart" : "c:pieChart";
    printHeader(props, null, out);
    print("<" + tag + "><c:varyColors val=\"1\"/>", out);
    for (int i=0; i<series.size(); i++)
      printCategorySeries(series, categories, data, i, null, out);
    print("<c:firstSliceAng val=\"0\"/>", out);
    if (props.mGraphType == 14)
      print("<c:holeSize val=\"50\"/>", out);
    print("</" + tag + ">", out);
    printFooter(props, out);
  }
}
