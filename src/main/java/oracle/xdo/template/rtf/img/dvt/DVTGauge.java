/*
 * Adapts a CommonGauge, taken from a new Gauge, to the chart interface and registers itself as the
 * instance that DVTAbstract.draw drives. The setters either keep values in fields (XML, default
 * size, glyph properties, flags) or forward them to the gauge. The exports then read those fields,
 * so setXML and setDefaultImageSize must run before any export. SVG output is decoded and stripped
 * of its DOCTYPE, gets glyphs attached, is either compacted or given a view box, and has its
 * gradient IDs rewritten. The string exports pass the SWF or PNG bytes to Base64Util.encode.
 */
package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

import oracle.dss.gauge.CommonGauge;
import oracle.dss.gauge.Gauge;
import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.ImageScaler;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;

/**
 * This class provides DVT XML API.
 *
 */
public class DVTGauge extends DVTAbstract {
  // members
  private CommonGauge mCG = null;
  /**
   * Kept only so that debug logs can pair each output with the XML that produced it.
   */
  private String mXmlInput = null;
  private Properties mXdoProps = null;
  /**
   * Size given to draw before the charting ratio is applied. It is null until setDefaultImageSize
   * runs, and SVG and scaled PNG export dereference it.
   */
  private Dimension mDefaultDim = null;
  /**
   * When true, SVG export removes the outer svg tags instead of adding a view box.
   */
  private boolean mBoolCompactSVG;
  /**
   * Set only for HTML output by draw and never cleared here.
   */
  private boolean mIsScaleImage;
  
  public void setScaleImage(boolean isScaleImage) {
    mIsScaleImage = isScaleImage;
  }  


  /**
   * Constructor of the class.
   */
  public DVTGauge() {
    // Makes the base class's draw() drive this object's overrides.
    setDVTChartInstance(this); 
    mCG = (new Gauge()).getCommonGauge();

    if (Logger.isDebugMode()) {
      Logger.log("DVT Gauge library version: " + mCG.getVersion(), 1);
    }

    // error handler
    mCG.addErrorHandler(new DVTErrorHandler());
  }

  /*
   * Methods that will be called from DVTAbstract.draw()
   */
  public void setXML(String xml, int dataview_value) throws Exception {
    mXmlInput = xml;
    mCG.setXML(xml, dataview_value);
  }
  
  public void setLocale(Locale locale) {
    // A null locale falls back to the default locale from LocaleUtil.
    mCG.setLocale((null != locale) ? locale : LocaleUtil.getLocale(LocaleUtil.getDefaultLocaleString()));
  }
  
  public void setDefaultImageSize(Dimension dim) {
    // Only stored here; the gauge itself is not told the default size.
    mDefaultDim = dim;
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
    // Writes into whatever the stream already holds; draw passes an empty one and ISO-8859-1.
    mCG.exportToSWFWithException(baos, 0, encstr);
    byte[] img = baos.toByteArray();

    if (Logger.isDebugMode()) {
      DVTUtil.generateDebugLog(mXmlInput, img, "DVTGauge_SWF", "swf");
    }
    return img;
  }

  public String exportToSVG(
          ByteArrayOutputStream baos, 
          String encstr) throws Exception {
    
    mCG.exportToSVG(baos, 1, encstr);
    // Decodes with the encoding the gauge wrote with, which is utf-8 when called from draw.
    String s = new String(baos.toByteArray(), encstr);
    s = DVTUtil.attachGlyph(removeTag_DOCTYPE(s), mXdoProps);
    
    // remove tags or add view box
    if (mBoolCompactSVG) {
      s = removeTag_SVG(s);
      s = removeTag_DOCTYPE(s);
    }
    else {
      // The view box uses the unscaled default size, so a 400x300 default gives a 400x300 view box
      // whatever size was rendered.
      s = DVTUtil.addViewBox(s, (int)mDefaultDim.getWidth(), (int)mDefaultDim.getHeight());
    }
    s = DVTUtil.changeBIGaugeGradientID(s);
    
    if (Logger.isDebugMode()) {
      DVTUtil.generateDebugLog(mXmlInput, s.getBytes(), "DVTGauge_SVG", "svg");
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
    // toByteArray below returns everything in the stream, so it must start empty.
    mCG.exportToPNG(baos);
    byte[] img = baos.toByteArray();
    if (mIsScaleImage) {
      // Resizes to the default size in points converted to 96 dpi pixels: a 300x225 default
      // becomes 400x300.
      img = ImageScaler.scalePNGImage(img, 
                                      (int)(mDefaultDim.getWidth() * (96.0f/72.0f)), 
                                      (int)(mDefaultDim.getHeight() * (96.0f/72.0f)));
    }

    if (Logger.isDebugMode()) {
      DVTUtil.generateDebugLog(mXmlInput, img, "DVTGauge_PNG", "png");
    }
    return img;
  }
}
