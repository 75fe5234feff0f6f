package y.layout;

/**
 * The base class of layout stages: it holds the core layouter.
 */
public abstract class AbstractLayoutStage implements LayoutStage {

  private Layouter coreLayouter;

  public AbstractLayoutStage() {
  }

  public AbstractLayoutStage(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /** Runs the core layouter, if there is one. */
  protected void doLayoutCore(LayoutGraph graph) {
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
  }

  /** Returns whether the core layouter can lay out the graph; true without a core. */
  protected boolean canLayoutCore(LayoutGraph graph) {
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }
}
