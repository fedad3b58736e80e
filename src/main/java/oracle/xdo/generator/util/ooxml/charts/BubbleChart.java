package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes a DrawingML scatter (19) or bubble (20) chart. Its data sheet is the transposed one of
 * ChartConverter.dvtToXLSX2: each DVT row (series) is a sheet row from row 2, each column label a
 * sheet column from column B. The first row holds the X values. For a scatter, every further row
 * is a Y series against it; for a bubble, the further rows go in pairs of Y values and bubble
 * sizes. With a single row, the column labels are the X values.
 */
public class BubbleChart extends Chart {
  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    boolean bubble = props.mGraphType == 20;
    int numSeries = series.size();
    int n = categories.size();
    printHeader(props, null, out);
    if (bubble)
      print("<c:bubbleChart><c:varyColors val=\"0\"/>", out);
    else
      print("<c:scatterChart><c:scatterStyle val=\"lineMarker\"/><c:varyColors val=\"0\"/>", out);

    int first = (numSeries > 1) ? 1 : 0;
    int step = bubble ? 2 : 1;
    int idx = 0;
    for (int i = first; i < numSeries; i += step, idx++) {
      print("<c:ser><c:idx val=\""+idx+"\"/><c:order val=\""+idx+"\"/>", out);
      print("<c:tx><c:strRef><c:f>"+ref(0, i+1)+"</c:f><c:strCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>"
            + XMLEscape.escape((String)series.elementAt(i)) + "</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);
      if ( ! bubble)
        print("<c:spPr><a:ln w=\"28575\"><a:noFill/></a:ln></c:spPr>", out);
      if (first == 0) {
        print("<c:xVal><c:strRef><c:f>"+range(1,0, n,0)+"</c:f><c:strCache><c:ptCount val=\""+n+"\"/>", out);
        for (int j = 0; j < n; j++)
          print("<c:pt idx=\""+j+"\"><c:v>"+XMLEscape.escape((String)categories.elementAt(j))+"</c:v></c:pt>", out);
        print("</c:strCache></c:strRef></c:xVal>", out);
      } else {
        printNumbers("c:xVal", range(1,1, n,1), seriesValues(data, n, 0), out);
      }
      printNumbers("c:yVal", range(1,i+1, n,i+1), seriesValues(data, n, i), out);
      if (bubble) {
        int s = (i+1 < numSeries) ? i+1 : i;
        printNumbers("c:bubbleSize", range(1,s+1, n,s+1), seriesValues(data, n, s), out);
        print("<c:bubble3D val=\"0\"/>", out);
      }
      print("</c:ser>", out);
    }
    if (bubble)
      print("<c:bubbleScale val=\"100\"/>", out);
    print("<c:axId val=\""+CAT_AX_ID+"\"/><c:axId val=\""+VAL_AX_ID+"\"/>", out);
    print(bubble ? "</c:bubbleChart>" : "</c:scatterChart>", out);
    print("<c:valAx><c:axId val=\""+CAT_AX_ID+"\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"b\"/><c:numFmt formatCode=\"General\" sourceLinked=\"1\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\""+VAL_AX_ID+"\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/></c:valAx>", out);
    print("<c:valAx><c:axId val=\""+VAL_AX_ID+"\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"l\"/><c:majorGridlines/><c:numFmt formatCode=\"General\" sourceLinked=\"1\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\""+CAT_AX_ID+"\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"midCat\"/></c:valAx>", out);
    printFooter(props, out);
  }
}
