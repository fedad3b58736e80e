/*
 * STAND-IN for the graph bean of the outside chart renderer (oracle.dss.graph); it only hands out
 * its CommonGraph. See oracle.dss.util.ChartStandIn.
 */
package oracle.dss.graph;

public class Graph {

  private CommonGraph mCommonGraph = new CommonGraph();

  public CommonGraph getCommonGraph() {
    return mCommonGraph;
  }
}
