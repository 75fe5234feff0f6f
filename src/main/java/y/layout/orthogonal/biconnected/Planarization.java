package y.layout.orthogonal.biconnected;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Node;
import y.layout.planar.PlanarInformation;

/**
 * An upward planarization: a planar subgraph with an embedding in which the directed edges
 * point upward from one source to one sink.
 */
public interface Planarization {
  /** Sets the handler that holds the up and down states of the edges. */
  void setEdgeTypes(EdgeSubdivisionHandler types);

  /** Sets the edges that must keep their upward direction. */
  void setEdgeDirections(EdgeMap directions);

  void createPlanarization(PlanarInformation planarInfo);

  /** the edges left out of the planar subgraph, hidden in the graph. */
  EdgeList getHiddenEdges();

  /** the edges added to connect the graph. */
  EdgeList getAddedEdges();

  /** the edges that got their direction from the planarization, null if none did. */
  EdgeCursor getReversedEdges();

  Node getSource();

  Node getSink();
}
