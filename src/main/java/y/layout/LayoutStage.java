package y.layout;

/**
 * A layouter that wraps another one, its core: it prepares the graph, runs the
 * core and finishes the result.
 */
public interface LayoutStage extends Layouter {

  /**
   * Returns the core layouter of this stage.
   */
  public Layouter getCoreLayouter();

  /**
   * Sets the core layouter of this stage.
   */
  public void setCoreLayouter(Layouter coreLayouter);
}
