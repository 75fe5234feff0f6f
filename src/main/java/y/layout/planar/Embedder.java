package y.layout.planar;

/**
 * Computes a planar embedding of the graph of a {@link PlanarInformation}.
 */
public interface Embedder {
  void setPlanarInformation(PlanarInformation planarInfo);

  void embed();

  void dispose();
}
