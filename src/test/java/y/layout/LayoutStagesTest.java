/*
 * Tests layout stages and combinators around two small recording layouters. RowLayouter puts nodes
 * in a row and logs its name with the node count it saw. LogStage logs its name and hands over to
 * its core, so the shared log shows which layouters ran, in what order and on how many nodes.
 * createChain starts every node at (1000,1000), so any node a layouter skips keeps that spot.
 * Further tests check port clipping, colinear bend removal, wrapping a wide row into lines, and
 * the four orientations.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class LayoutStagesTest {

  /** Places the nodes in a row from left to right, 10 apart, and records its runs. */
  static class RowLayouter implements Layouter {
    /**
     * Shared with the other layouters of a test, so entries appear in run order.
     */
    final List log;
    final String name;

    RowLayouter(List log, String name) {
      this.log = log;
      this.name = name;
    }

    public boolean canLayout(LayoutGraph graph) {
      // Refuses empty graphs, which makes SequentialLayouter.canLayout false in
      // testCompositeAndSequentialLayouters.
      return !graph.isEmpty();
    }

    public void doLayout(LayoutGraph graph) {
      // Each entry is the name plus the node count, for example "row2" when two nodes were seen.
      log.add(name + graph.nodeCount());
      double x = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.setLocation(nc.node(), x, 0);
        // Each node starts 10 past the previous node's right side: nodes 10 wide land at x 0, 20
        // and 40.
        x += graph.getWidth(nc.node()) + 10;
      }
      // Drops all bends and resets the end points, as LayoutToolTest shows, so only node placement
      // comes from here.
      LayoutTool.resetPaths(graph);
    }
  }

  /** A stage that records when it runs around its core. */
  static class LogStage extends AbstractLayoutStage {
    final List log;
    final String name;

    LogStage(List log, String name) {
      this.log = log;
      this.name = name;
    }

    public boolean canLayout(LayoutGraph graph) {
      return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
      // Logs before the core runs, so outer stages appear first.
      log.add(name);
      doLayoutCore(graph);
    }
  }

  static DefaultLayoutGraph createChain(int n, double width, double height) {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node last = null;
    for (int i = 0; i < n; i++) {
      Node v = graph.createNode();
      graph.setSize(v, width, height);
      // The far-off start spot marks nodes that a layouter did not move.
      graph.setLocation(v, 1000, 1000);
      if (last != null) {
        graph.createEdge(last, v);
      }
      last = v;
    }
    return graph;
  }

  @Test
  public void testSubgraphLayouterLaysOutSelectedNodesOnly() {
    DefaultLayoutGraph graph = createChain(3, 10, 10);
    Node last = graph.getNodeArray()[2];
    final Node unselected = graph.getNodeArray()[1];
    // Every node but the middle one is selected.
    graph.addDataProvider(Layouter.SELECTED_NODES, new DataProviderAdapter() {
      public boolean getBool(Object node) {
        return node != unselected;
      }
    });
    List log = new ArrayList();
    SubgraphLayouter layouter = new SubgraphLayouter(new RowLayouter(log, "row"));
    assertTrue(layouter.canLayout(graph));
    layouter.doLayout(graph);

    // The core saw only two nodes, yet afterwards the graph has all three nodes and both edges
    // again.
    assertEquals(Arrays.asList(new Object[] {"row2"}), log);
    assertEquals(3, graph.nodeCount());
    assertEquals(2, graph.edgeCount());
    assertEquals(new YPoint(1000, 1000), graph.getLocation(unselected));
    // Selected nodes 0 and 2 are placed by the core at x 0 and 20, while the middle node keeps
    // (1000,1000).
    assertEquals(new YPoint(20, 0), graph.getLocation(last));
  }

  @Test
  public void testCompositeAndSequentialLayouters() {
    DefaultLayoutGraph graph = createChain(2, 10, 10);
    List log = new ArrayList();
    // Stage b wraps the core, a is prepended outside it, and the c,d group is appended next to the
    // core.
    CompositeLayouter composite = new CompositeLayouter(new LogStage(log, "b"), new RowLayouter(log, "core"));
    composite.prependStage(new LogStage(log, "a"));
    CompositeLayoutStage stages = new CompositeLayoutStage(new LogStage(log, "c"), new LogStage(log, "d"));
    composite.appendStage(stages);
    // This core never runs: the log shows core2 right after d and no "ignored".
    stages.setCoreLayouter(new RowLayouter(log, "ignored"));
    assertTrue(composite.canLayout(graph));
    composite.doLayout(graph);
    assertEquals(Arrays.asList(new Object[] {"a", "b", "c", "d", "core2"}), log);

    log.clear();
    SequentialLayouter sequential = new SequentialLayouter();
    sequential.appendLayouter(new RowLayouter(log, "first"));
    sequential.appendLayouter(composite);
    // The layouters run one after another on the same graph, and each logs its full sequence.
    sequential.doLayout(graph);
    assertEquals(Arrays.asList(new Object[] {"first2", "a", "b", "c", "d", "core2"}), log);
    // An empty graph is refused because its first RowLayouter refuses it.
    assertFalse(sequential.canLayout(new DefaultLayoutGraph()));
  }

  @Test
  public void testPortCalculatorClipsEdgeEndsToOutline() {
    DefaultLayoutGraph graph = createChain(2, 20, 20);
    final Edge e = graph.firstEdge();
    List log = new ArrayList();
    IntersectionCalculator box = new IntersectionCalculator() {
      public YPoint calculateIntersectionPoint(NodeLayout nl, double xOffset, double yOffset, double dx, double dy) {
        // a line running in direction (dx,dy) enters the box at the side it comes from (axis-parallel only)
        return new YPoint(-dx * nl.getWidth() / 2, -dy * nl.getHeight() / 2);
      }
    };
    // Both ends of every edge use the same calculator, supplied through constant data providers.
    graph.addDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY, DataProviders.createConstantDataProvider(box));
    graph.addDataProvider(IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY, DataProviders.createConstantDataProvider(box));
    // The row puts the 20x20 nodes at x 0 and 30, so the centers are (10,10) and (40,10) and the
    // facing sides lie at x 20 and 30.
    new PortCalculator(new RowLayouter(log, "row")).doLayout(graph);
    // centers at (10,10) and (40,10): the ends move to the facing sides without a bend
    assertEquals(new YPoint(20, 10), graph.getSourcePointAbs(e));
    assertEquals(new YPoint(30, 10), graph.getTargetPointAbs(e));
    assertEquals(0, graph.getLayout(e).pointCount());

    // a strong port constraint keeps its end
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
        DataProviders.createConstantDataProvider(PortConstraint.create(PortConstraint.NORTH, true)));
    // With a strong NORTH source constraint the source end stays at the center (10,10), while the
    // unconstrained target end is still clipped to x 30.
    new PortCalculator(new RowLayouter(log, "row")).doLayout(graph);
    assertEquals(new YPoint(10, 10), graph.getSourcePointAbs(e));
    assertEquals(new YPoint(30, 10), graph.getTargetPointAbs(e));
    assertEquals(PortConstraint.NORTH, PortConstraint.getSPC(graph, e).getSide());
    // No target constraint provider was added, so getTPC is null.
    assertEquals(null, PortConstraint.getTPC(graph, e));
  }

  @Test
  public void testRemoveColinearBends() {
    DefaultLayoutGraph graph = createChain(2, 10, 10);
    Edge e = graph.firstEdge();
    graph.setCenter(graph.firstNode(), 0, 0);
    graph.setCenter(graph.getNodeArray()[1], 100, 100);
    // (50,0) and (100,0) lie on one line with the source; (100,50) with the target; (100,20) turns back
    YList bends = new YList(new Object[] {
        new YPoint(50, 0), new YPoint(100, 0), new YPoint(100, 50), new YPoint(100, 20)});
    graph.setPoints(e, bends);
    RemoveColinearBendsStage stage = new RemoveColinearBendsStage();
    // Straight only removes just (50,0), which lies between (0,0) and (100,0) going the same way;
    // (100,50) and (100,20) stay because the path turns back at them.
    stage.setRemoveStraightOnly(true);
    stage.doLayout(graph);
    assertEquals(new YList(new Object[] {new YPoint(100, 0), new YPoint(100, 50), new YPoint(100, 20)}),
        graph.getPointList(e));
    // Allowing turn-backs also drops (100,50) and (100,20), which lie on x 100 with their
    // neighbors, leaving the corner (100,0).
    stage.setRemoveStraightOnly(false);
    stage.doLayout(graph);
    assertEquals(new YList(new Object[] {new YPoint(100, 0)}), graph.getPointList(e));
  }

  @Test
  public void testLineWrapperBreaksWideLayoutIntoLines() {
    // Eight 30x30 nodes in one row span 8 * 30 + 7 * 10 = 310.
    DefaultLayoutGraph graph = createChain(8, 30, 30);
    List log = new ArrayList();
    GraphLayoutLineWrapper wrapper = new GraphLayoutLineWrapper();
    wrapper.setCoreLayouter(new RowLayouter(log, "row"));
    wrapper.doLayout(graph);
    Rectangle box = graph.getBoundingBox();
    // one row of 310 x 30 becomes several lines, closer to the requested ratio 1
    assertTrue(box.width < 200 && box.height > 60);
    assertNoOverlaps(graph);

    // In column mode the core is turned by orientation 1, which lays the row out vertically, so
    // wrapping now shortens the height.
    wrapper.setColumnMode(true);
    OrientationLayouter vertical = new OrientationLayouter((byte) 1);
    vertical.setCoreLayouter(new RowLayouter(log, "row"));
    wrapper.setCoreLayouter(vertical);
    wrapper.doLayout(graph);
    box = graph.getBoundingBox();
    assertTrue(box.height < 200 && box.width > 60);
    assertNoOverlaps(graph);
  }

  @Test
  public void testLineWrapperCutsALaterSegmentOfABentEdgeAtTheBreak() {
    DefaultLayoutGraph graph = createChain(8, 30, 30);
    Node[] v = graph.getNodeArray();
    for (int i = 0; i < v.length; i++) {
      // Nodes sit at x 0, 40, ..., 280, so node 3 ends at 150 and node 4 starts at 160.
      graph.setLocation(v[i], i * 40, 0);
    }
    Edge e = graph.createEdge(v[0], v[7]);
    // The third segment of this edge runs from (100,90) to (295,60).
    graph.setPoints(e, new YList(new Object[] {new YPoint(15, 60), new YPoint(100, 90), new YPoint(295, 60)}));
    new GraphLayoutLineWrapper().doLayout(graph);
    // the break at x 160 cuts the segment from (100, 90) to (295, 60)
    YPoint cut = (YPoint) graph.getPointList(e).get(2);
    // Index 2, after the two kept bends, holds the cut at the break.
    assertEquals(160, cut.x, 1e-9);
    // x 160 is 60 along the 195 wide segment, so y drops by 30 * 60 / 195 from 90.
    assertEquals(90 - 30 * 60 / 195.0, cut.y, 1e-9);
  }

  /**
   * Tests each ordered pair of distinct nodes, so each overlap is caught twice; the first box
   * comes from LayoutTool.getBoundingBox over a one-node list.
   */
  static void assertNoOverlaps(LayoutGraph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
        if (nc.node() != nc2.node()) {
          YRectangle r = graph.getRectangle(nc2.node());
          assertFalse(LayoutTool.getBoundingBox(graph, new NodeList(nc.node()).nodes()).intersects(r.x, r.y, r.width, r.height));
        }
      }
    }
  }

  @Test
  public void testOrientationLayouterTurnsTheCoreLayout() {
    // the core lays out top to bottom: it places a row along x and adds a bend below at (0,100);
    // per orientation: the second node's location, the bend and the node width the core sees
    Object[][] expected = {
        {new YPoint(20, 0), new YPoint(0, 100), new Double(10)},
        {new YPoint(0, -50), new YPoint(100, 0), new Double(20)},
        {new YPoint(20, -20), new YPoint(0, -100), new Double(10)},
        {new YPoint(-10, -50), new YPoint(-100, 0), new Double(20)}};
    // Orientations 0 to 3 index the expected rows: the core's bend (0,100) becomes (100,0),
    // (0,-100) and (-100,0) for orientations 1 to 3.
    for (byte orientation = 0; orientation < 4; orientation++) {
      DefaultLayoutGraph graph = createChain(2, 10, 20);
      // A one-element array lets the anonymous core report the width it saw.
      final double[] seenWidth = new double[1];
      OrientationLayouter layouter = new OrientationLayouter(orientation);
      layouter.setCoreLayouter(new Layouter() {
        public boolean canLayout(LayoutGraph g) {
          return true;
        }

        public void doLayout(LayoutGraph g) {
          new RowLayouter(new ArrayList(), "").doLayout(g);
          seenWidth[0] = g.getWidth(g.firstNode());
          g.getLayout(g.firstEdge()).addPoint(0, 100);
        }
      });
      layouter.doLayout(graph);
      assertEquals(expected[orientation][0], graph.getLocation(graph.getNodeArray()[1]));
      assertEquals(expected[orientation][1], graph.getPointList(graph.firstEdge()).first());
      // Orientations 1 and 3 swap width and height for the core, so it sees 20 for a 10x20 node.
      assertEquals(((Double) expected[orientation][2]).doubleValue(), seenWidth[0], 0);
      // After each run the real node width is 10 again.
      assertEquals(10, graph.getWidth(graph.firstNode()), 0);
    }
  }
}
