/*
 * Builds Pareto data from the DVT grid and draws it as columns with a cumulative line. parseData
 * must run first: it fills series, categories and data in the series-major layout that
 * seriesValues reads. convert then draws series 0 through BarChart.print, and series 1 as a
 * c:lineChart on a hidden second category axis and a right-hand percent axis.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

/**
 * Writes a DrawingML Pareto chart (17): the first series as columns sorted from the largest
 * value down, and its running total in percent as a line on a second value axis. The running
 * total is kept as a second series, so it is in the data workbook too.
 */
public class ParetoChart extends Chart {
  /**
   * Second axis pair, used only by the line group, so it stays apart from CAT_AX_ID and VAL_AX_ID.
   */
  private static final String CAT_AX2_ID = "57926528";
  private static final String VAL_AX2_ID = "57928064";

  public static void parseData(XMLDocument dvt, int type, Vector series, Vector categories, Vector data)
    throws XSLException
  {
    Vector s = new Vector(), c = new Vector(), d = new Vector();
    parseGrid(dvt, s, c, d);
    if (s.size() == 0)
      return;
    int n = c.size();
    Integer[] order = new Integer[n];
    // Only row 0 of the grid is read; its values are the first n entries of d. Missing values
    // (NaN) add nothing to the total.
    double total = 0;
    for (int j = 0; j < n; j++) {
      order[j] = Integer.valueOf(j);
      double v = ((Double)d.elementAt(j)).doubleValue();
      if ( ! Double.isNaN(v))
        total += v;
    }
    // Sorts the category indices by value, largest first, with NaN counted as 0. The object sort
    // is stable, so equal values keep their order. For values 2, 5, 3 the order is 1, 2, 0.
    java.util.Arrays.sort(order, (a, b) -> Double.compare(value(d, b), value(d, a)));
    series.addElement(s.elementAt(0));
    series.addElement("Cumulative %");
    for (int j = 0; j < n; j++) {
      categories.addElement(c.elementAt(order[j].intValue()));
      data.addElement(Double.valueOf(value(d, order[j].intValue())));
    }
    // The second series is the running share of the total, a fraction from 0 to 1. For 5, 3, 2
    // (total 10) it is 0.5, 0.8, 1.0. A zero total gives all zeros.
    double sum = 0;
    for (int j = 0; j < n; j++) {
      sum += value(d, order[j].intValue());
      data.addElement(Double.valueOf(total == 0 ? 0 : sum / total));
    }
  }

  private static double value(Vector d, int j) {
    double v = ((Double)d.elementAt(j)).doubleValue();
    return Double.isNaN(v) ? 0 : v;
  }

  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    printHeader(props, null, out);
    ChartProps bar = new ChartProps();
    bar.mGraphType = 1;
    int axisIDs[] = new int[] {Integer.parseInt(CAT_AX_ID), Integer.parseInt(VAL_AX_ID)};
    // Math.min(0, size-1) limits the column group to series 0, or to no series when the list is
    // empty. Type 1 on a fresh ChartProps selects clustered vertical columns.
    BarChart.print(series, categories, data, bar, 0, Math.min(0, series.size()-1), axisIDs, out);
    if (series.size() > 1) {
      print("<c:lineChart><c:grouping val=\"standard\"/><c:varyColors val=\"0\"/>", out);
      printCategorySeries(series, categories, data, 1, null, out);
      print("<c:marker val=\"1\"/><c:axId val=\"" + CAT_AX2_ID + "\"/><c:axId val=\"" + VAL_AX2_ID + "\"/></c:lineChart>", out);
    }
    printAxes("b", "l", "General", out);
    if (series.size() > 1) {
      // The second axes exist only with the line group that refers to them. The percent axis is
      // fixed from 0 to 1 and crosses at the right.
      print("<c:catAx><c:axId val=\"" + CAT_AX2_ID + "\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"1\"/><c:axPos val=\"b\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"" + VAL_AX2_ID + "\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>", out);
      print("<c:valAx><c:axId val=\"" + VAL_AX2_ID + "\"/><c:scaling><c:orientation val=\"minMax\"/><c:max val=\"1\"/><c:min val=\"0\"/></c:scaling><c:axPos val=\"r\"/><c:numFmt formatCode=\"0%\" sourceLinked=\"0\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"" + CAT_AX2_ID + "\"/><c:crosses val=\"max\"/><c:crossBetween val=\"between\"/></c:valAx>", out);
    }
    printFooter(props, out);
  }
}
