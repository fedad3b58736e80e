/*
 * Setters and exporters that DVTAbstract.draw calls on a chart instance. Data, locale, sizes and
 * effects are set first. Then one of the SWF, SVG or PNG exports writes into the supplied stream
 * and returns the result as a string.
 */
package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Interface for DVT chart API.
 *
 */
public interface DVTChartAPI {

  void setXML(String xml, int dataview_value) throws Exception;
  
  void setLocale(Locale locale);
  
  void setDefaultImageSize(Dimension dim);

  void setImageSize(Dimension dim);

  void setVisualEffects(int dataview_value);

  void setXdoProperties(Properties props);

  void setCompactSVG(boolean b);

  String exportToSWF(ByteArrayOutputStream baos, String encstr) throws Exception;

  String exportToSVG(ByteArrayOutputStream baos, String encstr) throws Exception;
  
  String exportToPNG(ByteArrayOutputStream baos, String encstr) throws Exception;
  
  void setScaleImage(boolean isScaleImage);
}
