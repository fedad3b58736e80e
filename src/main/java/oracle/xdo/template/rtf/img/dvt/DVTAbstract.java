package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Abstract class for DVT chart APIs.
 *
 */
public abstract class DVTAbstract implements DVTChartAPI {

  /**
   * Subclasses pass themselves here from their constructors. draw() calls only through this field,
   * so if it is never set, draw() throws a NullPointerException.
   */
  protected void setDVTChartInstance(DVTChartAPI instance) {
    m_dvtChartAPIInstance = instance;
  }
  
  // methods that should be implemented by DVT chart APIs
  public abstract String exportToPNG(ByteArrayOutputStream baos, String encstr) throws Exception;
  public abstract String exportToSVG(ByteArrayOutputStream baos, String encstr) throws Exception;
  public abstract String exportToSWF(ByteArrayOutputStream baos, String encstr) throws Exception;
  public abstract byte[] exportToPNGByteArray(ByteArrayOutputStream baos, String encstr) throws Exception;
  public abstract byte[] exportToSWFByteArray(ByteArrayOutputStream baos, String encstr) throws Exception;

  public abstract void setCompactSVG(boolean b);
  public abstract void setDefaultImageSize(Dimension dim);
  public abstract void setImageSize(Dimension dim);
  public abstract void setLocale(Locale locale);
  public abstract void setScaleImage(boolean isScaleImage);
  public abstract void setVisualEffects(int dataview_value);
  public abstract void setXML(String xml, int dataview_value) throws Exception;
  public abstract void setXdoProperties(Properties props);

  // class instance for graph or gauge
  protected DVTChartAPI m_dvtChartAPIInstance = null;
  
  /*
   * Factory method to create DVTAbstract instance.
   */
  public static DVTAbstract create(String type) {
    // Matching ignores case. Any other type, including null, returns null, so callers must check
    // the result.
    if ("graph".equalsIgnoreCase(type)) {
      return new DVTGraph();
    }
      
    if ("gauge".equalsIgnoreCase(type)) {
      return new DVTGauge();
    }
    return null;

  }

  /**
   * Render the chart as SWF, SVG or PNG depending on the content and output type.
   *
   * @param xml                       the xml
   * @param width                     the requested width
   * @param height                    the requested height
   * @param inShape                   not used
   * @param contentType               the content type
   * @param outputType                the output type
   * @param props                     the xdo properties (for Glyphs)
   * @param locale                    the locale
   * @throws Exception for any error
   */
  public String draw(String xml, int width, int height, 
                     boolean inShape,
                     String contentType, String outputType, 
                     Properties props,
                     Locale locale) throws Exception {
    // The check is "> 0", so "dvt" must appear after the first character. A content type that
    // begins with "dvt" is rendered, not passed through. A null content type throws here.
    if (contentType.indexOf("dvt") > 0) {
      // return the xml unchanged
      return xml;
    }

    //
    // 1. Prepare
    //
    float ratio = DVTUtil.getActualChartingRatio(width, height);

    m_dvtChartAPIInstance.setXML(xml, 1);
    m_dvtChartAPIInstance.setLocale(locale);
    m_dvtChartAPIInstance.setDefaultImageSize(new Dimension(width, height));
    // The library image size is the requested size times the charting ratio, truncated, while the
    // default size keeps the requested size. For example, 400 x 300 at ratio 1.5 becomes 600 x
    // 450.
    m_dvtChartAPIInstance.setImageSize(new Dimension((int)(width * ratio), (int)(height * ratio)));
    m_dvtChartAPIInstance.setVisualEffects(0);
    // initial buffer size of 10kb
    ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);      

    //
    // 2. Flash (for html or pdf output)
    //
    if (contentType.indexOf("flash") >= 0 && 
        (outputType.toLowerCase().indexOf("html") >= 0 || outputType.toLowerCase().indexOf("pdf") >= 0)) {
      // Flash applies only to html or pdf output. Flash content with any other output type falls
      // through to the SVG and PNG steps.
      return m_dvtChartAPIInstance.exportToSWF(baos, "ISO-8859-1");
    }

    //
    // 3. SVG
    //
    if (contentType.indexOf("svg") >= 0) {
      // Only the SVG path gets the xdo properties. The SWF and PNG exports never see them.
      m_dvtChartAPIInstance.setXdoProperties(props);
      return m_dvtChartAPIInstance.exportToSVG(baos, "utf-8");
    }

    //
    // 4. PNG
    //
    // add resolution multiplier
    Float rm = DVTUtil.getXdoResMult(xml);
    // This applies only to PNG and replaces the size set in step 1. For example, ratio 1.5 with
    // multiplier 2 gives 3, so a width of 200 becomes 600.
    if (rm != null) {
      float rr = ratio * rm.floatValue();

      // overwrite current chart size
      m_dvtChartAPIInstance.setImageSize(new Dimension((int)(width * rr), (int)(height * rr)));
    }

    // For html, the exporter scales the PNG back to the default size at 96/72.
    if (outputType.toLowerCase().indexOf("html") >= 0) {
      m_dvtChartAPIInstance.setScaleImage(true);
    }

    // The PNG exporters shown here ignore the encoding argument.
    return m_dvtChartAPIInstance.exportToPNG(baos, "NOT_USED");
  }

  /**
   * Remove DOCTYPE tag from SVG string
   */
  protected static String removeTag_DOCTYPE(String s) {
    return DVTSVGReFormatter.removeTag_DOCTYPE(s);
  }

  /**
   * Remove SVG tags from SVG string
   */
  protected static String removeTag_SVG(String s) {
    return DVTSVGReFormatter.removeTag_SVG(s);
  }

  /**
   * Remove script tag from SVG string
   */
  protected static String removeTag_SCRIPT(String s) {
    return DVTSVGReFormatter.removeTag_SCRIPT(s);
  }
}
