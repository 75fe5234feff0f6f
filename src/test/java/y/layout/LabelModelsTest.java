/*
 * Checks edge and node label models against one fixed geometry. The static block builds one shared
 * graph and label, and three helpers use them to ask an edge label model for its candidates, for
 * the parameter that matches a box, and for the box of a parameter. Each edge test counts the
 * candidates and turns each candidate box back into a parameter to compare with the candidate's
 * own. It then checks exact bounding boxes through YRectangle.toString. The node test does the
 * same with a bare node layout and no graph.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;

public class LabelModelsTest {

  /** A label 10x6 on a horizontal edge between two nodes 20x20 centered at (0,0) and (100,0). */
  static final DefaultLayoutGraph graph = new DefaultLayoutGraph();
  static final Edge edge;
  /**
   * Only its oriented box is set; the candidate loops check that every candidate is owned by this
   * very object.
   */
  static final EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
  static {
    Node s = graph.createNode();
    Node t = graph.createNode();
    graph.setSize(s, 20, 20);
    graph.setSize(t, 20, 20);
    graph.setCenter(t, 100, 0);
    graph.setCenter(s, 0, 0);
    edge = graph.createEdge(s, t);
    label.setOrientedBox(new OrientedRectangle(0, 0, 10, 6));
  }

  /**
   * All three helpers pass the layout of the shared edge with its source and target node layouts,
   * so results depend only on the model and the parameter.
   */
  static YList candidates(EdgeLabelModel model) {
    return model.getLabelCandidates(label, graph.getLayout(edge), graph.getLayout(edge.source()),
        graph.getLayout(edge.target()));
  }

  static Object parameterFor(EdgeLabelModel model, OrientedRectangle box) {
    return model.createModelParameter(box, graph.getLayout(edge), graph.getLayout(edge.source()),
        graph.getLayout(edge.target()));
  }

  /**
   * Only the 10x6 size reaches the model, not the label object; the returned oriented box is
   * reduced to its bounding box for comparison.
   */
  static YRectangle placement(EdgeLabelModel model, Object param) {
    return model.getLabelPlacement(new YDimension(10, 6), graph.getLayout(edge), graph.getLayout(edge.source()),
        graph.getLayout(edge.target()), param).getBoundingBox();
  }

  @Test
  public void testRotatedDiscreteModel() {
    RotatedDiscreteEdgeLabelModel model = new RotatedDiscreteEdgeLabelModel(
        RotatedDiscreteEdgeLabelModel.SIX_POS | RotatedDiscreteEdgeLabelModel.CENTER);
    YList list = candidates(model);
    // Six positions plus the center flag give seven candidates.
    assertEquals(7, list.size());
    for (YCursor c = list.cursor(); c.ok(); c.next()) {
      LabelCandidate candidate = (LabelCandidate) c.current();
      // every candidate box leads back to its own position
      assertEquals(RotatedDiscreteEdgeLabelModel.getPosition(candidate.getModelParameter()),
          RotatedDiscreteEdgeLabelModel.getPosition(parameterFor(model, candidate.getBox())));
      assertTrue(candidate.getOwner() == label);
    }
    // head above, tail below the edge at the distance 2; center on the edge; source end after the node
    assertEquals("X: 45.0 Y: -8.0 W: 10.0 H: 6.0",
        placement(model, RotatedDiscreteEdgeLabelModel.createPositionParameter(RotatedDiscreteEdgeLabelModel.HEAD)).toString());
    // The label is centered on x 50, so its box starts at x 45; HEAD puts its bottom at y -2, so
    // its top is at -8, and TAIL puts its top at y 2.
    assertEquals("X: 45.0 Y: 2.0 W: 10.0 H: 6.0",
        placement(model, RotatedDiscreteEdgeLabelModel.createPositionParameter(RotatedDiscreteEdgeLabelModel.TAIL)).toString());
    // Centered on the line y 0, the box top is at 0 - 6 / 2 = -3.
    assertEquals("X: 45.0 Y: -3.0 W: 10.0 H: 6.0", placement(model, model.getDefaultParameter()).toString());
    // SHEAD starts the box at x 15, 5 past the source node's right side at x 10.
    assertEquals("X: 15.0 Y: -8.0 W: 10.0 H: 6.0",
        placement(model, RotatedDiscreteEdgeLabelModel.createPositionParameter(RotatedDiscreteEdgeLabelModel.SHEAD)).toString());
  }

  @Test
  public void testRotatedSliderModel() {
    RotatedSliderEdgeLabelModel model = new RotatedSliderEdgeLabelModel(RotatedSliderEdgeLabelModel.SIDE_SLIDER);
    YList list = candidates(model);
    // Fourteen candidates, each with a ratio along the edge and a sign flag.
    assertEquals(14, list.size());
    for (YCursor c = list.cursor(); c.ok(); c.next()) {
      LabelCandidate candidate = (LabelCandidate) c.current();
      RotatedSliderEdgeLabelModel.ModelParameter param = (RotatedSliderEdgeLabelModel.ModelParameter) candidate.getModelParameter();
      RotatedSliderEdgeLabelModel.ModelParameter back =
          (RotatedSliderEdgeLabelModel.ModelParameter) parameterFor(model, candidate.getBox());
      // Ratios are doubles recomputed from a box, so they are compared with a 1e-9 tolerance.
      assertEquals(param.getRatio(), back.getRatio(), 1e-9);
      assertEquals(param.isInvertingSign(), back.isInvertingSign());
      // the boxes slide from the source node to the target node, beside the edge
      YRectangle box = candidate.getBoundingBox();
      // The limits leave 5 between the box and each node side: 10 + 5 = 15 at the source, and 75 +
      // 10 + 5 = 90 at the target.
      assertTrue(box.x >= 15 - 1e-9 && box.x <= 75 + 1e-9);
      // The sign flag picks the side: y 5 puts the top 5 below the line y 0, and y -11 puts the
      // bottom at -5, 5 above it.
      assertEquals(param.isInvertingSign() ? -11 : 5, box.y, 1e-9);
    }
    // Ratio 0.5 centers the box at x 50, hence x 45, on the side used by the candidates without
    // the flag.
    assertEquals("X: 45.0 Y: 5.0 W: 10.0 H: 6.0",
        placement(model, new RotatedSliderEdgeLabelModel.ModelParameter(0, 0.5, false)).toString());

    // a zero length segment between nodes with one center: the label stays at the segment
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node s = g.createNode();
    Node t = g.createNode();
    g.setSize(s, 20, 20);
    g.setSize(t, 10, 10);
    g.setCenter(t, 0, 0);
    g.setCenter(s, 0, 0);
    Edge e = g.createEdge(s, t);
    // Two equal bends make a path piece of zero length at (50,0), while both nodes sit at the
    // origin.
    g.getLayout(e).addPoint(50, 0);
    g.getLayout(e).addPoint(50, 0);
    OrientedRectangle box = new RotatedSliderEdgeLabelModel(RotatedSliderEdgeLabelModel.CENTER_SLIDER).getLabelPlacement(
        new YDimension(10, 6), g.getLayout(e), g.getLayout(s), g.getLayout(t),
        new RotatedSliderEdgeLabelModel.ModelParameter(1, 0.5, false));
    // The label center lands at the coincident bends, within 1e-3.
    assertEquals(50, box.getCenter().x, 1e-3);
  }

  @Test
  public void testNodeLabelModels() {
    // The node box runs from (0,0) to (40,20), and the models get only this layout.
    DefaultNodeLayout node = new DefaultNodeLayout();
    node.setLocation(0, 0);
    node.setSize(40, 20);
    YDimension size = new YDimension(10, 6);
    // The first argument, 255, decides which Integer parameters are valid, as the isParameterValid
    // check shows; 4 is the distance seen in the placements.
    DiscreteNodeLabelModel eight = new DiscreteNodeLabelModel(255, 4);
    // north-east (4) outside, with the distance 4
    assertEquals("X: 44.0 Y: -10.0 W: 10.0 H: 6.0", eight.getLabelPlacement(size, node, new Integer(4)).getBoundingBox().toString());
    // Round trip: the box placed for parameter 4 maps back to an equal Integer 4.
    assertEquals(new Integer(4), eight.createModelParameter(eight.getLabelPlacement(size, node, new Integer(4)), node));
    // 32 is a bit set in 255 and is accepted; 256 lies outside 255 and is refused.
    assertTrue(eight.isParameterValid(new Integer(32)) && !eight.isParameterValid(new Integer(256)));
    // The default, the center, gives x (40 - 10) / 2 = 15 and y (20 - 6) / 2 = 7.
    DiscreteNodeLabelModel inside = new DiscreteNodeLabelModel(130816, 4);
    // center is the default; bottom right (65536) is inside the corner
    assertEquals("X: 15.0 Y: 7.0 W: 10.0 H: 6.0", inside.getLabelPlacement(size, node, inside.getDefaultParameter()).getBoundingBox().toString());
    // Inside the bottom right corner at distance 4: x 40 - 4 - 10 = 26 and y 20 - 4 - 6 = 10.
    assertEquals("X: 26.0 Y: 10.0 W: 10.0 H: 6.0", inside.getLabelPlacement(size, node, new Integer(65536)).getBoundingBox().toString());

    FreeNodeLabelModel free = new FreeNodeLabelModel();
    // Anchor (-5,30) with height 6 gives a bounding box from y 24 to 30, so an upright box rises
    // from its anchor, and the free model puts it back where it was.
    OrientedRectangle box = new OrientedRectangle(-5, 30, 10, 6);
    assertEquals("X: -5.0 Y: 24.0 W: 10.0 H: 6.0",
        free.getLabelPlacement(size, node, free.createModelParameter(box, node)).getBoundingBox().toString());
  }
}
