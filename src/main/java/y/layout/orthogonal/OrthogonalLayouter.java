package y.layout.orthogonal;

import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.orthogonal.grid.OrthogonalGridLayouter;

/**
 * An orthogonal layout: every edge runs as a chain of horizontal and vertical
 * segments, the nodes are centered on the points of a grid and do not overlap,
 * and the graph is drawn with few crossings and bends. The work is done by an
 * {@link OrthogonalGridLayouter}.
 * <p>
 * The layout style is a combination of {@link #UNIFORM_STYLE},
 * {@link #KANDINSKY_STYLE} and {@link #COMPACT_STYLE}, or {@link #NORMAL_STYLE}.
 * Edge labels are placed if the graph has the data of {@link LabelLayoutKeys},
 * as a {@link y.layout.LabelLayoutTranslator} provides it.
 */
public class OrthogonalLayouter extends CanonicMultiStageLayouter {
  /** Each node keeps its size, and only a node with more than four edges has edges that leave it on one side. */
  public static final int NORMAL_STYLE = 0;
  /** Every node is laid out in a box of the size of the largest node. */
  public static final int UNIFORM_STYLE = 1;
  /** Edges may leave any node on one side, which saves bends elsewhere. */
  public static final int KANDINSKY_STYLE = 2;
  /** The edges are made shorter after the nodes are placed. */
  public static final int COMPACT_STYLE = 4;

  private final OrthogonalGridLayouter engine = new OrthogonalGridLayouter();
  private int grid = 20;
  private int layoutStyle = NORMAL_STYLE;
  private boolean perceivedBendsOptimizationEnabled;

  /** Creates a layouter; the engine lays out parallel edges itself. */
  public OrthogonalLayouter() {
    setParallelEdgeLayouterEnabled(false);
  }

  /** Returns the spacing of the grid. */
  public int getGrid() {
    return grid;
  }

  public void setGrid(int grid) {
    this.grid = grid;
  }

  public int getLayoutStyle() {
    return layoutStyle;
  }

  public void setLayoutStyle(int layoutStyle) {
    this.layoutStyle = layoutStyle;
  }

  public boolean isPerceivedBendsOptimizationEnabled() {
    return perceivedBendsOptimizationEnabled;
  }

  /**
   * Sets whether the ends of the edges at a node follow their segments, so that
   * no edge bends next to a node where it need not.
   */
  public void setPerceivedBendsOptimizationEnabled(boolean enabled) {
    this.perceivedBendsOptimizationEnabled = enabled;
  }

  /** Moves the components of the graph on the grid, two grid units apart at least. */
  public void doLayout(LayoutGraph graph) {
    if (getComponentLayouter() instanceof ComponentLayouter) {
      ((ComponentLayouter) getComponentLayouter()).setGridSpacing(grid);
      ((ComponentLayouter) getComponentLayouter()).setComponentSpacing(2 * grid);
    }
    super.doLayout(graph);
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  protected void doLayoutCore(LayoutGraph graph) {
    engine.setGridSize(grid);
    engine.setLayoutStyle(layoutStyle);
    engine.setPostProcessingEnabled(perceivedBendsOptimizationEnabled);
    engine.setNodeLabelingEnabled(graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) != null);
    engine.setEdgeLabelingEnabled(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);
    engine.doLayoutCore(graph);
  }
}
