package y.layout.orthogonal.biconnected;

import y.layout.planar.Embedder;

/**
 * Computes the embedding held by a PlanarInformation.
 */
public interface EmbeddingStrategy extends Embedder {
}
