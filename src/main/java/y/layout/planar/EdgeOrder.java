package y.layout.planar;

import y.base.Edge;

/**
 * The rule that walks a face: which dart follows a dart in its face.
 */
public interface EdgeOrder {
  /** the dart that follows anchor in the face to its left. */
  Edge followingEdge(Edge anchor);
}
