/*
 * Converts a DVT graph XML document into a DrawingML chart part and a small XLSX workbook that
 * holds the chart's data. The first public method parses the XML and maps the root graphType
 * attribute to an integer chart type in ChartProps. That type picks a per-type parser that fills
 * the shared series, category and data vectors. The same type then picks the class that writes the
 * chart XML, and the vectors are laid out as one table in a temporary workbook that is copied to
 * the caller's stream. The steps must run in that order, because each later step reads what the
 * earlier ones set.
 */
package oracle.xdo.generator.util.ooxml.charts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.io.FileUtil;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.xlsx.TableAttribute;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChartConverter {
  /**
   * Series names, category labels and Double values, all filled by parseData; the chart writers
   * and dvtToXLSX1 read data series-major, at index series*numCategories+category.
   */
  private Vector mSeries = new Vector();
  private Vector mCategories = new Vector();
  private Vector mData       = new Vector();
  /**
   * Shared with the chart writers: parseProps sets the type, the combination types and the legend
   * flag, and the font size and ref id are set before any writing.
   */
  private ChartProps mChartProps = new ChartProps();
  private Properties mProps;
  private String mTmpDir;
  
  public ChartConverter(Properties props) {
    mProps = props;
    // An absent or empty system-temp-dir entry falls back to the JVM temp directory, where the
    // workbook's temporary file is created.
    String tmpDir = (String)props.get("system-temp-dir");
    if ( tmpDir == null  ||  tmpDir.equals("")  )
       mTmpDir = System.getProperty("java.io.tmpdir");
    else
       mTmpDir = tmpDir;
  }
  
  public void convertDVTToDrawingMLChart(InputStream dvtXML, OutputStream drawingMLChart, OutputStream chartXLSX,
                                         String refID, float width, float height
  ) throws XMLParseException, SAXException, IOException, XSLException
  {
    DOMParser parser = new DOMParser();
    parser.parse(dvtXML);
    XMLDocument dvt = (XMLDocument)parser.getDocument();
    
    // parseProps must run first, because parseData, dvtToDrawingML and dvtToXLSX all switch on the
    // graph type it sets.
    parseProps(dvt);
    // Replaces the 1800 default in ChartProps with a size chosen from the smaller of width and
    // height.
    mChartProps.mFontSize = defaultFontSize(width, height);
    
    // Fills mSeries, mCategories and mData, which both output steps read.
    parseData(dvt);
    
    dvtToDrawingML(dvt, drawingMLChart, refID);
    dvtToXLSX(dvt, chartXLSX);
  }
  
  public static int n=0;
  public void convertDVTToDrawingMLChart(String dvtXML, OutputStream drawingMLChart, OutputStream chartXLSX,
                                         String refID, float width, float height
  ) throws XMLParseException, SAXException, IOException, XSLException
  {
    // The string is encoded as UTF-8 bytes and handed to the stream overload.
    ByteArrayInputStream in = new ByteArrayInputStream(dvtXML.getBytes("UTF-8"));
    convertDVTToDrawingMLChart(in, drawingMLChart, chartXLSX, refID, width, height);
    in.close();
  }
  
  private void parseProps(XMLDocument dvt) throws XSLException {
    Element root = dvt.getDocumentElement();
    // Known names map to fixed type numbers, with PIE and PIE_MULTI sharing 7 and RING and
    // RING_MULTI sharing 14; no name maps to 18, which only the fallback below assigns.
    String gType = root.getAttribute("graphType");
    int type;
    if      ( gType.equals("BAR_VERT_CLUST") )
      type = 1;
    else if ( gType.equals("BAR_VERT_PERCENT") )
      type = 2;
    else if ( gType.equals("BAR_VERT_STACK") )
      type = 3;
    else if ( gType.equals("BAR_HORIZ_CLUST") )
      type = 4;
    else if ( gType.equals("BAR_HORIZ_PERCENT") )
      type = 5;
    else if ( gType.equals("BAR_HORIZ_STACK") )
      type = 6;
    else if ( gType.equals("PIE") )
      type = 7;
    else if ( gType.equals("PIE_MULTI") )
      type = 7;
    else if ( gType.equals("LINE_VERT_ABS") )
      type = 8;
    else if ( gType.equals("LINE_VERT_PERCENT") )
      type = 9;
    else if ( gType.equals("LINE_VERT_STACK") )
      type = 10;
    else if ( gType.equals("AREA_VERT_ABS") )
      type = 11;
    else if ( gType.equals("AREA_VERT_PERCENT") )
      type = 12;
    else if ( gType.equals("AREA_VERT_STACK") )
      type = 13;
    else if ( gType.equals("RING") )
      type = 14;
    else if ( gType.equals("RING_MULTI") )
      type = 14;
    else if ( gType.equals("THREED_BAR") )
      type = 15;
    else if ( gType.equals("RADAR_LINE") )  // only line mode is supported.
      type = 16;
    else if ( gType.equals("PARETO") )
      type = 17;
    else if ( gType.equals("SCATTER") )
      type = 19;
    else if ( gType.equals("BUBBLE") )
      type = 20;
    else if ( gType.equals("STOCK_HILO_CLOSE") )
      type = 21;
    else if ( gType.equals("STOCK_OPEN_HILO_CLOSE") )
      type = 22;
    else if ( gType.equals("STOCK_CANDLE") )
      type = 23;
    else if ( gType.equals("STOCK_OHLC_CANDLE") )
      type = 24;
    else if ( gType.equals("STOCK_HILO_CLOSE_VOLUME") )
      type = 25;
    else if ( gType.equals("STOCK_VOLUME") )
      type = 26;
    else if ( gType.equals("STOCK_CANDLE_VOLUME") )
      type = 27;
    else if ( gType.equals("STOCK_OHLC_CANDLE_VOLUME") )
      type = 28;
    else {
      // Any other graphType becomes a combination chart when Series elements exist, and each
      // Series' markerType picks that series' own plot type: MT_MARKER gives 8, MT_AREA gives 11
      // and anything else gives 1. For example, three Series with MT_MARKER, no marker and MT_AREA
      // give {8, 1, 11}.
      NodeList nl = dvt.selectNodes("//SeriesItems/Series");
      int len = nl.getLength();
      
      if ( len > 0 ) {
        type = 18;
        
          mChartProps.mCombinationGraphTypes = new int[nl.getLength()];
          for (int i=0; i<len; i++) {
            XMLElement e = (XMLElement)nl.item(i);
            String markerType = e.getAttribute("markerType");
            if ( markerType.equals("MT_MARKER") )
              mChartProps.mCombinationGraphTypes[i] = 8;
            else if ( markerType.equals("MT_AREA") )
              mChartProps.mCombinationGraphTypes[i] = 11;
            else
              mChartProps.mCombinationGraphTypes[i] = 1;
          }
      }
      else {
        // An unknown graphType with no Series elements falls back to type 1, the same as
        // BAR_VERT_CLUST.
        type = 1;
      }
    }
    
    mChartProps.mGraphType = type;
    
    // Only the first LegendArea counts. Without one, mShowLegend keeps its default of true, and
    // any visible value other than "true" (in any case) hides the legend.
    NodeList nl = dvt.selectNodes("//LegendArea");
    XMLElement legendArea = (XMLElement)nl.item(0);
    String visible;
    if ( legendArea != null ) {
      visible = legendArea.getAttribute("visible");
      if ( visible.equalsIgnoreCase("true") )
        mChartProps.mShowLegend = true;
      else
        mChartProps.mShowLegend = false;
    }
  }
  
  private void parseData(XMLDocument dvt) throws XSLException {
    // Pie, Pareto, scatter/bubble and stock types have their own parsers; every other type,
    // including line, area, 3D bar, radar and combination (18), uses BarChart's parser.
    switch ( mChartProps.mGraphType ) {
    case 7:
    case 14:
      PieChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
      break;
    case 17:
      ParetoChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
      break;
    case 19:
    case 20:
      BubbleChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
      break;
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
      StockChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
      break;
    default:
      BarChart.parseData(dvt, mChartProps.mGraphType, mSeries, mCategories, mData);
      break;
    }
  }
  
  private void dvtToDrawingML(XMLDocument dvt, OutputStream drawingML, String refID) throws IOException {
    mChartProps.mRefID = refID;
    // The bar types 1 to 6 reach BarChart through the default branch, while line, area, 3D bar,
    // radar and combination each have their own writer, even though they share BarChart's parser.
    switch ( mChartProps.mGraphType ) {
    case 7:
    case 14:
      PieChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 8:
    case 9:
    case 10:
      LineChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 11:
    case 12:
    case 13:
      AreaChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 15:
      BarChart3D.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 16:
      RadarChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 17:
      ParetoChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 18:
      CombinationChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 19:
    case 20:
      BubbleChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
      StockChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    default:
      BarChart.convert(dvt, mSeries, mCategories, mData, drawingML, mChartProps);
      break;
    }
  }
  
  //----------------------------------------------------------------------------
  // Picks the chart font size (hundredths of a point) from the smaller dimension.
  //
  private int defaultFontSize(float width, float height) {
    // For example, 500 by 300 gives 300, which is below 350 but at least 250, so the method
    // returns 1400, a 14 point font.
    float h = Math.min(width, height);
    if ( h >= 400 ) return 1800;
    if ( h >= 350 ) return 1600;
    if ( h >= 250 ) return 1400;
    if ( h >= 200 ) return 1200;
    if ( h >= 150 ) return 900;
    return 800;
  }
  
  private void dvtToXLSX(XMLDocument dvt, OutputStream xlsxOut) throws XSLException, IOException
  {
    // Scatter (19) and bubble (20) use the transposed layout of dvtToXLSX2; every other type uses
    // dvtToXLSX1.
    switch ( mChartProps.mGraphType ) {
    case 19:
    case 20:
      dvtToXLSX2(dvt, xlsxOut);
      break;
    default:
      dvtToXLSX1(dvt, xlsxOut);
      break;
    }
  }
  
  private void dvtToXLSX1(XMLDocument dvt, OutputStream xlsxOut) throws XSLException, IOException
  {
    int numSeries = mSeries.size();
    int numCategories = mCategories.size();
    // XLSXWriter takes a path, so the workbook is built in a temporary file, and the outer finally
    // deletes that file even if writing or copying fails.
    File tmp = TmpFile.createTmpFile("xdo", ".xlsx", mTmpDir);
    try {
    XLSXWriter out = new XLSXWriter(tmp.getCanonicalPath(), mProps);
    try {
    out.newSheet("Sheet1");
    // Cell (0,0) is a blank corner. First index 1..numSeries holds the series names, and second
    // index 1..numCategories holds the category labels.
    out.setCellStringValue(0, 0, " ");
    int i;
    for (i=0; i<numSeries; i++) {
      String val = (String)mSeries.elementAt(i);
      out.setCellStringValue(i+1, 0, val);
    }
    for (i=0; i<numCategories; i++) {
      String val = (String)mCategories.elementAt(i);
      out.setCellStringValue(0, i+1, val);
    }
    for (i=0; i<mData.size(); ++i) {
      // Entry i lands at series i/numCategories and category i%numCategories, each shifted by one
      // past the headers, so with 3 categories index 5 goes to (2, 3).
      int x = i/numCategories+1;
      int y = i%numCategories+1;
      Double val = (Double)mData.elementAt(i);
      out.setCellNumericValue(x, y, val);
    }
    TableAttribute ta = new TableAttribute();
    // The table spans the header row and column plus every data cell.
    ta.setRange(0, 0, mSeries.size(), mCategories.size());
    out.createTable(ta);
    } finally {
    // The writer is closed in its own finally, before the copy below reads the temporary file.
    out.close();
    }
    FileUtil.writeFile(tmp, xlsxOut);
    } finally {
    tmp.delete();
    }
  }
  
  private void dvtToXLSX2(XMLDocument dvt, OutputStream xlsxOut) throws XSLException, IOException
  {
    int numSeries = mSeries.size();
    int numCategories = mCategories.size();
    File tmp = TmpFile.createTmpFile("xdo", ".xlsx", mTmpDir);
    try {
    XLSXWriter out = new XLSXWriter(tmp.getCanonicalPath(), mProps);
    try {
    out.newSheet("Sheet1");
    out.setCellStringValue(0, 0, " ");
    int i;
    for (i=0; i<numSeries; i++) {
      String val = (String)mSeries.elementAt(i);
      // The layout is transposed here: series names run along the second index and category labels
      // along the first.
      out.setCellStringValue(0, i+1, val);
    }
    for (i=0; i<numCategories; i++) {
      String val = (String)mCategories.elementAt(i);
      out.setCellStringValue(i+1, 0, val);
    }
    for (i=0; i<mData.size(); ++i) {
      // With 3 categories, index 5 now goes to (3, 2), the mirror of dvtToXLSX1.
      int x = i%numCategories+1;
      int y = i/numCategories+1;
      Double val = (Double)mData.elementAt(i);
      out.setCellNumericValue(x, y, val);
    }
    TableAttribute ta = new TableAttribute();
    // The extents are swapped to match the transposed layout.
    ta.setRange(0, 0, mCategories.size(), mSeries.size());
    out.createTable(ta);
    } finally {
    out.close();
    }
    FileUtil.writeFile(tmp, xlsxOut);
    } finally {
    tmp.delete();
    }
  }
}
