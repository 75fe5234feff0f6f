/*
 * Tests the generic tree layouter with each node placer on a seven-node tree held in n. The layout
 * helper registers the placer through a constant data provider under NODE_PLACER_DPKEY, runs the
 * layouter and calls assertClean. assertClean requires that no two node boxes overlap and, unless
 * turned off, that every segment from the source port through the bends to the target port is
 * axis-parallel. The helpers x, y, maxX, maxY and edge read the resulting boxes and the route into
 * a child. Several tests call layout repeatedly on the same graph, each time with a new or
 * reconfigured placer.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviders;

public class GenericTreeLayouterTest {

  /**
   * It is built anew for each test, together with its own graph.
   */
  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  /** root 0 with the children 1 to 4 in this order, node 1 with the children 5 and 6 */
  Node[] n = tree(graph, -1, 0, 0, 0, 0, 1, 1);

  /** Builds a tree in which node i hangs from node parents[i]; 30x20 nodes from left to right. */
  static Node[] tree(DefaultLayoutGraph g, int... parents) {
    // The start positions step by (10, 5) while the nodes are 30x20, so neighbouring nodes begin
    // overlapping and the placer must pull them apart.
    Node[] nodes = new Node[parents.length];
    for (int i = 0; i < parents.length; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 30, 20);
      g.setLocation(nodes[i], 10 * i, 5 * i);
      // -1 marks the root; every other entry must name an earlier index, because nodes[parents[i]]
      // must already exist.
      if (parents[i] >= 0) {
        g.createEdge(nodes[parents[i]], nodes[i]);
      }
    }
    return nodes;
  }

  /** Asserts that no nodes overlap and, if orthogonal is set, that all edge segments are axis-parallel. */
  static void assertClean(LayoutGraph g, boolean orthogonal) {
    // j starts at i + 1, so each unordered pair is tested once.
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int j = i + 1; j < nodes.length; j++) {
        Rectangle2D a = new Rectangle2D.Double(g.getX(nodes[i]), g.getY(nodes[i]), g.getWidth(nodes[i]), g.getHeight(nodes[i]));
        Rectangle2D b = new Rectangle2D.Double(g.getX(nodes[j]), g.getY(nodes[j]), g.getWidth(nodes[j]), g.getHeight(nodes[j]));
        Rectangle2D c = a.createIntersection(b);
        // Boxes that only touch or lie apart give an intersection with a zero or negative side, so
        // they pass.
        assertFalse("overlap", c.getWidth() > 1e-9 && c.getHeight() > 1e-9);
      }
    }
    // With orthogonal false the loop condition fails at once, so no edge is examined.
    for (EdgeCursor ec = g.edges(); ec.ok() && orthogonal; ec.next()) {
      YPoint p = g.getSourcePointAbs(ec.edge());
      EdgeLayout el = g.getEdgeLayout(ec.edge());
      // The loop runs pointCount + 1 times and takes the target port on the last pass, so it
      // checks every segment; an edge without bends still has its source-to-target segment
      // checked.
      for (int i = 0; i <= el.pointCount(); i++) {
        YPoint q = i < el.pointCount() ? el.getPoint(i) : g.getTargetPointAbs(ec.edge());
        assertTrue("orthogonal", Math.abs(p.x - q.x) < 1e-9 || Math.abs(p.y - q.y) < 1e-9);
        p = q;
      }
    }
  }

  void layout(Object placer) {
    layout(placer, true);
  }

  void layout(Object placer, boolean orthogonal) {
    graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, DataProviders.createConstantDataProvider(placer));
    new GenericTreeLayouter().doLayout(graph);
    assertClean(graph, orthogonal);
  }

  double x(int i) {
    return graph.getX(n[i]);
  }

  double y(int i) {
    return graph.getY(n[i]);
  }

  double maxX(int i) {
    return graph.getX(n[i]) + graph.getWidth(n[i]);
  }

  double maxY(int i) {
    return graph.getY(n[i]) + graph.getHeight(n[i]);
  }

  /**
   * Each non-root node has exactly one incoming edge, from its parent.
   */
  EdgeLayout edge(int child) {
    return graph.getEdgeLayout(n[child].firstInEdge());
  }

  @Test
  public void testDefaultNodePlacerPlacementsAndRouting() {
    layout(new DefaultNodePlacer());
    for (int i = 1; i <= 4; i++) {
      // The default placer puts all four children in one row, 40 below the bottom of the root.
      assertEquals(maxY(0) + 40, y(i), 1e-9);
      // the fork: down to the bus halfway, along it, down to the child
      assertEquals(2, edge(i).pointCount());
      // The bus runs halfway across the 40 gap, at maxY(0) + 20, and the second bend lies straight
      // above the child's center.
      assertEquals(maxY(0) + 20, edge(i).getPoint(1).y, 1e-9);
      assertEquals(graph.getCenterX(n[i]), edge(i).getPoint(1).x, 1e-9);
    }
    // Neighbouring children, together with their subtrees, keep at least 40 between their boxes.
    assertTrue(maxX(1) <= x(2) - 40 && maxX(2) <= x(3) - 40 && maxX(3) <= x(4) - 40);

    // Straight routing gives edges with no bends, which would fail the orthogonal check, so that
    // check is turned off.
    layout(new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_HORIZONTAL_UPWARD, DefaultNodePlacer.ALIGNMENT_CENTER,
        DefaultNodePlacer.ROUTING_STRAIGHT, 30, 30), false);
    for (int i = 1; i <= 4; i++) {
      assertEquals(y(0) - 30, maxY(i), 1e-9);
      assertEquals(0, edge(i).pointCount());
    }
    layout(new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_VERTICAL_TO_LEFT, DefaultNodePlacer.ALIGNMENT_CENTER,
        DefaultNodePlacer.ROUTING_FORK_AT_ROOT, 30, 30));
    for (int i = 1; i <= 4; i++) {
      // VERTICAL_TO_LEFT stacks the children to the left of the root, each ending 30 before the
      // root's left side.
      assertEquals(x(0) - 30, maxX(i), 1e-9);
      // one bend level with the root, then straight to the child
      assertEquals(graph.getCenterX(n[0]), edge(i).getPoint(0).x, 1e-9);
      assertEquals(graph.getCenterY(n[i]), edge(i).getPoint(0).y, 1e-9);
    }
    assertTrue(maxY(1) <= y(2) - 30);
    // This constructor takes no alignment or routing, yet the children must still start 30 right
    // of the root.
    layout(new DefaultNodePlacer(DefaultNodePlacer.PLACEMENT_VERTICAL_TO_RIGHT, 30, 30));
    for (int i = 1; i <= 4; i++) {
      assertEquals(maxX(0) + 30, x(i), 1e-9);
    }
  }

  @Test
  public void testDefaultNodePlacerRootAlignments() {
    // The same placer object is reconfigured between runs, and each layout call registers it
    // again.
    DefaultNodePlacer placer = new DefaultNodePlacer();
    placer.setRootAlignment(DefaultNodePlacer.ALIGNMENT_LEADING);
    layout(placer);
    // LEADING lines up the root's left side with that of node 5, the first grandchild.
    assertEquals(graph.getX(n[5]), x(0), 1e-9);
    placer.setRootAlignment(DefaultNodePlacer.ALIGNMENT_TRAILING);
    layout(placer);
    // TRAILING lines up the root's right side with that of the last child.
    assertEquals(maxX(4), maxX(0), 1e-9);
    placer.setRootAlignment(DefaultNodePlacer.ALIGNMENT_LEADING_OFFSET);
    layout(placer);
    // node 1 lies in front of its own children
    assertEquals(x(1) - 40, maxX(0), 1e-9);
    placer.setRootAlignment(DefaultNodePlacer.ALIGNMENT_TRAILING_ON_BUS);
    layout(placer);
    // The root sits 40 right of node 4. The first bend lies 10 above the root's bottom, which for
    // a height of 20 is the root's vertical center.
    assertEquals(maxX(4) + 40, x(0), 1e-9);
    assertEquals(maxY(0) - 10, edge(1).getPoint(0).y, 1e-9);
    placer.setRootAlignment(DefaultNodePlacer.ALIGNMENT_MEDIAN);
    layout(placer);
    // With four children the median falls between the second and the third.
    assertEquals((graph.getCenterX(n[2]) + graph.getCenterX(n[3])) / 2, graph.getCenterX(n[0]), 1e-9);
  }

  @Test
  public void testSimpleNodePlacerRotated() {
    SimpleNodePlacer placer = new SimpleNodePlacer(AbstractRotatableNodePlacer.Matrix.ROT90);
    layout(placer);
    // the children go east of their parent, in a column below it
    for (int i = 1; i <= 4; i++) {
      // The gap here is 20, not the 40 of the default placer.
      assertEquals(maxX(0) + 20, x(i), 1e-9);
      assertTrue(y(i) >= maxY(0) + 20);
    }
    assertEquals(maxX(1) + 20, x(5), 1e-9);

    placer.setRootAlignment(AbstractRotatableNodePlacer.RootAlignment.CENTER);
    placer.setCreateBus(true);
    layout(placer);
    // CENTER puts the root's center halfway between the top of node 5 and the bottom of node 4.
    assertEquals((y(5) + maxY(4)) / 2, graph.getCenterY(n[0]), 1e-9);
    // the bus runs spacing east of the parent
    assertEquals(maxX(0) + 20, edge(4).getPoint(0).x, 1e-9);
    placer.setRootAlignment(AbstractRotatableNodePlacer.RootAlignment.MEDIAN);
    layout(placer);
    // MEDIAN again takes the midpoint of children 2 and 3, now on the y axis.
    assertEquals((graph.getCenterY(n[2]) + graph.getCenterY(n[3])) / 2, graph.getCenterY(n[0]), 1e-9);
  }

  @Test
  public void testBusPlacer() {
    layout(new BusPlacer());
    // the first half of the children lies above the bus, beside the parent, the rest below
    assertTrue(maxY(1) <= maxY(0) && maxY(2) <= maxY(0));
    // Node 6, from node 1's subtree, ends left of the root, and node 2 starts right of it, each
    // with a gap of at least 20.
    assertTrue(maxX(6) <= x(0) - 20 && x(2) >= maxX(0) + 20);
    assertTrue(y(3) >= maxY(0) + 40 && y(4) >= maxY(0) + 40);
    for (int i = 1; i <= 4; i++) {
      // Every child's first bend lies on the bus, 20 below the root.
      assertEquals(maxY(0) + 20, edge(i).getPoint(0).y, 1e-9);
    }
  }

  @Test
  public void testBusPlacerStarRoutesDirectly() {
    // A star of one 60x30 root and six 40x20 leaves, all left at their default location.
    DefaultLayoutGraph star = new DefaultLayoutGraph();
    Node root = star.createNode();
    star.setSize(root, 60, 30);
    for (int i = 0; i < 6; i++) {
      Node child = star.createNode();
      star.setSize(child, 40, 20);
      star.createEdge(root, child);
    }
    star.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, DataProviders.createConstantDataProvider(new BusPlacer()));
    new GenericTreeLayouter().doLayout(star);
    assertClean(star, true);
    double bus = star.getY(root) + star.getHeight(root) + 20;
    for (EdgeCursor ec = star.edges(); ec.ok(); ec.next()) {
      // down the stem onto the bus, then without a detour into the child's side that faces the bus
      EdgeLayout el = star.getEdgeLayout(ec.edge());
      YPoint p = el.getPoint(0);
      YPoint t = star.getTargetPointAbs(ec.edge());
      assertEquals(bus, p.y, 1e-9);
      // Sums the Manhattan length of the route from the first bend to the target port.
      double length = 0;
      for (int i = 1; i <= el.pointCount(); i++) {
        YPoint q = i < el.pointCount() ? el.getPoint(i) : t;
        length += Math.abs(q.x - p.x) + Math.abs(q.y - p.y);
        p = q;
      }
      // The route must be exactly as long as the direct L from the bus point to the port: from
      // (x0, bus) to (tx, ty), the length is |tx - x0| + |ty - bus|.
      assertEquals(Math.abs(t.x - el.getPoint(0).x) + Math.abs(t.y - bus), length, 1e-9);
    }
  }

  @Test
  public void testDoubleLinePlacer() {
    layout(new DoubleLinePlacer());
    // Children 1 and 3 share the first row; child 2 starts at least 10 below both node 6 and node
    // 3, and child 4 at least 10 below node 3.
    assertEquals(y(1), y(3), 1e-9);
    assertTrue(y(2) >= Math.max(maxY(6), maxY(3)) + 10 && y(4) >= maxY(3) + 10);
    // Children 1 and 3 lie in earlier columns than children 2 and 4, and do not overlap them
    // horizontally.
    assertTrue(maxX(1) < x(3) && maxX(2) < x(4));
  }

  @Test
  public void testLeftRightPlacer() {
    layout(new LeftRightPlacer());
    // The bus runs down the center line of the root.
    double bus = graph.getCenterX(n[0]);
    // Children 1 and 3 go left of the bus and child 2 goes right, each at least 20 away; child 3
    // starts at least 20 below node 1's subtree.
    assertTrue(maxX(1) <= bus - 20 && x(2) >= bus + 20 && maxX(3) <= bus - 20);
    assertTrue(y(3) >= Math.max(maxY(1), maxY(6)) + 20);
    // the last child goes to the bottom, below the bus
    assertEquals(bus, graph.getCenterX(n[4]), 1e-9);
    assertTrue(y(4) >= Math.max(maxY(2), maxY(3)));
    assertEquals(0, edge(4).pointCount());
  }

  @Test
  public void testFreePlacer() {
    // Distinct start positions, 50 apart in x and cycling through 0, 40 and 80 in y.
    YPoint[] before = new YPoint[n.length];
    for (int i = 0; i < n.length; i++) {
      graph.setLocation(n[i], 50 * i, 40 * (i % 3));
      before[i] = graph.getLocation(n[i]);
    }
    graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, DataProviders.createConstantDataProvider(new FreePlacer()));
    new GenericTreeLayouter().doLayout(graph);
    for (int i = 0; i < n.length; i++) {
      // FreePlacer must leave every node exactly where it was.
      assertEquals(before[i], graph.getLocation(n[i]));
    }
    assertClean(graph, true);
    // Edge 5 bends once, at node 5's center x and node 1's center y, so it leaves its parent level
    // with the parent's center.
    assertEquals(new YPoint(graph.getCenterX(n[5]), graph.getCenterY(n[1])), edge(5).getPoint(0));
  }

  @Test
  public void testDelegatingNodePlacer() {
    layout(new DelegatingNodePlacer(AbstractRotatableNodePlacer.Matrix.DEFAULT,
        new SimpleNodePlacer(AbstractRotatableNodePlacer.Matrix.ROT90),
        new SimpleNodePlacer(AbstractRotatableNodePlacer.Matrix.ROT270)));
    // the first half of the children goes east, the other half west; the dummy nodes are gone
    assertTrue(x(1) > maxX(0) && x(2) > maxX(0) && maxX(3) < x(0) && maxX(4) < x(0));
    // The count is still the seven built nodes.
    assertEquals(7, graph.nodeCount());
    // Node 4 must still hang from the root.
    assertEquals(n[0], n[4].firstInEdge().source());
  }

  @Test
  public void testArAndDendrogramPlacers() {
    layout(new ARNodePlacer());
    // the subtrees of the children in two columns
    assertEquals(x(1), x(2), 1e-9);
    assertEquals(x(3), x(4), 1e-9);
    assertTrue(x(3) > maxX(6) && y(2) > maxY(6) && y(4) > maxY(3));

    layout(new DendrogramPlacer());
    // all leaves on one line, each parent above its children
    for (int i = 3; i <= 6; i++) {
      // All leaves end on the same bottom line as leaf 2.
      assertEquals(maxY(2), maxY(i), 1e-9);
    }
    // Each level lies at least 30 below the one above it.
    assertTrue(maxY(1) <= y(5) - 30 && maxY(0) <= y(1) - 30);
  }

  @Test
  public void testPortAssignmentModes() {
    Edge e = n[1].firstInEdge();
    graph.setSourcePointRel(e, new YPoint(5, 5));
    layout(new DefaultNodePlacer());
    // The source port offset of (5, 5) is reset to the node center by default.
    assertEquals(YPoint.ORIGIN, graph.getSourcePointRel(e));

    EdgeMap spc = graph.createEdgeMap();
    EdgeMap tpc = graph.createEdgeMap();
    // Edge e gets a weak SOUTH source and a weak WEST target; the edge to node 2 gets a strong
    // EAST target with the preset offset (3, 3).
    spc.set(e, PortConstraint.create(PortConstraint.SOUTH));
    tpc.set(e, PortConstraint.create(PortConstraint.WEST));
    Edge strong = n[2].firstInEdge();
    tpc.set(strong, PortConstraint.create(PortConstraint.EAST, true));
    graph.setTargetPointRel(strong, new YPoint(3, 3));
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY,
        DataProviders.createConstantDataProvider(new DefaultPortAssignment(DefaultPortAssignment.MODE_PORT_CONSTRAINTS)));
    layout(new DefaultNodePlacer());
    // SOUTH gives (0, 10), half the height of 20; WEST gives (-15, 0), half the width of 30; the
    // strong constraint keeps its preset offset.
    assertEquals(new YPoint(0, 10), graph.getSourcePointRel(e));
    assertEquals(new YPoint(-15, 0), graph.getTargetPointRel(e));
    assertEquals(new YPoint(3, 3), graph.getTargetPointRel(strong));
    // the edge enters its target from the west
    assertEquals(new YPoint(x(1) - 20, graph.getCenterY(n[1])), edge(1).getPoint(edge(1).pointCount() - 1));
  }
}
