/*
 * STAND-IN for the gauge API of the outside chart renderer (oracle.dss.gauge). It draws no gauge:
 * see oracle.dss.util.ChartStandIn for what it writes.
 */
package oracle.dss.gauge;

import java.io.OutputStream;

import oracle.dss.util.ChartStandIn;

public class CommonGauge extends ChartStandIn {

  public void exportToSWFWithException(OutputStream out, int type, String enc) throws Exception {
    writeSWF(out);
  }

  public void exportToSVG(OutputStream out, int type, String enc) throws Exception {
    writeSVG(out, enc);
  }

  public void exportToPNG(OutputStream out) throws Exception {
    writePNG(out);
  }
}
