/*
 * Writes the chart part of an area chart as DrawingML text to a stream. convert writes the header,
 * one c:areaChart group, the two axes and the footer, in that order, because printHeader opens the
 * plot area and printFooter closes it. print writes only the group, for an inclusive range of
 * series and a given pair of axis IDs.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes a DrawingML area chart: standard (11), percent-stacked (12) or stacked (13).
 */
public class AreaChart extends Chart {
  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    printHeader(props, null, out);
    // The group's axId values must equal the IDs that printAxes gives the category and value axes,
    // so both come from the shared constants.
    int axisIDs[] = new int[] {Integer.parseInt(CAT_AX_ID), Integer.parseInt(VAL_AX_ID)};
    print(series, categories, data, props, 0, series.size()-1, axisIDs, out);
    printAxes("b", "l", props.mGraphType == 12 ? "0%" : "General", out);
    printFooter(props, out);
  }

  /**
   * One c:areaChart group for series startSeries to endSeries inclusive.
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
    String grouping;
    if (props.mGraphType == 12)
      grouping = "percentStacked";
    else if (props.mGraphType == 13)
      grouping = "stacked";
    else
      grouping = "standard";
    print("<c:areaChart><c:grouping val=\"" + grouping + "\"/><c:varyColors val=\"0\"/>", out);
    // endSeries is inclusive. convert passes size minus 1, so an empty series list writes a group
    // with no c:ser.
    for (int i=startSeries; i<=endSeries; i++)
      printCategorySeries(series, categories, data, i, null, out);
    print("<c:axId val=\""+axisIDs[0]+"\"/><c:axId val=\""+axisIDs[1]+"\"/>", out);
    print("</c:areaChart>", out);
  }
}
