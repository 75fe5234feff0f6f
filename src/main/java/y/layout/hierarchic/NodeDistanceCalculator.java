package y.layout.hierarchic;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Computes the minimal distance of each node to its right neighbour in its layer.
 */
class NodeDistanceCalculator {
  private double minimalNodeDistance = 20;
  private double minimalEdgeDistance = 5;

  public void setMinimalNodeDistance(double d) {
    minimalNodeDistance = d;
  }

  public void setMinimalEdgeDistance(double d) {
    minimalEdgeDistance = d;
  }

  /**
   * Stores for each node the gap to its right neighbour: the node distance between two real
   * nodes, the edge distance where a dummy node of a split edge is involved.
   */
  public void computeDistances(LayoutGraph graph, NodeList[] layers, NodeMap dummyMap, NodeMap out) {
    for (int i = 0; i < layers.length; i++) {
      NodeCursor nc = layers[i].nodes();
      for (Node last = null; nc.ok(); nc.next()) {
        Node n = nc.node();
        if (last != null) {
          boolean dummy = dummyMap.get(last) != null || dummyMap.get(n) != null;
          out.setDouble(last, dummy ? minimalEdgeDistance : minimalNodeDistance);
        }
        last = n;
      }
    }
  }
}
