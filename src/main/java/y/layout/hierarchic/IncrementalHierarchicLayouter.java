package y.layout.hierarchic;

import y.base.Graph;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.hierarchic.incremental.DefaultDrawingDistanceCalculator;
import y.layout.hierarchic.incremental.HierarchicLayouter;
import y.layout.hierarchic.incremental.LayerConstraintFactory;
import y.layout.hierarchic.incremental.Layerer;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;
import y.layout.hierarchic.incremental.Sequencer;

/**
 * Hierarchic layout that can lay out a graph from scratch or insert new nodes into an
 * existing drawing. The nodes are placed in layers so that the edges point downwards and the
 * edges are routed orthogonally. Groups, edge groups (port group ids), port constraints (the
 * side of a port, and the place of a strong one), swim lanes, partition grids and layer and
 * sequence constraints are taken into account, and the edge labels given under
 * {@link y.layout.LabelLayoutKeys#EDGE_LABEL_LAYOUT_KEY} are placed on their edges between the
 * layers. The work is done by the core
 * {@link HierarchicLayouter}.
 * <p>
 * In {@link #LAYOUT_MODE_INCREMENTAL} the nodes marked by
 * {@link HierarchicLayouter#INCREMENTAL_NODES_DPKEY} are inserted; all other nodes keep their
 * layers and their order within the layers, as the sketch shows them.
 */
public class IncrementalHierarchicLayouter extends CanonicMultiStageLayouter {
  /** Layout mode: all nodes are placed anew. */
  public static final byte LAYOUT_MODE_FROM_SCRATCH = 0;
  /** Layout mode: the marked nodes are inserted into the drawing of the others. */
  public static final byte LAYOUT_MODE_INCREMENTAL = 1;

  /**
   * Key of a data provider that gives each edge an int priority: the edges of highest
   * priority are drawn as straight vertical lines where possible.
   */
  public static final Object CRITICAL_EDGE_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.CRITICAL_EDGE_DPKEY";
  /** Key of a data provider that gives each node its swim lane (a SwimLaneDescriptor). */
  public static final Object SWIMLANE_DESCRIPTOR_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";
  /** Key of a data provider that gives each node its NodeLayoutDescriptor. */
  public static final Object NODE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.NODE_LAYOUT_DESCRIPTOR_DPKEY";

  private final HierarchicLayouter core = new HierarchicLayouter();
  private byte layoutMode = LAYOUT_MODE_FROM_SCRATCH;

  public IncrementalHierarchicLayouter() {
    // the core lays out groups, components and multiple edges itself
    setGroupNodeHidingEnabled(false);
    setComponentLayouterEnabled(false);
    setParallelEdgeLayouterEnabled(false);
  }

  /** The core layouter, for its node placer and drawing distance calculator. */
  public HierarchicLayouter getHierarchicLayouter() {
    return core;
  }

  public byte getLayoutMode() {
    return layoutMode;
  }

  /** Sets {@link #LAYOUT_MODE_FROM_SCRATCH} (default) or {@link #LAYOUT_MODE_INCREMENTAL}. */
  public void setLayoutMode(byte layoutMode) {
    this.layoutMode = layoutMode;
  }

  public Layerer getFromScratchLayerer() {
    return core.getLayerer();
  }

  /** Sets the layerer of a layout from scratch and of the new nodes in incremental mode. */
  public void setFromScratchLayerer(Layerer layerer) {
    core.setLayerer(layerer);
  }

  public Sequencer getFromScratchSequencer() {
    return core.getSequencer();
  }

  public void setFromScratchSequencer(Sequencer sequencer) {
    core.setSequencer(sequencer);
  }

  public Layerer getFixedElementsLayerer() {
    return core.getFixedElementsLayerer();
  }

  /** Sets the layerer of the old nodes in incremental mode; they are layered from the sketch by default. */
  public void setFixedElementsLayerer(Layerer layerer) {
    core.setFixedElementsLayerer(layerer);
  }

  public Sequencer getFixedElementsSequencer() {
    return core.getFixedElementsSequencer();
  }

  public void setFixedElementsSequencer(Sequencer sequencer) {
    core.setFixedElementsSequencer(sequencer);
  }

  /** Sets the minimum distance between two layers. */
  public void setMinimumLayerDistance(double distance) {
    core.setMinimumLayerDistance(distance);
  }

  /** Sets the minimum distance between two nodes of a layer, if the default distance calculator is used. */
  public void setNodeToNodeDistance(double distance) {
    if (core.getDrawingDistanceCalculator() instanceof DefaultDrawingDistanceCalculator) {
      ((DefaultDrawingDistanceCalculator) core.getDrawingDistanceCalculator()).setNodeToNodeDistance(distance);
    }
  }

  /** Sets the minimum distance between edges. */
  public void setEdgeToEdgeDistance(double distance) {
    core.setEdgeToEdgeDistance(distance);
    if (core.getDrawingDistanceCalculator() instanceof DefaultDrawingDistanceCalculator) {
      ((DefaultDrawingDistanceCalculator) core.getDrawingDistanceCalculator()).setEdgeToEdgeDistance(distance);
    }
  }

  /** Creates a factory for layer constraints of the nodes of the graph. */
  public LayerConstraintFactory createLayerConstraintFactory(Graph graph) {
    return HierarchicLayouter.createLayerConstraintFactory(graph);
  }

  /** Creates a factory for constraints on the order of the nodes within their layers. */
  public SequenceConstraintFactory createSequenceConstraintFactory(Graph graph) {
    return HierarchicLayouter.createSequenceConstraintFactory(graph);
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  protected void doLayoutCore(LayoutGraph graph) {
    if (graph.isEmpty()) {
      return;
    }
    core.setIncremental(layoutMode == LAYOUT_MODE_INCREMENTAL);
    core.doLayout(graph);
  }
}
