/*
 * Writes the chart part of a 3-D column chart. The view3D element goes into the header before the
 * plot area opens. It is followed by one c:bar3DChart group holding every series, then the axes
 * and the footer. The group is written here, with fixed clustered grouping, rather than through
 * BarChart.print.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes a DrawingML 3-D clustered column chart (type 15).
 */
public class BarChart3D extends Chart {
  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    printHeader(props, "<c:view3D><c:rotX val=\"15\"/><c:rotY val=\"20\"/><c:rAngAx val=\"1\"/></c:view3D>", out);
    print("<c:bar3DChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:varyColors val=\"0\"/>", out);
    for (int i=0; i<series.size(); i++)
      printCategorySeries(series, categories, data, i, "<c:invertIfNegative val=\"0\"/>", out);
    print("<c:gapWidth val=\"150\"/><c:shape val=\"box\"/>", out);
    // The first two axis IDs match the axes that printAxes writes.
    print("<c:axId val=\""+CAT_AX_ID+"\"/><c:axId val=\""+VAL_AX_ID+"\"/><c:axId val=\"0\"/>", out);
    print("</c:bar3DChart>", out);
    printAxes("b", "l", "General", out);
    printFooter(props, out);
  }
}
