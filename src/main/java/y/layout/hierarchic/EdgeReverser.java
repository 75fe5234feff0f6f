package y.layout.hierarchic;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/**
 * Reverses the edges that point upwards in a layering.
 */
class EdgeReverser {
  /**
   * Reverses every edge whose source lies in a lower layer (higher index) than its target.
   * @return the reversed edges
   */
  static EdgeList reverseUpwardEdges(LayoutGraph graph, NodeMap layer) {
    EdgeList reversed = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (layer.getInt(e.source()) > layer.getInt(e.target())) {
        reversed.add(e);
      }
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    return reversed;
  }
}
