package y.layout.orthogonal.planarization;

import y.base.Edge;
import y.base.Graph;

/**
 * Brings the graph of an embedding into its normal form: every edge has a
 * twin that runs back.
 */
public class Normalizer {

  /** Creates the twin of each edge that has none. */
  public static void normalize(EmbeddingManager context) {
    Graph graph = context.getGraph();
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      if (!context.isInsertedEdge(edges[i]) && context.getReverse(edges[i]) == null) {
        context.createReverseEdge(edges[i]);
      }
    }
  }
}
