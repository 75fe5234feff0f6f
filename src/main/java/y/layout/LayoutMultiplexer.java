package y.layout;

import y.base.DataProvider;

/**
 * Delegates to the layouter that the {@link #LAYOUTER_DPKEY} data provider
 * gives for the first node of the graph. Without such a layouter the graph
 * stays as it is.
 */
public class LayoutMultiplexer implements Layouter {

  /** Gives a {@link Layouter} for each node. */
  public static final Object LAYOUTER_DPKEY = "y.layout.LayoutMultiplexer.LAYOUTER_DPKEY";

  public LayoutMultiplexer() {
  }

  public boolean canLayout(LayoutGraph graph) {
    Layouter layouter = getLayouter(graph);
    return layouter == null || layouter.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    Layouter layouter = getLayouter(graph);
    if (layouter != null) {
      layouter.doLayout(graph);
    }
  }

  private Layouter getLayouter(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(LAYOUTER_DPKEY);
    if (dp == null || graph.isEmpty()) {
      return null;
    }
    return (Layouter) dp.get(graph.firstNode());
  }
}
