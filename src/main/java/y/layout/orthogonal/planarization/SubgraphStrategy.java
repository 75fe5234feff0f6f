package y.layout.orthogonal.planarization;

import y.base.EdgeList;

/**
 * Chooses the planar spanning subgraph from which the {@link OrthogonalEmbedder}
 * starts: the other edges are hidden, to be inserted again by the
 * {@link Orthogonalizer}.
 */
public interface SubgraphStrategy {
  void init(EmbeddingManager context);

  /** Hides the edges outside the subgraph and returns them. */
  EdgeList getSubgraphEdges();
}
