package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Computes orders of the nodes of a graph.
 */
public class NodeOrders
{
  private NodeOrders()
  {
  }

  /**
   * Returns the nodes in topological order: each edge leads from an earlier to a later node.
   * For a cyclic graph the result is the reversed completion order of a directed depth first
   * search, and some edges lead backwards.
   */
  public static NodeList topological(Graph graph)
  {
    final NodeList order = dfsCompletion(graph);
    order.reverse();
    return order;
  }

  /**
   * Writes the position of each node in topological order to <code>order[node.index()]</code>.
   * @return <code>false</code> if the graph has a directed cycle, so that no topological order exists
   */
  public static boolean topological(Graph graph, int[] order)
  {
    toArray(topological(graph), order);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if (order[e.source().index()] >= order[e.target().index()]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the nodes in the order in which a directed depth first search completes them.
   */
  public static NodeList dfsCompletion(Graph graph)
  {
    final NodeList order = new NodeList();
    final Dfs dfs = new Dfs()
    {
      protected void postVisit(Node node, int dfsNumber, int compNumber)
      {
        order.addLast(node);
      }
    };
    dfs.setDirectedMode(true);
    dfs.start(graph);
    return order;
  }

  /**
   * Writes the completion number of a directed depth first search to
   * <code>order[node.index()]</code>.
   */
  public static void dfsCompletion(Graph graph, int[] order)
  {
    toArray(dfsCompletion(graph), order);
  }

  /**
   * Stores the position of each node of the list in the map.
   */
  public static void toNodeMap(NodeList order, NodeMap map)
  {
    int i = 0;
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      map.setInt(nc.node(), i++);
    }
  }

  private static void toArray(NodeList order, int[] positions)
  {
    int i = 0;
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      positions[nc.node().index()] = i++;
    }
  }
}
