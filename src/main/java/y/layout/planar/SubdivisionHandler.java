package y.layout.planar;

import y.base.Edge;

/**
 * Is told by a {@link PlanarInformation} about each change of its embedding, so that data bound
 * to edges and faces can follow it.
 */
public interface SubdivisionHandler {
  /** The edge original now stands as the chain replacements, source side first. */
  void subdivide(Edge original, Edge[] replacements);

  /** The two consecutive chain parts now stand as the edge resulting. */
  void unsubdivide(Edge[] parts, Edge resulting);

  /** The new edge joinEdge has split (or joined) the old faces into the new ones. */
  void splitFace(Edge joinEdge, Face[] oldFaces, Face[] newFaces);

  /** The removal of removedEdge has turned the old faces into the new ones. */
  void unsplitFace(Edge removedEdge, Face[] oldFaces, Face[] newFaces);
}
