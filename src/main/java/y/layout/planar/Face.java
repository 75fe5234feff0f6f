package y.layout.planar;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;

/**
 * A face of a planar embedding: the darts around it in cyclic order, each one followed by the
 * dart that leaves its target next in the face. Faces are told apart by identity.
 */
public class Face {
  final EdgeList darts = new EdgeList();

  /** the darts of this face in cyclic order. */
  public EdgeCursor edges() {
    return darts.edges();
  }

  /** Puts the darts new1 and new2, in this order, in the place of the dart old. */
  public void replaceEdge(Edge old, Edge new1, Edge new2) {
    ListCell cell = darts.findCell(old);
    darts.insertAfter(new2, cell);
    darts.insertAfter(new1, cell);
    darts.removeCell(cell);
  }

  public String toString() {
    return "Face " + darts;
  }
}
