/*
 * Writes DrawingML line charts. convert emits a whole chartSpace with one lineChart group holding
 * every series, a category axis and a value axis. print emits only the lineChart element for an
 * inclusive range of series, so CombinationChart can place single-series line groups among other
 * chart types. Both read the series-major data vector that ChartConverter fills, and they build
 * cell references from the same index pairs that ChartConverter uses for the workbook cells.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xml.parser.v2.XMLDocument;

public class LineChart extends Chart {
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
    
    int axisIDs[] = new int[] {57923456, 57924992};
    
    // endSeries is inclusive, so numSeries-1 covers every series; with no series, the loop in
    // print writes no ser element.
    print(series, categories, data, props, 0, numSeries-1, axisIDs, out);
    
    print("<c:catAx><c:axId val=\"57923456\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"b\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57924992\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>", out);
    print("<c:valAx><c:axId val=\"57924992\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:axPos val=\"l\"/><c:majorGridlines/>", out);
    
    // Type 9 maps from LINE_VERT_PERCENT, so its axis labels use a 0% format; types 8 and 10 stay
    // General.
    switch ( props.mGraphType ) {
    case 9:
      print("<c:numFmt formatCode=\"0%\" sourceLinked=\"1\"/>", out);
      break;
    default:
      print("<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/>", out);
      break;
    }
    print("<c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"57923456\"/><c:crosses val=\"autoZero\"/><c:crossBetween val=\"between\"/></c:valAx></c:plotArea>", out);
    if ( props.mShowLegend )
      print("<c:legend><c:legendPos val=\"r\"/><c:layout/></c:legend>", out);
    
    print("<c:plotVisOnly val=\"1\"/></c:chart>", out);
    print("<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\""+props.mFontSize+"\"/></a:pPr><a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>", out);
    print("<c:externalData r:id=\""+props.mRefID+"\"/>", out);
    print("</c:chartSpace>", out);
  }
  
  public static void print(Vector series,
                           Vector categories,
                           Vector data,
                           ChartProps props,
                           int startSeries, int endSeries,
                           int axisIDs[],
                           OutputStream out
  ) throws IOException
  {
    int numSeries = series.size();
    int numCategories = categories.size();
    
    print("<c:lineChart>", out);
    
    // Types 8, 9 and 10 choose standard, percent-stacked or stacked grouping, and any other type
    // falls back to standard.
    switch ( props.mGraphType ) {
    case 8:
      print("<c:grouping val=\"standard\"/>", out);
      break;
    case 9:
      print("<c:grouping val=\"percentStacked\"/>", out);
      break;
    case 10:
      print("<c:grouping val=\"stacked\"/>", out);
      break;
    default:
      print("<c:grouping val=\"standard\"/>", out);
      break;
    }
    
    for (int i=startSeries; i<=endSeries; i++) {
      // idx and order use the series' index in the full vector, so a series printed alone by
      // CombinationChart keeps its position.
      print("<c:ser><c:idx val=\""+i+"\"/><c:order val=\""+i+"\"/>", out);
      // Each series pairs a cell reference with a cached copy, using the index pairs dvtToXLSX1
      // writes to: (i+1, 0) for the name, (0, 1..numCategories) for the labels and (i+1,
      // 1..numCategories) for the values.
      print("<c:tx><c:strRef><c:f>"+ref(i+1, 0)+"</c:f><c:strCache>", out);
      print("<c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>"+XMLEscape.escape((String)series.elementAt(i)), out);
      print("</c:v></c:pt></c:strCache></c:strRef></c:tx>", out);
      // Every series repeats the full category cache, so each one declares numCategories points.
      print("<c:cat><c:strRef><c:f>"+range(0,1, 0,numCategories)+"</c:f><c:strCache>", out);
      print("<c:ptCount val=\""+numCategories+"\"/>", out);
      
      int j;
      for (j=0; j<numCategories; j++) {
        String catStr = (String)categories.elementAt(j);
        print("<c:pt idx=\""+j+"\"><c:v>"+XMLEscape.escape(catStr)+"</c:v></c:pt>", out);
      }
      print("</c:strCache></c:strRef>", out);
      print("</c:cat>", out);
      // value
      print("<c:val><c:numRef><c:f>"+range(i+1,1, i+1,numCategories)+"</c:f><c:numCache>", out);
      print("<c:formatCode>General</c:formatCode>", out);
      // ptCount states numCategories even when NaN values are skipped, which leaves those idx
      // positions without a point.
      print("<c:ptCount val=\""+numCategories+"\"/>", out);
      for (j=0; j<numCategories; j++) {
        // Data is series-major. With 3 categories, series 1 and category 2 read index 5. Doubles
        // print through Java's default conversion, so large values appear as, for example, 1.0E7.
        // A missing value (NaN) is left out of the cache.
        double val = ((Double)data.elementAt(i*numCategories+j)).doubleValue();
        if (Double.isNaN(val)) continue;
        print("<c:pt idx=\""+j+"\"><c:v>"+val+"</c:v></c:pt>", out);
      }
      print("</c:numCache></c:numRef></c:val>", out);
      
      print("</c:ser>", out);
    }
    // The axis ids close the group and must match the catAx and valAx ids the caller writes
    // afterwards.
    print("<c:axId val=\""+axisIDs[0]+"\"/><c:axId val=\""+axisIDs[1]+"\"/>", out);
    print("</c:lineChart>", out);
  }
}
