/*
 * STAND-IN for the error handler type of the outside chart renderer (oracle.dss). The renderer is
 * not rebuilt here; see ChartStandIn.
 */
package oracle.dss.util;

/**
 * Receives the errors a chart meets before they are thrown to the caller.
 */
public interface ErrorHandler {

  void error(Exception e);
}
