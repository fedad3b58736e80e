/*
 * STAND-IN for the gauge bean of the outside chart renderer (oracle.dss.gauge); it only hands out
 * its CommonGauge. See oracle.dss.util.ChartStandIn.
 */
package oracle.dss.gauge;

public class Gauge {

  private CommonGauge mCommonGauge = new CommonGauge();

  public CommonGauge getCommonGauge() {
    return mCommonGauge;
  }
}
