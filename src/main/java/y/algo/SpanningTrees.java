package y.algo;

import java.util.Arrays;
import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;

/**
 * Spanning trees of graphs.
 */
public class SpanningTrees
{
  private SpanningTrees()
  {
  }

  /**
   * Returns the edges of a minimum spanning tree, or of a minimum spanning forest if the graph
   * is not connected (Kruskal's algorithm).
   * @param edgeCost the cost of each edge, read with getDouble
   */
  public static EdgeList minimum(Graph graph, final DataProvider edgeCost)
  {
    final Edge[] edges = graph.getEdgeArray();
    Arrays.sort(edges, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        return Double.compare(edgeCost.getDouble(o1), edgeCost.getDouble(o2));
      }
    });
    final NodeSets components = new NodeSets(graph);
    final EdgeList tree = new EdgeList();
    for (int i = 0; i < edges.length; i++) {
      final Edge e = edges[i];
      if (!components.sameSet(e.source(), e.target())) {
        components.union(e.source(), e.target());
        tree.add(e);
      }
    }
    return tree;
  }
}
