package y.layout;

import y.base.GraphInterface;

/**
 * Runs a core layouter on a copy of the graph, so that the original graph is
 * changed only when the result is written back, or not at all.
 * @see CopiedLayoutGraph
 */
public class BufferedLayouter implements Layouter {

  private final Layouter coreLayouter;

  public BufferedLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public boolean canLayout(LayoutGraph graph) {
    return coreLayouter.canLayout(graph);
  }

  /** Lays out a copy of the graph and writes the result back into the graph. */
  public void doLayout(LayoutGraph graph) {
    doLayout(graph, graph);
  }

  /** Lays out a copy of the graph and writes the result back into <code>layout</code>. */
  public void doLayout(GraphInterface graph, GraphLayout layout) {
    CopiedLayoutGraph copy = new CopiedLayoutGraph(graph, layout);
    coreLayouter.doLayout(copy);
    copy.commitLayoutToOriginalGraph();
  }

  /**
   * Lays out a copy of the graph and returns the result, keyed by the original
   * elements; the graph and <code>layout</code> stay as they are.
   */
  public GraphLayout calcLayout(GraphInterface graph, GraphLayout layout) {
    CopiedLayoutGraph copy = new CopiedLayoutGraph(graph, layout);
    coreLayouter.doLayout(copy);
    return copy.getLayoutForOriginalGraph();
  }
}
