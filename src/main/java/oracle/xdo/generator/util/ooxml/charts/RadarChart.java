/*
 * Writes the chart part of a radar chart: the header, one c:radarChart group with every series in
 * order, the category and value axes, then the footer. The group's axId values must match the IDs
 * that printAxes writes, or the chart has no axes to draw its spokes on.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes a DrawingML radar chart with lines and markers (type 16): one spoke per category.
 */
public class RadarChart extends Chart {
  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    printHeader(props, null, out);
    print("<c:radarChart><c:radarStyle val=\"marker\"/><c:varyColors val=\"0\"/>", out);
    for (int i=0; i<series.size(); i++)
      printCategorySeries(series, categories, data, i, null, out);
    print("<c:axId val=\""+CAT_AX_ID+"\"/><c:axId val=\""+VAL_AX_ID+"\"/>", out);
    print("</c:radarChart>", out);
    printAxes("b", "l", "General", out);
    printFooter(props, out);
  }
}
