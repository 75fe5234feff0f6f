package y.algo;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

/**
 * Finds cycles in graphs.
 */
public class Cycles
{
  private Cycles()
  {
  }

  /**
   * Returns the edges of a cycle of the graph in the order of the cycle, or an empty list if
   * the graph has no cycle.
   * @param directed whether the cycle must follow the edge directions
   */
  public static EdgeList findCycle(Graph graph, boolean directed)
  {
    final EdgeList cycle = new EdgeList();
    final Edge[] treeEdge = new Edge[graph.N()];
    // nodes on the current search path
    final boolean[] active = new boolean[graph.N()];
    final Dfs dfs = new Dfs()
    {
      protected void preVisit(Node node, int dfsNumber)
      {
        active[node.index()] = true;
      }

      protected void postVisit(Node node, int dfsNumber, int compNumber)
      {
        active[node.index()] = false;
      }

      protected void preTraverse(Edge edge, Node node, boolean isTreeEdge)
      {
        if (isTreeEdge) {
          treeEdge[node.index()] = edge;
        } else if (cycle.isEmpty() && active[node.index()]) {
          // the edge closes a cycle with the tree path from node down to its other end
          cycle.add(edge);
          for (Node v = edge.opposite(node); v != node; ) {
            final Edge e = treeEdge[v.index()];
            cycle.addFirst(e);
            v = e.opposite(v);
          }
        }
      }
    };
    dfs.setDirectedMode(directed);
    dfs.start(graph);
    return cycle;
  }
}
