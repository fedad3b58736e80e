package oracle.xdo.template.rtf.img.dvt;

import oracle.dss.util.ErrorHandler;
import oracle.xdo.common.log.Logger;

/**
 * Logs the errors the chart library reports as errors of the chart drawing.
 */
public class DVTErrorHandler implements ErrorHandler {

  public void error(Exception e) {
    Logger.log(this, e, 5);
  }
}
