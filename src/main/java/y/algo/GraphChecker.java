package y.algo;

import y.base.EdgeCursor;
import y.base.Graph;

/**
 * Tests for structural properties of graphs.
 */
public class GraphChecker
{
  private GraphChecker()
  {
  }

  /**
   * Returns whether the graph has no directed cycle.
   */
  public static boolean isAcyclic(Graph graph)
  {
    return NodeOrders.topological(graph, new int[graph.N()]);
  }

  /**
   * Returns whether the graph is connected, edge directions ignored.
   */
  public static boolean isConnected(Graph graph)
  {
    return GraphConnectivity.isConnected(graph);
  }

  /**
   * Returns whether the graph has no edge from a node to itself.
   */
  public static boolean isSelfLoopFree(Graph graph)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether the graph is a tree, edge directions ignored.
   * @see Trees#isTree(Graph)
   */
  public static boolean isTree(Graph graph)
  {
    return Trees.isTree(graph);
  }
}
