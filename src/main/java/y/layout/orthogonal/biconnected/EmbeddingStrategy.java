package y.layout.orthogonal.biconnected;

import y.layout.planar.PlanarInformation;

/**
 * Computes the embedding held by a PlanarInformation.
 */
public interface EmbeddingStrategy {
  void setPlanarInformation(PlanarInformation planarInfo);

  void embed();

  void dispose();
}
