package y.layout.orthogonal.g;

import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.orthogonal.grid.OrthogonalGridLayouter;

/**
 * An orthogonal grid layout that honours the styles of the edge ends ({@link e})
 * registered under {@link e#h} and {@link e#g}: directed edges run from top to
 * bottom, and the edges of a group leave their node together. The work is done
 * by an {@link OrthogonalGridLayouter}.
 */
public class g implements Layouter {
  private final OrthogonalGridLayouter engine = new OrthogonalGridLayouter();

  /** Sets whether node labels are kept free. */
  public void h(boolean enabled) {
    engine.setNodeLabelingEnabled(enabled);
  }

  /** Sets whether edge labels are placed. */
  public void f(boolean enabled) {
    engine.setEdgeLabelingEnabled(enabled);
  }

  /** Sets the layout style, as for {@link y.layout.orthogonal.OrthogonalLayouter#setLayoutStyle}. */
  public void f(short style) {
    engine.setLayoutStyle(style);
  }

  /** Sets the post processing: 2 with it, 3 without. */
  public void b(short mode) {
    engine.setPostProcessingEnabled(mode == 2);
  }

  /** Sets whether inserted edges are routed again to lose crossings. */
  public void d(boolean enabled) {
    engine.setPreProcessingEnabled(enabled);
  }

  /** Sets whether the drawing of the graph gives the embedding. */
  public void e(boolean enabled) {
    engine.setSketchEnabled(enabled);
  }

  /** Sets the spacing of the grid. */
  public void c(int grid) {
    engine.setGridSize(grid);
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    engine.doLayout(graph);
  }
}
