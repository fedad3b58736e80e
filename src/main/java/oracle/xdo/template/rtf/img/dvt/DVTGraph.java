/*
 * Adapts a CommonGraph, taken from a new Graph, to the chart interface that DVTAbstract.draw
 * drives, with the same call order as the gauge: configure first, then export once. Unlike the
 * gauge, it also forwards the default size to the graph and uses the exception-throwing PNG
 * export. SVG passes through four stages: decoding, DOCTYPE removal, glyph attachment, then either
 * compaction or a view box, followed by gradient ID rewriting. In debug mode the raw,
 * glyph-attached and final SVG are each logged. SWF export logs its input XML and output bytes to
 * files.
 */
package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Locale;
import java.util.Properties;

import oracle.dss.graph.CommonGraph;
import oracle.dss.graph.Graph;
import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.ImageScaler;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;

/**
 * This class provides DVT XML API.
 *
 */
public class DVTGraph extends DVTAbstract {
  // members
  private CommonGraph mCG;
  /**
   * Used only for debug logging of the XML behind each output.
   */
  private String mXmlInput = null;
  private Properties mXdoProps = null;
  /**
   * Unscaled size from draw. It is null until setDefaultImageSize runs and is needed by SVG and
   * scaled PNG export.
   */
  private Dimension mDefaultDim = null; 
  /**
   * When true, SVG export removes the svg tags instead of adding a view box.
   */
  private boolean mBoolCompactSVG;
  /**
   * Only draw sets this, for HTML output, and nothing here resets it.
   */
  private boolean mIsScaleImage;  

  public void setScaleImage(boolean isScaleImage) {
    mIsScaleImage = isScaleImage;

  }
  
  /**
   * Constructor of the class.
   */
  public DVTGraph() {
    // Registers this object as the instance the base draw() calls.
    setDVTChartInstance(this);
    mCG = (new Graph()).getCommonGraph();
    if (Logger.isDebugMode()) {
      Logger.log("DVT Graph library version: " + mCG.getVersion(), 1);
    }
    mCG.addErrorHandler(new DVTErrorHandler());
  }
    
  /*
   * Methods that will be called from DVTAbstract.draw()
   */
  public void setXML(String xml, int dataview_value) throws Exception{
    mXmlInput = xml;
    mCG.setXML(xml, dataview_value);
  }
  
  public void setLocale(Locale locale) {
    // A null locale falls back to LocaleUtil's default locale.
    mCG.setLocale((null != locale) ? locale : LocaleUtil.getLocale(LocaleUtil.getDefaultLocaleString()));
  }
  
  public void setDefaultImageSize(Dimension dim) {
    mDefaultDim = dim;
    // Unlike the gauge, the graph is also told the unscaled size, while setImageSize gives it the
    // rendering size.
    mCG.setDefaultImageSize(dim);
  }
  
  public void setImageSize(Dimension dim) {
    mCG.setImageSize(dim);
  }

  public void setVisualEffects(int dataview_value) {
    mCG.setVisualEffects(dataview_value);
  }

  public void setXdoProperties(Properties props) {
    mXdoProps = props;
  }
  
  public void setCompactSVG(boolean b) {
    mBoolCompactSVG = b;
  }
  
  public String exportToSWF(ByteArrayOutputStream baos, String encstr) 
                            throws Exception {
    byte[] img = exportToSWFByteArray(baos, encstr);
    return Base64Util.encode(img);
  }

  public byte[] exportToSWFByteArray(ByteArrayOutputStream baos, String encstr) 
                                     throws Exception {
    if (Logger.isDebugMode()) {
      // Logs the input XML before export, so it is kept even if export throws.
      Logger.logFile(new StringReader(mXmlInput), "DVTGraph_SWF.input.", ".xml").close();
    }
    // Format flag 0 and the encoding go straight to the graph; draw supplies ISO-8859-1.
    mCG.exportToSWFWithException(
            baos, 
            0, 
            encstr);
    byte[] img = baos.toByteArray();
    
    if (Logger.isDebugMode()) {
      Logger.logFile(new ByteArrayInputStream(img), "DVTGraph_SWF.output.", ".swf").close();
    }
    return img;
  }
  
  public String exportToSVG(
          ByteArrayOutputStream baos, 
          String encstr) throws Exception {

    mCG.exportToSVG(baos, 1, encstr);
    // Decodes with the same encoding the graph wrote with, utf-8 from draw.
    String s = new String(baos.toByteArray(), encstr);
    
    if (Logger.isDebugMode()) {
      // Debug copies are encoded back with encstr so that non-ASCII text matches the export.
      DVTUtil.generateDebugLog(mXmlInput, s.getBytes(encstr), "DVTGraph_RAW_SVG", "svg");
    }

    // remove DOCTYPE tag
    String s_NoDocType = removeTag_DOCTYPE(s);
    // attach glyph
    s = DVTUtil.attachGlyph(s_NoDocType, mXdoProps);
    if (Logger.isDebugMode()) {
      DVTUtil.generateDebugLog(mXmlInput, s.getBytes(encstr), "DVTGraph_GlyphAttached_SVG", "svg");
    }
    // change to compact svg
    if (mBoolCompactSVG) {
      s = removeTag_SVG(s);
      // DOCTYPE removal is repeated after the svg tags are removed.
      s = removeTag_DOCTYPE(s);
    }
    else {
      // Uses the default size before the charting ratio, so the SVG scales to the requested box.
      s = DVTUtil.addViewBox(s, (int)mDefaultDim.getWidth(), (int)mDefaultDim.getHeight());
    }
    // replace gradient id's
    s = DVTUtil.changeBIGraphGradientID(s);

    if (Logger.isDebugMode()) {
      DVTUtil.generateDebugLog(mXmlInput, s.getBytes(encstr), "DVTGraph_BIP_SVG", "svg");
    }
    return s;
  }

  public String exportToPNG(ByteArrayOutputStream baos, String encstr) 
                            throws Exception {
    byte[] img = exportToPNGByteArray(baos, encstr);
    return Base64Util.encode(img);
  }
  
  public byte[] exportToPNGByteArray(ByteArrayOutputStream baos, String encstr) 
                                     throws Exception {
    // Export errors surface as exceptions to the caller of draw.
    mCG.exportToPNGWithException(baos);
    byte[] img = baos.toByteArray();
    if (mIsScaleImage) {
      // Resizes to the default size at 96/72 pixels per point, so a 300x225 default becomes
      // 400x300.
      img = ImageScaler.scalePNGImage(img, 
                                      (int)(mDefaultDim.getWidth() * (96.0f/72.0f)), 
                                      (int)(mDefaultDim.getHeight() * (96.0f/72.0f)));
    }
    
    if (Logger.isDebugMode()) {
      DVTUtil.generateDebugLog(mXmlInput, img, "DVTGraph_PNG", "png");
    }
    return img;
  }
}
