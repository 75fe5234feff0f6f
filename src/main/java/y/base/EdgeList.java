package y.base;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends YList {

  public EdgeList() {
  }

  public EdgeList(Edge e) {
    addLast(e);
  }

  public EdgeList(EdgeCursor c) {
    super(c);
  }

  /** a list of the edges of c for which dp gives true. */
  public EdgeList(EdgeCursor c, DataProvider dp) {
    super(c, dp);
  }

  public EdgeList(Edge[] a) {
    super(a);
  }

  public EdgeList(Iterator it) {
    super(it);
  }

  public EdgeList(Collection c) {
    super(c);
  }

  /** a cursor over the edges of this list. */
  public EdgeCursor edges() {
    return new EdgeListCursor();
  }

  public Edge firstEdge() {
    return (Edge) first();
  }

  public Edge lastEdge() {
    return (Edge) last();
  }

  /** removes the first edge of this list and returns it. */
  public Edge popEdge() {
    return (Edge) pop();
  }

  public Edge[] toEdgeArray() {
    return (Edge[]) toArray(new Edge[size()]);
  }

  class EdgeListCursor extends ListCursorImpl implements EdgeCursor {
    public Edge edge() {
      return (Edge) current();
    }

    public void cyclicNext() {
      next();
      if (!ok()) toFirst();
    }

    public void cyclicPrev() {
      prev();
      if (!ok()) toLast();
    }
  }
}
