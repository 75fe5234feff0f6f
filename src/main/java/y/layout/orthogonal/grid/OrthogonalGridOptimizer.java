package y.layout.orthogonal.grid;

/**
 * Optimizes an orthogonal grid drawing.
 */
public class OrthogonalGridOptimizer {
  /** the key of a node data provider that gives a value for each split node */
  public static final Object SPLIT_EDGES_DPKEY = "y.layout.orthogonal.grid.OrthogonalGridOptimizer.SPLIT_EDGES_DPKEY";
}
