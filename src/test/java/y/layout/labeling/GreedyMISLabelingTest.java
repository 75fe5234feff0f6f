/*
 * Checks that greedy MIS labeling, run directly or through a GraphTransformer with label layout
 * turned on, moves node and edge labels off nodes, off edges and off each other. A shared setup
 * places nodes a and b side by side and c below a, with the labels of a and b deliberately
 * overlapping the other node. Each test swaps labels or models through setLabels or
 * setLabelLayout, runs the labeling, and compares boxes with overlap. NodeLabel computes its box
 * on demand from its model and current parameter, so reading getBox after a run shows the
 * parameter that the labeling chose.
 */
package y.layout.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.DiscreteNodeLabelModel;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelLayoutImpl;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelCandidate;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.layout.ProfitModel;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.transformer.GraphTransformer;

public class GreedyMISLabelingTest {

  /** A node label that is placed by its model, as a viewer's label is. */
  public static class NodeLabel implements NodeLabelLayout {
    final LayoutGraph graph;
    final Node node;
    final NodeLabelModel model;
    /**
     * The only mutable field; the labeling writes its chosen parameter here through
     * setModelParameter.
     */
    Object param;

    public NodeLabel(LayoutGraph graph, Node node, NodeLabelModel model, Object param) {
      this.graph = graph;
      this.node = node;
      this.model = model;
      this.param = param;
    }

    public NodeLabelModel getLabelModel() {
      return model;
    }

    /**
     * The box is recomputed on every call from the fixed 30x20 size, the node's current layout and
     * param, so it reflects both node moves and parameter changes.
     */
    public OrientedRectangle getOrientedBox() {
      return model.getLabelPlacement(new YDimension(30, 20), graph.getLayout(node), param);
    }

    public YRectangle getBox() {
      return getOrientedBox().getBoundingBox();
    }

    public Object getModelParameter() {
      return param;
    }

    public void setModelParameter(Object param) {
      this.param = param;
    }
  }

  /**
   * Single-bit flags: combined with | they form a position mask for DiscreteNodeLabelModel, and
   * used alone they serve as a model parameter.
   */
  static final int NORTH_WEST = 2, NORTH_EAST = 4, EAST = 8, WEST = 16, SOUTH = 32;

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node a, b, c;
  Edge ac;
  NodeLabel labelA, labelB;
  EdgeLabelLayoutImpl edgeLabel = new EdgeLabelLayoutImpl();

  /**
   * Nodes a and b 30x30 side by side, 10 apart, c far below a with an edge a->c.
   * The labels of a and b (30x20) start in the gap, over the other node; the edge label
   * starts on the edge.
   */
  public GreedyMISLabelingTest() {
    a = node(0, 0);
    b = node(40, 0);
    c = node(0, 200);
    ac = graph.createEdge(a, c);
    // 255 sets every bit the flags above use, so both EAST and WEST are allowed positions for the
    // starting parameters.
    DiscreteNodeLabelModel model = new DiscreteNodeLabelModel(255, 2);
    setLabels(new NodeLabel(graph, a, model, new Integer(EAST)), new NodeLabel(graph, b, model, new Integer(WEST)));
    edgeLabel.setEdgeLabelModel(new RotatedDiscreteEdgeLabelModel(
        RotatedDiscreteEdgeLabelModel.SIX_POS | RotatedDiscreteEdgeLabelModel.CENTER));
    edgeLabel.setOrientedBox(new OrientedRectangle(0, 0, 20, 8));
    edgeLabel.setModelParameter(edgeLabel.getLabelModel().getDefaultParameter());
    graph.setLabelLayout(ac, new EdgeLabelLayout[]{edgeLabel});
  }

  /**
   * Registers both labels on the graph and keeps the fields pointing at the same objects, so later
   * assertions read the labels the graph actually holds.
   */
  void setLabels(NodeLabel labelA, NodeLabel labelB) {
    this.labelA = labelA;
    this.labelB = labelB;
    graph.setLabelLayout(a, labelA);
    graph.setLabelLayout(b, labelB);
  }

