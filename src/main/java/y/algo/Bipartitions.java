package y.algo;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

/**
 * Tests whether graphs are bipartite.
 */
public class Bipartitions
{
  private Bipartitions()
  {
  }

  /**
   * Returns whether the nodes of the graph can be split into two sets so that each edge joins
   * nodes of different sets.
   */
  public static boolean isBipartite(Graph graph)
  {
    final boolean[] side = new boolean[graph.N()];
    final boolean[] bipartite = {true};
    final Dfs dfs = new Dfs()
    {
      protected void preTraverse(Edge edge, Node node, boolean treeEdge)
      {
        final boolean otherSide = !side[edge.opposite(node).index()];
        if (treeEdge) {
          side[node.index()] = otherSide;
        } else if (side[node.index()] != otherSide) {
          bipartite[0] = false;
        }
      }
    };
    dfs.start(graph);
    return bipartite[0];
  }
}
