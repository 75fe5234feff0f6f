package y.algo;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;

class ClosenessCentrality {

  static void closenessWeighted(Graph g, NodeMap result, DataProvider edgeCosts, boolean directed) {
    // 1. write weights into array (needed by shortest paths algorithm)
    double[] weights = new double[g.edgeCount()];
    int w = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next(), ++w) {
      weights[w] = edgeCosts.getDouble(ec.edge());
    }
    // 2. compute the shortest path distances between all pairs of nodes.
    final int N = g.nodeCount();
    double[][] distances = new double[N][N];
    ShortestPaths.allPairs(g, directed, weights, distances);
    // 3. for all nodes, iterate the computed distances and put them in total
    NodeCursor nc = g.nodes();
    for (int source = 0; source != N; ++source) {
      double totalDist = 0;
      for (int target = 0; target != N; ++target) {
        double d = distances[source][target];
        totalDist += d;
      }
      result.setDouble(nc.node(), 1 / totalDist);
      nc.next();
    }
  }

  static void closenessUniform(Graph g, NodeMap result, boolean directed) {
    // allocate array to hold distances for all paths from one node to all other nodes.
    double[] distances = new double[g.nodeCount()];

    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      double totalDist = 0;
      ShortestPaths.uniform(g, node, directed, distances);
      for (int i = 0; i != g.nodeCount(); ++i) {
        totalDist += distances[i];
      }
      result.setDouble(node, 1 / totalDist);
    }
  }
}