  Node node(double x, double y) {
    Node n = graph.createNode();
    graph.setSize(n, 30, 30);
    graph.setLocation(n, x, y);
    return n;
  }

  /**
   * Recomputes the edge label's bounding box from its model, the current layouts of ac and its end
   * nodes, and the current parameter at the given size; this is how a test reads back where the
   * labeling placed the label.
   */
  YRectangle box(EdgeLabelLayout label, double width, double height) {
    return label.getLabelModel().getLabelPlacement(new YDimension(width, height), graph.getLayout(ac),
        graph.getLayout(a), graph.getLayout(c), label.getModelParameter()).getBoundingBox();
  }

  /**
   * The comparisons are strict, so boxes that only touch do not overlap: with r at x 0 and width
   * 30 and s at x 30, 30 < 30 is false.
   */
  static boolean overlap(YRectangle r, YRectangle s) {
    return r.getX() < s.getX() + s.getWidth() && s.getX() < r.getX() + r.getWidth()
        && r.getY() < s.getY() + s.getHeight() && s.getY() < r.getY() + r.getHeight();
  }

  /**
   * Assumes an Integer parameter, so it only works for the discrete models used here, not for
   * free-model parameters.
   */
  int position(NodeLabel label) {
    return ((Integer) label.getModelParameter()).intValue();
  }

  @Test
  public void testLabelingThroughLayouter() {
    // Precondition: a's EAST label starts over b, so the matching assertFalse after the run shows
    // that the label was moved.
    assertTrue(overlap(labelA.getBox(), graph.getRectangle(b)));
    GraphTransformer layouter = new GraphTransformer();
    layouter.setLabelLayouterEnabled(true);
    layouter.doLayout(graph);

    YRectangle boxA = labelA.getBox(), boxB = labelB.getBox(), boxE = box(edgeLabel, 20, 8);
    assertFalse(overlap(boxA, graph.getRectangle(b)));
    assertFalse(overlap(boxB, graph.getRectangle(a)));
    assertFalse(overlap(boxA, boxB));
    assertFalse(overlap(boxA, boxE) || overlap(boxB, boxE));
    assertFalse(overlap(boxE, graph.getRectangle(a)) || overlap(boxE, graph.getRectangle(c)));
    // Edge ac has no bends here, so the segment between the centers of a and c is its whole path,
    // and a's label must not cross it.
    LineSegment edge = new LineSegment(graph.getCenter(a), graph.getCenter(c));
    assertFalse(OrientedRectangle.intersects(labelA.getOrientedBox(), edge, 0));
  }

  @Test
  public void testStrategiesAndProfitModels() {
    // without the profit model only label overlaps count
    GreedyMISLabeling labeling = new GreedyMISLabeling();
    labeling.setOptimizationStrategy(MISLabelingAlgorithm.OPTIMIZATION_NONE);
    labeling.doLayout(graph);
    assertFalse(overlap(labelA.getBox(), labelB.getBox()));

    // a preferred placement at the target end puts the edge label there
    edgeLabel.setPreferredPlacement((byte) 2);
    labeling = new GreedyMISLabeling();
    labeling.doLayout(graph);
    // Either of the two positions is accepted.
    int position = RotatedDiscreteEdgeLabelModel.getPosition(edgeLabel.getModelParameter());
    assertTrue(position == RotatedDiscreteEdgeLabelModel.THEAD || position == RotatedDiscreteEdgeLabelModel.TTAIL);

    // with a custom profit model that alone decides, a takes its best place; b's best place
    // overlaps it, which costs more than its profit, so b takes its second best
    setLabels(new NodeLabel(graph, a, new DiscreteNodeLabelModel(NORTH_EAST, 2), null),
        new NodeLabel(graph, b, new DiscreteNodeLabelModel(NORTH_WEST | SOUTH, 2), null));
    // This is the labeling created for the second run, so it keeps the default optimization
    // strategy, and the edge label's preferred placement is still set.
    labeling.setProfitModel(new ProfitModel() {
      public double getProfit(LabelCandidate candidate) {
        Object position = candidate.getModelParameter();
        // NORTH_EAST earns 1, NORTH_WEST 0.9 and anything else 0.5; a's model allows only
        // NORTH_EAST, and b's allows NORTH_WEST or SOUTH.
        return position.equals(new Integer(NORTH_EAST)) ? 1 : position.equals(new Integer(NORTH_WEST)) ? 0.9 : 0.5;
      }
    });
    labeling.setCustomProfitModelRatio(1.0);
    labeling.doLayout(graph);
    assertEquals(NORTH_EAST, position(labelA));
    assertEquals(SOUTH, position(labelB));
  }

