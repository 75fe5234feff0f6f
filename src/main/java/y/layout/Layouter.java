package y.layout;

/**
 * The general interface of a layout algorithm: it computes a new layout for a
 * {@link LayoutGraph}.
 */
public interface Layouter {

  /**
   * The key of the data provider that gives the id of every node.
   */
  public static final Object NODE_ID_DPKEY = "y.layout.Layouter.NODE_ID_DPKEY";

  /**
   * The key of the data provider that gives the id of every edge.
   */
  public static final Object EDGE_ID_DPKEY = "y.layout.Layouter.EDGE_ID_DPKEY";

  /**
   * The key of the data provider that marks the selected nodes (<code>getBool</code>).
   */
  public static final Object SELECTED_NODES = "y.layout.Layouter.SELECTED_NODES";

  /**
   * The key of the data provider that marks the selected edges (<code>getBool</code>).
   */
  public static final Object SELECTED_EDGES = "y.layout.Layouter.SELECTED_EDGES";

  /**
   * Tells whether this layouter can lay out the given graph.
   */
  public boolean canLayout(LayoutGraph graph);

  /**
   * Computes a layout for the given graph and writes it into the graph.
   */
  public void doLayout(LayoutGraph graph);
}
