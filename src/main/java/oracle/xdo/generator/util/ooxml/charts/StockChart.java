package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes a DrawingML stock chart (types 21 to 28). The DVT rows are the price series in the order
 * the chart wants them: High, Low, Close for 21, 25 and 26; Open, High, Low, Close for the others.
 * The volume types (25 to 28) take the next row as the volume, drawn as columns on the first value
 * axis with the prices on a second axis at the right. Candle types (23, 24, 27, 28) show up/down
 * bars; all but 23 and 27 show high-low lines.
 */
public class StockChart extends Chart {
  private static final String CAT_AX2_ID = "57926528";
  private static final String VAL_AX2_ID = "57928064";

  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    int type = props.mGraphType;
    int prices = (type == 21 || type == 25 || type == 26) ? 3 : 4;
    prices = Math.min(prices, series.size());
    boolean volume = type >= 25 && series.size() > prices;
    boolean candle = type == 23 || type == 24 || type == 27 || type == 28;
    boolean hiLow = !(type == 23 || type == 27);
    String catAx = volume ? CAT_AX2_ID : CAT_AX_ID;
    String valAx = volume ? VAL_AX2_ID : VAL_AX_ID;

    printHeader(props, null, out);
    if (volume) {
      print("<c:barChart><c:barDir val=\"col\"/><c:grouping val=\"clustered\"/><c:varyColors val=\"0\"/>", out);
      printCategorySeries(series, categories, data, prices, "<c:invertIfNegative val=\"0\"/>", out);
      print("<c:gapWidth val=\"150\"/><c:axId val=\""+CAT_AX_ID+"\"/><c:axId val=\""+VAL_AX_ID+"\"/></c:barChart>", out);
    }
    print("<c:stockChart>", out);
    for (int i = 0; i < prices; i++)
      printCategorySeries(series, categories, data, i, "<c:spPr><a:ln w=\"28575\"><a:noFill/></a:ln></c:spPr><c:marker><c:symbol val=\"none\"/></c:marker>", out);
    if (hiLow)
      print("<c:hiLowLines/>", out);
    if (candle)
      print("<c:upDownBars><c:gapWidth val=\"150\"/><c:upBars/><c:downBars/></c:upDownBars>", out);
    print("<c:axId val=\""+catAx+"\"/><c:axId val=\""+valAx+"\"/></c:stockChart>", out);
    printAxes("b", "l", "General", out);
    if (volume) {
      print("<c:catAx><c:axId val=\""+CAT_AX2_ID+"\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"1\"/><c:axPos val=\"b\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\""+VAL_AX2_ID+"\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>", out);
      print("<c:valAx><c:axId val=\""+VAL_AX2_ID+"\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"r\"/><c:numFmt formatCode=\"General\" sourceLinked=\"1\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\""+CAT_AX2_ID+"\"/><c:crosses val=\"max\"/><c:crossBetween val=\"between\"/></c:valAx>", out);
    }
    printFooter(props, out);
  }
}
