package y.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a {@link Graph}. It links itself into the graph when it is created.
 * It keeps two edge lists, the out-edges [0] and the in-edges [1].
 */
public class Node extends ListCell2 {

  final Edge[] first = new Edge[2];
  final Edge[] last = new Edge[2];
  final int[] deg = new int[2];

  protected Node(Graph g) {
    g.addNode(this);
  }

  /** the position of this node in its graph's node list, 0 to N()-1. */
  public int index() {
    if (graph != null) {
      graph.validateNodeIndices();
    }
    return index;
  }

  public int degree() {
    return deg[0] + deg[1];
  }

  public int inDegree() {
    return deg[1];
  }

  public int outDegree() {
    return deg[0];
  }

  /** all edges at this node, the out-edges first. A self-loop is met twice. */
  public EdgeCursor edges() {
    return new AdjCursor(2, false);
  }

  public EdgeCursor inEdges() {
    return new AdjCursor(1, false);
  }

  public EdgeCursor outEdges() {
    return new AdjCursor(0, false);
  }

  /** the out-edges, starting at the out-edge start. */
  public EdgeCursor outEdges(Edge start) {
    AdjCursor c = new AdjCursor(0, false);
    c.e = start;
    return c;
  }

  public Edge firstInEdge() {
    return first[1];
  }

  public Edge firstOutEdge() {
    return first[0];
  }

  public Edge lastInEdge() {
    return last[1];
  }

  public Edge lastOutEdge() {
    return last[0];
  }

  /** an edge between this node and v in either direction, or null. */
  public Edge getEdge(Node v) {
    Edge e = getEdgeTo(v);
    return e != null ? e : getEdgeFrom(v);
  }

  /** an in-edge coming from v, or null. */
  public Edge getEdgeFrom(Node v) {
    return find(1, v);
  }

  /** an out-edge going to v, or null. */
  public Edge getEdgeTo(Node v) {
    return find(0, v);
  }

  private Edge find(int k, Node v) {
    for (Edge e = first[k]; e != null; e = e.succ[k]) {
      if (e.end(1 - k) == v) {
        return e;
      }
    }
    return null;
  }

  /** the opposite ends of all edges at this node. */
  public NodeCursor neighbors() {
    return new AdjCursor(2, true);
  }

  /** the sources of the in-edges. */
  public NodeCursor predecessors() {
    return new AdjCursor(1, true);
  }

  /** the targets of the out-edges. */
  public NodeCursor successors() {
    return new AdjCursor(0, true);
  }

  public void sortInEdges(Comparator c) {
    sort(1, c);
  }

  public void sortOutEdges(Comparator c) {
    sort(0, c);
  }

  /** the graph of this node; null once the node is removed or hidden. */
  public Graph getGraph() {
    return graph;
  }

  /**
   * Links e into edge list k: after ref for d = 0, before ref for d = 1, at the end for
   * a null ref.
   */
  void link(int k, Edge e, Edge ref, int d) {
    Edge p;
    Edge n;
    if (ref == null) {
      p = last[k];
      n = null;
    } else if (d == 1) {
      p = ref.pred[k];
      n = ref;
    } else {
      p = ref;
      n = ref.succ[k];
    }
    e.pred[k] = p;
    e.succ[k] = n;
    if (p == null) first[k] = e; else p.succ[k] = e;
    if (n == null) last[k] = e; else n.pred[k] = e;
    deg[k]++;
  }

  /** Unlinks e from edge list k. The links of e stay, so a cursor on e can move on. */
  void unlink(int k, Edge e) {
    Edge p = e.pred[k];
    Edge n = e.succ[k];
    if (p == null) first[k] = n; else p.succ[k] = n;
    if (n == null) last[k] = p; else n.pred[k] = p;
    deg[k]--;
  }

  private void sort(int k, Comparator c) {
    Edge[] edges = new Edge[deg[k]];
    int i = 0;
    for (Edge e = first[k]; e != null; e = e.succ[k]) {
      edges[i++] = e;
    }
    Arrays.sort(edges, c);
    first[k] = last[k] = null;
    deg[k] = 0;
    for (i = 0; i < edges.length; i++) {
      link(k, edges[i], null, 0);
    }
  }

  /**
   * A cursor over the out-edges (mode 0), the in-edges (mode 1) or both (mode 2), that gives
   * the edges or, for a node cursor, their opposite ends.
   */
  final class AdjCursor implements Cursor2 {
    private final int mode;
    private final boolean nodes;
    private int k;
    Edge e;

    AdjCursor(int mode, boolean nodes) {
      this.mode = mode;
      this.nodes = nodes;
      toFirst();
    }

    public boolean ok() {
      return e != null;
    }

    public void next() {
      e = e.succ[k];
      if (e == null && mode == 2 && k == 0) {
        k = 1;
        e = first[1];
      }
    }

    public void prev() {
      e = e.pred[k];
      if (e == null && mode == 2 && k == 1) {
        k = 0;
        e = last[0];
      }
    }

    public void toFirst() {
      k = mode == 1 ? 1 : 0;
      e = first[k];
      if (e == null && mode == 2) {
        k = 1;
        e = first[1];
      }
    }

    public void toLast() {
      k = mode == 0 ? 0 : 1;
      e = last[k];
      if (e == null && mode == 2) {
        k = 0;
        e = last[0];
      }
    }

    public int size() {
      return mode == 2 ? degree() : deg[mode];
    }

    public Object current() {
      return nodes ? (Object) node() : e;
    }

    public Edge edge() {
      return e;
    }

    public Node node() {
      return e.opposite(Node.this);
    }

    public void cyclicNext() {
      next();
      if (e == null) toFirst();
    }

    public void cyclicPrev() {
      prev();
      if (e == null) toLast();
    }
  }
}
