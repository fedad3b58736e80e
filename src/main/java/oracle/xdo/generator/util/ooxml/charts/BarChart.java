/*
 * Writes the chart part of a bar or column chart, with direction and grouping chosen from the
 * graph type. convert writes the header, one c:barChart group, the axes and the footer. print
 * writes only the group, for an inclusive range of series and a pair of axis IDs. ParetoChart also
 * calls print, with type 1, to get plain clustered columns.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes a DrawingML bar chart: vertical columns for types 1 to 3, horizontal bars for 4 to 6,
 * clustered, percent-stacked or stacked. Its data is the generic grid (Chart.parseData).
 */
public class BarChart extends Chart {
  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    printHeader(props, null, out);
    int axisIDs[] = new int[] {Integer.parseInt(CAT_AX_ID), Integer.parseInt(VAL_AX_ID)};
    print(series, categories, data, props, 0, series.size()-1, axisIDs, out);
    // For horizontal bars the category axis moves to the left and the value axis to the bottom.
    // For example, type 5 gives barDir bar, percentStacked grouping and a value axis formatted 0%.
    boolean horizontal = props.mGraphType >= 4 && props.mGraphType <= 6;
    boolean percent = props.mGraphType == 2 || props.mGraphType == 5;
    printAxes(horizontal ? "l" : "b", horizontal ? "b" : "l", percent ? "0%" : "General", out);
    printFooter(props, out);
  }

  /**
   * One c:barChart group for series startSeries to endSeries inclusive.
   */
  public static void print(Vector series,
                           Vector categories,
                           Vector data,
                           ChartProps props,
                           int startSeries, int endSeries,
                           int axisIDs[],
                           OutputStream out
  ) throws IOException
  {
    int type = props.mGraphType;
    boolean horizontal = type >= 4 && type <= 6;
    String grouping;
    if (type == 2 || type == 5)
      grouping = "percentStacked";
    else if (type == 3 || type == 6)
      grouping = "stacked";
    else
      grouping = "clustered";

    print("<c:barChart><c:barDir val=\"" + (horizontal ? "bar" : "col") + "\"/><c:grouping val=\"" + grouping + "\"/><c:varyColors val=\"0\"/>", out);
    for (int i=startSeries; i<=endSeries; i++)
      printCategorySeries(series, categories, data, i, "<c:invertIfNegative val=\"0\"/>", out);
    print("<c:gapWidth val=\"150\"/>", out);
    // Stacked and percent-stacked groups set overlap to 100, so the bars of one category share a
    // single column with each series on top of the last. Clustered groups leave the bars side by
    // side.
    if ( ! grouping.equals("clustered"))
      print("<c:overlap val=\"100\"/>", out);
    print("<c:axId val=\""+axisIDs[0]+"\"/><c:axId val=\""+axisIDs[1]+"\"/>", out);
    print("</c:barChart>", out);
  }
}
