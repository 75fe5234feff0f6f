package y.base;

/**
 * An edge of a {@link Graph}. It links itself into the graph when it is created.
 */
public class Edge extends ListCell2 {

  Node source;
  Node target;
  /** the neighbours in the out-edge list of the source [0] and the in-edge list of the target [1] */
  final Edge[] succ = new Edge[2];
  final Edge[] pred = new Edge[2];

  /**
   * Creates an edge from v to w in graph g. It is placed next to e1 in v's out-edges and
   * next to e2 in w's in-edges: after the reference edge for d = 0, before it for d = 1,
   * at the end of the list for a null reference.
   */
  protected Edge(Graph g, Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    source = v;
    target = w;
    g.addEdge(this, e1, e2, d1, d2);
  }

  public Node source() {
    return source;
  }

  public Node target() {
    return target;
  }

  /** the end of this edge that is not v. */
  public Node opposite(Node v) {
    return v == source ? target : source;
  }

  /** the position of this edge in its graph's edge list, 0 to E()-1. */
  public int index() {
    if (graph != null) {
      graph.validateEdgeIndices();
    }
    return index;
  }

  public boolean isSelfLoop() {
    return source == target;
  }

  public Edge nextOutEdge() {
    return succ[0];
  }

  public Edge nextInEdge() {
    return succ[1];
  }

  public Edge prevOutEdge() {
    return pred[0];
  }

  public Edge prevInEdge() {
    return pred[1];
  }

  /** the graph of this edge; null once the edge is removed or hidden. */
  public Graph getGraph() {
    return graph;
  }

  /** the node at end k: the source for 0, the target for 1. */
  Node end(int k) {
    return k == 0 ? source : target;
  }
}
