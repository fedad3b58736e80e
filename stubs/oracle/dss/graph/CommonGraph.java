/*
 * STAND-IN for the graph API of the outside chart renderer (oracle.dss.graph). It draws no chart:
 * see oracle.dss.util.ChartStandIn for what it writes.
 */
package oracle.dss.graph;

import java.awt.Dimension;
import java.io.OutputStream;

import oracle.dss.util.ChartStandIn;

public class CommonGraph extends ChartStandIn {

  private Dimension mDefaultSize;

  public void setDefaultImageSize(Dimension dim) {
    mDefaultSize = dim;
  }

  public void exportToSWFWithException(OutputStream out, int type, String enc) throws Exception {
    writeSWF(out);
  }

  public void exportToSVG(OutputStream out, int type, String enc) throws Exception {
    writeSVG(out, enc);
  }

  public void exportToPNGWithException(OutputStream out) throws Exception {
    writePNG(out);
  }
}
