package y.algo;

import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

/**
 * Transitive closure of directed graphs.
 */
public class Transitivity
{
  private Transitivity()
  {
  }

  /**
   * Adds an edge from each node to every other node that it reaches on a directed path,
   * unless such an edge exists already.
   */
  public static void transitiveClosure(Graph graph)
  {
    final boolean[] reached = new boolean[graph.N()];
    final Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      final Node v = nodes[i];
      GraphConnectivity.reachable(graph, v, true, reached);
      reached[v.index()] = false;
      for (NodeCursor nc = v.successors(); nc.ok(); nc.next()) {
        reached[nc.node().index()] = false;
      }
      for (int j = 0; j < nodes.length; j++) {
        if (reached[nodes[j].index()]) {
          graph.createEdge(v, nodes[j]);
        }
      }
    }
  }
}