  @Test
  public void testFreeLabelsAreMovedOffNodes() {
    // c lies 200 below a; the free offset moves its label up near a and b, and the first assertion
    // below confirms it starts over b.
    NodeLabel free = new NodeLabel(graph, c, new FreeNodeLabelModel(), new FreeNodeLabelModel.ModelParameter(55, -195));
    graph.setLabelLayout(c, free);
    // an edge label over the corner of c
    EdgeLabelLayoutImpl freeEdgeLabel = new EdgeLabelLayoutImpl();
    freeEdgeLabel.setEdgeLabelModel(new FreeEdgeLabelModel());
    freeEdgeLabel.setModelParameter(new YPoint(5, 175));
    freeEdgeLabel.setOrientedBox(new OrientedRectangle(20, 210, 30, 20));
    graph.setLabelLayout(ac, new EdgeLabelLayout[]{freeEdgeLabel});
    assertTrue(overlap(free.getBox(), graph.getRectangle(b)));
    // Both labels start in a bad place, so the assertFalse checks after the run show that each was
    // moved.
    assertTrue(overlap(box(freeEdgeLabel, 30, 20), graph.getRectangle(c)));

    new GreedyMISLabeling().doLayout(graph);
    assertFalse(overlap(free.getBox(), graph.getRectangle(b)));
    assertFalse(overlap(free.getBox(), graph.getRectangle(a)));
    assertFalse(overlap(box(freeEdgeLabel, 30, 20), graph.getRectangle(c)));
  }

  @Test
  public void testEdgeLabelOnPathWithDuplicateBend() {
    EdgeLabelLayoutImpl freeEdgeLabel = new EdgeLabelLayoutImpl();
    freeEdgeLabel.setEdgeLabelModel(new FreeEdgeLabelModel());
    freeEdgeLabel.setModelParameter(new YPoint(5, 175));
    freeEdgeLabel.setOrientedBox(new OrientedRectangle(20, 210, 30, 20));
    graph.setLabelLayout(ac, new EdgeLabelLayout[]{freeEdgeLabel});
    // Two identical bends give the path a zero-length segment at (15, 100) between a and c; the
    // labeling must still place the label off c.
    graph.getLayout(ac).addPoint(15, 100);
    graph.getLayout(ac).addPoint(15, 100);
    new GreedyMISLabeling().doLayout(graph);
    assertFalse(overlap(box(freeEdgeLabel, 30, 20), graph.getRectangle(c)));
  }

  @Test
  public void testLabelWithoutCandidateList() {
    // b's model returns null instead of a candidate list; the run must still complete and place
    // a's label off b.
    setLabels(labelA, new NodeLabel(graph, b, new DiscreteNodeLabelModel(255, 2) {
      public YList getLabelCandidates(NodeLabelLayout label, NodeLayout nodeLayout) {
        return null;
      }
    }, new Integer(WEST)));
    new GreedyMISLabeling().doLayout(graph);
    assertFalse(overlap(labelA.getBox(), graph.getRectangle(b)));
  }
}
