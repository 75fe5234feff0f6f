package y.layout.planar;

import y.base.EdgeList;

/**
 * Chooses a planar subgraph of the graph of a {@link PlanarInformation} and embeds it; the edges
 * it leaves out stay hidden in the graph.
 */
public interface InitialPlanarSubgraph {
  void createPlanarization(PlanarInformation planar);

  /** the edges left out by the last run, hidden in the graph. */
  EdgeList getHiddenEdges();

  void dispose();
}
