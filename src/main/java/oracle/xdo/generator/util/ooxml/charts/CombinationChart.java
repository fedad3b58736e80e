/*
 * Writes a DrawingML chartSpace in which each series is plotted by its own group, line, area or
 * bar, chosen from ChartProps.mCombinationGraphTypes. All groups share one category axis and one
 * value axis. Each group comes from the matching chart class's print method, called for a single
 * series. The shared axes, the legend, the text size and the workbook reference then follow from
 * the caller's props.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

public class CombinationChart extends Chart {
  public static void convert(XMLDocument dvt,
                             Vector series,
                             Vector categories,
                             Vector data,
                             OutputStream out,
                             ChartProps props
  ) throws IOException
  {
    int numSeries = series.size();
    int numCategories = categories.size();
    
    print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", out);
    print("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><c:lang val=\"en-US\"/>", out);
    print("<c:chart>", out);
    if ( ! props.mShowLegend )
      print("<c:autoTitleDeleted val=\"1\" />", out);
    print("<c:plotArea><c:layout/>", out);
    
    // These ids must equal the axId values in the catAx and valAx elements written after the loop,
    // so every group binds to the same pair of axes.
    int axisIDs[] = new int[] {57923456, 57924992};
    // One scratch props object is reused for every series and only its graph type changes, so the
    // groups see ChartProps defaults for anything else; the font size and ref id below come from
    // the caller's props instead.
    ChartProps cProps = new ChartProps();
    
    for (int i=0; i<numSeries; i++) {
      // Entry i was set by ChartConverter from the i-th Series element's markerType, so 8 selects
      // a line group, 11 an area group and any other value a bar group.
      int cType = props.mCombinationGraphTypes[i];
      cProps.mGraphType = cType;
      
      switch ( cType ) {
      case 8:
        // Passing i as both start and end prints only series i; LineChart.print, for instance,
        // also writes i as that series' idx and order.
        LineChart.print(series, categories, data, cProps,
                        i, i,
                        axisIDs,
                        out);
        break;
      case 11:
        AreaChart.print(series, categories, data, cProps,
                        i, i,
                        axisIDs,
                        out);
        break;
      default:
        BarChart.print(series, categories, data, cProps,
                       i, i,
                       axisIDs,
                       out);
        break;
      }
    }
    
    print("<c:catAx><c:axId val=\"57923456\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"b\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57924992\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>", out);
    print("<c:valAx><c:axId val=\"57924992\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"l\"/><c:majorGridlines/>", out);
    // Unlike LineChart, the value axis here is always General, whatever grouping each group used.
    print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);
    print("<c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57923456\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"between\"/></c:valAx></c:plotArea>", out);
    if ( props.mShowLegend )
      print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
    print("<c:plotVisOnly val=\"1\"/>", out);
    print("<c:dispBlanksAs val=\"gap\" />", out);
    print("</c:chart>", out);
    print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\""+props.mFontSize+"\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);
    print("<c:externalData r:id=\""+props.mRefID+"\"/>", out);
    print("</c:chartSpace>", out);
  }
}
