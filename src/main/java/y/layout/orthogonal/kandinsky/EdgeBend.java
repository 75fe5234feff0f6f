package y.layout.orthogonal.kandinsky;

import y.base.Edge;
import y.base.EdgeList;

/**
 * The capacity of an arc of the flow network that {@link KandinskyBase} builds,
 * or the capacity that a group of arcs shares.
 */
public class EdgeBend {
  final EdgeList edges = new EdgeList();
  final int value;

  /** an arc with the given capacity; {@link Integer#MAX_VALUE} means unbounded. */
  public EdgeBend(Edge edge, int value) {
    this(value);
    edges.add(edge);
  }

  /** a capacity shared by the arcs that {@link #addEdge} adds. */
  public EdgeBend(int value) {
    this.value = value;
  }

  public void addEdge(Edge edge) {
    edges.add(edge);
  }
}
