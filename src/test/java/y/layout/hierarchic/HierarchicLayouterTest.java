/*
 * Tests the classic HierarchicLayouter and its parts on small graphs made by graph. That helper
 * creates n nodes of 30x30 and the given edges in array order, so node(g, i) and getEdgeArray()[i]
 * follow that order. Shared checks assert that no nodes overlap, that every segment is horizontal
 * or vertical, and that edges point down. Individual tests add port constraints, edge groups,
 * labels, layer ids or layer constraints through data providers and compare the resulting
 * coordinates. Layerers, drawers and ClassicLayerSequencer are swapped into the layouter or called
 * directly.
 */
package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class HierarchicLayouterTest {

  static LayoutGraph graph(int n, int[][] edges) {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] nodes = new Node[n];
    for (int i = 0; i < n; i++) {
      nodes[i] = g.createNode();
      g.setSize(nodes[i], 30, 30);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(nodes[edges[i][0]], nodes[edges[i][1]]);
    }
    return g;
  }

  static Node node(LayoutGraph g, int i) {
    // Picks by position in getNodeArray, which the tests treat as creation order.
    return g.getNodeArray()[i];
  }

  /** No two nodes overlap. */
  static void assertNoOverlaps(LayoutGraph g) {
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      for (int k = i + 1; k < nodes.length; k++) {
        // Two boxes are apart if one ends at or before the other starts on either axis, so
        // touching sides do not count as overlap.
        boolean apart = g.getX(nodes[i]) + g.getWidth(nodes[i]) <= g.getX(nodes[k])
            || g.getX(nodes[k]) + g.getWidth(nodes[k]) <= g.getX(nodes[i])
            || g.getY(nodes[i]) + g.getHeight(nodes[i]) <= g.getY(nodes[k])
            || g.getY(nodes[k]) + g.getHeight(nodes[k]) <= g.getY(nodes[i]);
        assertTrue("overlap " + i + " " + k, apart);
      }
    }
  }

  /** Every segment of every edge path is horizontal or vertical. */
  static void assertOrthogonal(LayoutGraph g) {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      YList path = g.getPathList(ec.edge());
      // Walks consecutive point pairs. A segment passes if its x or its y differs by less than
      // 1e-6.
      for (ListCell lc = path.firstCell(); lc.succ() != null; lc = lc.succ()) {
        YPoint p = (YPoint) lc.getInfo();
        YPoint q = (YPoint) lc.succ().getInfo();
        assertTrue("not orthogonal: " + path, Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
      }
    }
  }

  /** Lays the graph out and checks: no overlaps, orthogonal routes, and every edge points down. */
  static void layoutDownwards(HierarchicLayouter layouter, LayoutGraph g) {
    layouter.doLayout(g);
    assertNoOverlaps(g);
    assertOrthogonal(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Self-loops are exempt, since both of their ends lie at the same node.
      assertTrue(e.isSelfLoop() || g.getCenterY(e.source()) < g.getCenterY(e.target()));
    }
  }

  /**
   * Six nodes: 0 reaches 3 through 1, through 2 and directly, 3 leads to 4, and 0 also reaches 4
   * through 5. The longest path 0-1-3-4 spans four layers.
   */
  static final int[][] DAG = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {0, 3}, {3, 4}, {0, 5}, {5, 4}};

  @Test
  public void dagEdgesPointDownOrthogonally() {
    LayoutGraph g = graph(6, DAG);
    layoutDownwards(new HierarchicLayouter(), g);
    // Nodes 1, 2 and 5 have only node 0 as predecessor, and the test expects all three in one
    // layer.
    assertEquals(g.getCenterY(node(g, 1)), g.getCenterY(node(g, 2)), 1e-6);
    assertEquals(g.getCenterY(node(g, 1)), g.getCenterY(node(g, 5)), 1e-6);
  }

  /**
   * Lays out the cyclic graph and checks: every edge keeps its direction, its path runs from its
   * source to its target, and exactly one edge points up.
   */
  static void assertOneEdgeUp(HierarchicLayouter layouter, int n, int[][] cyclic) {
    LayoutGraph g = graph(n, cyclic);
    Edge[] edges = g.getEdgeArray();
    layouter.doLayout(g);
    assertNoOverlaps(g);
    assertOrthogonal(g);
    int up = 0;
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      assertEquals(node(g, cyclic[i][0]), e.source());
      // the path starts at the source and ends at the target
      YList path = g.getPathList(e);
      // The tolerance is half the node height, so the first point may lie anywhere within the
      // source's vertical extent. For a node with y 0 that is 0 to 30.
      assertEquals(g.getCenterY(e.source()), ((YPoint) path.first()).y, g.getHeight(e.source()) / 2 + 1e-6);
      assertEquals(g.getCenterY(e.target()), ((YPoint) path.last()).y, g.getHeight(e.target()) / 2 + 1e-6);
      if (g.getCenterY(e.source()) > g.getCenterY(e.target())) {
        up++;
      }
    }
    // Each test graph holds one cycle, so one reversed edge is the minimum, and the test expects
    // exactly that.
    assertEquals(1, up);
  }

  @Test
  public void cycleKeepsEdgeDirections() {
    assertOneEdgeUp(new HierarchicLayouter(), 4, new int[][]{{0, 1}, {1, 2}, {2, 0}, {2, 3}});
  }

  @Test
  public void leanLayersLayererBreaksCycles() {
    // First graph: the cycle 0-1-2 with a tail to 3. Second: 0 leads into the cycle 1-2-3.
    int[][][] cyclic = {{{0, 1}, {1, 2}, {2, 0}, {2, 3}}, {{0, 1}, {1, 2}, {2, 3}, {3, 1}}};
    for (int i = 0; i < cyclic.length; i++) {
      HierarchicLayouter layouter = new HierarchicLayouter();
      layouter.setLayerer(new LeanLayersLayerer());
      assertOneEdgeUp(layouter, 4, cyclic[i]);
    }
  }

  @Test
  public void emptyGraphIsLeftAsItIs() {
    LayoutGraph g = new DefaultLayoutGraph();
    new HierarchicLayouter().doLayout(g);
    // Both layouters must return on a graph with no nodes and leave it empty.
    new IncrementalHierarchicLayouter().doLayout(g);
    assertTrue(g.isEmpty());
  }

  @Test
  public void selfLoopsAndMultiEdgesAreRoutedAroundTheNode() {
    // Two parallel edges 0->1 and a self-loop on node 1.
    LayoutGraph g = graph(2, new int[][]{{0, 1}, {0, 1}, {1, 1}});
    Edge loop = g.getEdgeArray()[2];
    layoutDownwards(new HierarchicLayouter(), g);
    YList path = g.getPathList(loop);
    assertTrue(path.size() >= 4);
    double right = g.getX(node(g, 1)) + g.getWidth(node(g, 1));
    boolean outside = false;
    for (ListCell lc = path.firstCell(); lc != null; lc = lc.succ()) {
      YPoint p = (YPoint) lc.getInfo();
      // A point counts as outside if it lies right of, below or above node 1. The left side is not
      // checked.
      outside |= p.x > right || p.y > g.getY(node(g, 1)) + g.getHeight(node(g, 1)) || p.y < g.getY(node(g, 1));
    }
    assertTrue(outside);
    Edge[] e = g.getEdgeArray();
    // The two parallel edges must not leave node 0 from the same point.
    assertFalse(g.getSourcePointAbs(e[0]).equals(g.getSourcePointAbs(e[1])));
  }

  @Test
  public void edgeLabelsGetARowBetweenTheLayers() {
    LayoutGraph g = graph(2, new int[][]{{0, 1}});
    // The constant provider hands the same one-label array to every edge, so the single edge gets
    // this 40x20 label.
    final LabelLayoutData label = new LabelLayoutData(40, 20);
    g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY,
        DataProviders.createConstantDataProvider(new LabelLayoutData[]{label}));
    layoutDownwards(new HierarchicLayouter(), g);
    double bottom0 = g.getY(node(g, 0)) + 30;
    // The label must fit into the gap between node 0's bottom and node 1's top.
    assertTrue(label.getY() >= bottom0);
    assertTrue(label.getY() + label.getHeight() <= g.getY(node(g, 1)));
    // the label sits at the edge
    Edge e = g.getEdgeArray()[0];
    // The label's left side lies within one label width of the edge's source x.
    assertTrue(Math.abs(label.getX() - g.getSourcePointAbs(e).x) <= label.getWidth());
  }

  @Test
  public void targetLabelWithAHorizontalBitStaysAtTheTarget() {
    double[] x = new double[2];
    for (int i = 0; i < 2; i++) {
      LayoutGraph g = graph(3, new int[][]{{0, 1}, {0, 2}, {1, 2}});
      final Edge same = g.getEdgeArray()[2];
      final LabelLayoutData label = new LabelLayoutData(40, 20);
      // Run 0 uses placement flag 2 alone and run 1 adds flag 16. The label's x must come out the
      // same in both runs.
      label.setPreferredPlacement((byte) (i == 0 ? 2 : 2 | 16));
      g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, new DataProviderAdapter() {
        public Object get(Object edge) {
          return edge == same ? new LabelLayoutData[]{label} : null;
        }
      });
      NodeMap ids = g.createNodeMap();
      // Nodes 1 and 2 get layer id 1 and node 0 is left unset, so the labelled edge 1->2 runs
      // inside one layer.
      ids.setInt(node(g, 2), 1);
      ids.setInt(node(g, 1), 1);
      g.addDataProvider(GivenLayersLayerer.LAYER_ID_KEY, ids);
      HierarchicLayouter layouter = new HierarchicLayouter();
      layouter.setLayerer(new GivenLayersLayerer());
      layouter.doLayout(g);
      x[i] = label.getX();
    }
    assertEquals(x[0], x[1], 1e-6);
  }

  @Test
  public void portConstraintsPutPortsOnTheirSide() {
    LayoutGraph g = graph(3, new int[][]{{0, 1}, {0, 2}});
    final Edge[] e = g.getEdgeArray();
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        // Only 0->1 gets an east source constraint and only 0->2 a west target constraint. The
        // null from every other edge means no constraint.
        return edge == e[0] ? PortConstraint.create(PortConstraint.EAST) : null;
      }
    });
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return edge == e[1] ? PortConstraint.create(PortConstraint.WEST) : null;
      }
    });
    layoutDownwards(new HierarchicLayouter(), g);
    // Node 0's east side is its x plus the width 30. Node 2's west side is its x.
    assertEquals(g.getX(node(g, 0)) + 30, g.getSourcePointAbs(e[0]).x, 1e-6);
    assertEquals(g.getX(node(g, 2)), g.getTargetPointAbs(e[1]).x, 1e-6);
  }

  @Test
  public void sourcePortConstraintAloneOnAReversedEdge() {
    // Cycle 0-1-2-0. Only edge 2->0 carries a constraint, and its east source port must hold
    // whichever way the layout turns the edge.
    LayoutGraph g = graph(3, new int[][]{{0, 1}, {1, 2}, {2, 0}});
    final Edge back = g.getEdgeArray()[2];
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return edge == back ? PortConstraint.create(PortConstraint.EAST) : null;
      }
    });
    new HierarchicLayouter().doLayout(g);
    assertOrthogonal(g);
    assertEquals(g.getX(back.source()) + 30, g.getSourcePointAbs(back).x, 1e-6);
  }

  @Test
  public void strongPortOfReversedEdgesInASourceGroup() {
    // Edges 3->0 and 3->1 close cycles with the rest. They share the source group back and a
    // strong east constraint.
    LayoutGraph g = graph(4, new int[][]{{0, 1}, {1, 2}, {2, 3}, {0, 3}, {1, 3}, {0, 2}, {3, 0}, {3, 1}});
    final Edge[] e = g.getEdgeArray();
    // The relative point (15,5) from node 3's center lies on its right side, since the node is 30
    // wide. The assertions below expect this exact point to be kept.
    g.setSourcePointRel(e[6], new YPoint(15, 5));
    g.setSourcePointRel(e[7], new YPoint(15, 5));
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return edge == e[6] || edge == e[7] ? "back" : null;
      }
    });
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return edge == e[6] || edge == e[7] ? PortConstraint.create(PortConstraint.EAST, true) : null;
      }
    });
    new HierarchicLayouter().doLayout(g);
    assertOrthogonal(g);
    // Node 3 ends up below node 1, so both grouped edges point up.
    assertTrue(g.getCenterY(node(g, 3)) > g.getCenterY(node(g, 1)));
    for (int i = 6; i < 8; i++) {
      // Absolute source point = node 3's center plus (15,5).
      assertEquals(new YPoint(g.getCenterX(node(g, 3)) + 15, g.getCenterY(node(g, 3)) + 5),
          g.getSourcePointAbs(e[i]));
    }
  }

  @Test
  public void edgeGroupsShareTheirPortAndFirstSegment() {
    // Node 2 has three out-edges, 2->3, 2->4 and 2->5, in group out, and two in-edges, 0->2 and
    // 1->2, in group in.
    LayoutGraph g = graph(6, new int[][]{{2, 3}, {2, 4}, {2, 5}, {0, 2}, {1, 2}});
    final Edge[] e = g.getEdgeArray();
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return edge == e[0] || edge == e[1] || edge == e[2] ? "out" : null;
      }
    });
    g.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object edge) {
        return edge == e[3] || edge == e[4] ? "in" : null;
      }
    });
    layoutDownwards(new HierarchicLayouter(), g);
    // no group node is left; the out-edges leave through one port and run together, the
    // in-edges come together to one port
    assertEquals(6, g.nodeCount());
    // ends[0] holds the first two points of the out-edges, and ends[1] the first two points of the
    // in-edges read from node 2.
    List[] ends = new List[2];
    for (int i = 0; i < 5; i++) {
      YList path = g.getPathList(e[i]);
      if (i >= 3) {
        // In-edges are reversed so that their points start at node 2, like the out-edges.
        path.reverse();
      }
      List end = Arrays.asList(path.toArray()).subList(0, 2);
      // i / 3 is 0 for edges 0 to 2 and 1 for edges 3 and 4. The first edge of each kind sets the
      // reference the others must equal.
      if (ends[i / 3] == null) {
        ends[i / 3] = end;
      }
      assertEquals(ends[i / 3], end);
    }
  }

  @Test
  public void polylineRoutesGoStraightBetweenLayers() {
    LayoutGraph g = graph(3, new int[][]{{0, 1}, {0, 2}});
    HierarchicLayouter layouter = new HierarchicLayouter();
    layouter.setRoutingStyle(HierarchicLayouter.ROUTE_POLYLINE);
    layouter.doLayout(g);
    Edge e = g.getEdgeArray()[1];
    YPoint sp = g.getSourcePointAbs(e);
    YPoint tp = g.getTargetPointAbs(e);
    // The two ends differ in x, and the test requires at least one segment that changes x and y at
    // once.
    assertTrue(sp.x != tp.x);
    boolean diagonal = false;
    for (ListCell lc = g.getPathList(e).firstCell(); lc.succ() != null; lc = lc.succ()) {
      YPoint p = (YPoint) lc.getInfo();
      YPoint q = (YPoint) lc.succ().getInfo();
      diagonal |= p.x != q.x && p.y != q.y;
    }
    assertTrue(diagonal);
  }

  @Test
  public void everyLayererRunsThroughTheLayouter() {
    // Each layerer runs in a fresh layouter on a fresh copy of DAG and must pass the downward
    // checks.
    Layerer[] layerers = {new TopologicalLayerer(), new WeightedLayerer(), new LeanLayersLayerer(),
        new ConstraintLayerer()};
    for (int i = 0; i < layerers.length; i++) {
      HierarchicLayouter layouter = new HierarchicLayouter();
      layouter.setLayerer(layerers[i]);
      layoutDownwards(layouter, graph(6, DAG));
    }
  }

  @Test
  public void constraintLayererHonoursAboveBelowAndSameLayer() {
    LayoutGraph g = graph(4, new int[][]{{0, 1}, {0, 2}, {0, 3}});
    ConstraintLayerer.ConstraintFactory cf = ConstraintLayerer.createConstraintFactory(g);
    // As the assertions show, the second node is placed relative to the first: 2 below 1, 0 at
    // least two layers above 1, and 3 in the same layer as 2.
    cf.addPlaceNodeBelowConstraint(node(g, 1), node(g, 2));
    cf.addPlaceNodeAboveConstraint(node(g, 1), node(g, 0), 2);
    cf.addPlaceNodeInSameLayerConstraint(node(g, 2), node(g, 3));
    HierarchicLayouter layouter = new HierarchicLayouter();
    layouter.setLayerer(new ConstraintLayerer());
    layoutDownwards(layouter, g);
    assertTrue(g.getCenterY(node(g, 1)) < g.getCenterY(node(g, 2)));
    assertEquals(g.getCenterY(node(g, 2)), g.getCenterY(node(g, 3)), 1e-6);
    // two layers between node 0 and node 1
    assertTrue(g.getCenterY(node(g, 1)) - g.getCenterY(node(g, 0)) > 2 * 30);

    // a heavy above constraint pulls node 4 from below node 0 down to right above node 3
    g = graph(5, new int[][]{{0, 1}, {1, 2}, {2, 3}, {0, 4}});
    // The chain puts 0 to 3 in layers 0 to 3. The extra argument 5 is passed as well, and node 4
    // must land in layer 2 with node 2, right above 3, instead of just below 0.
    ConstraintLayerer.createConstraintFactory(g).addPlaceNodeAboveConstraint(node(g, 3), node(g, 4), 1, 5);
    // The same layouter and ConstraintLayerer are reused. The constraints travel with the new
    // graph through its own factory.
    layoutDownwards(layouter, g);
    assertEquals(g.getCenterY(node(g, 2)), g.getCenterY(node(g, 4)), 1e-6);
  }

  @Test
  public void givenAndSketchLayersAreKept() {
    LayoutGraph g = graph(3, new int[][]{{0, 1}, {1, 2}, {0, 2}});
    NodeMap ids = g.createNodeMap();
    ids.setInt(node(g, 0), 5);
    ids.setInt(node(g, 1), 9);
    // Nodes 1 and 2 share id 9, so edge 1->2 lies inside one layer.
    ids.setInt(node(g, 2), 9);
    g.addDataProvider(GivenLayersLayerer.LAYER_ID_KEY, ids);
    HierarchicLayouter layouter = new HierarchicLayouter();
    layouter.setLayerer(new GivenLayersLayerer());
    layouter.doLayout(g);
    assertNoOverlaps(g);
    assertOrthogonal(g);
    assertEquals(g.getCenterY(node(g, 1)), g.getCenterY(node(g, 2)), 1e-6);
    // the same-layer edge runs above its layer
    Edge same = g.getEdgeArray()[1];
    YList path = g.getPathList(same);
    // Four points: out of node 1, up over the layer, across, and back down into node 2.
    assertEquals(4, path.size());
    assertTrue(((YPoint) path.toArray()[1]).y < g.getY(node(g, 1)));

    LayoutGraph sketch = graph(3, new int[][]{{0, 1}, {1, 2}});
    // The sketch draws node 1 highest at y 0, and nodes 0 and 2 at y 200 and 210.
    sketch.setLocation(node(sketch, 0), 0, 200);
    sketch.setLocation(node(sketch, 1), 100, 0);
    sketch.setLocation(node(sketch, 2), 50, 210);
    layouter.setLayerer(new AsIsLayerer());
    layouter.doLayout(sketch);
    // Nodes 0 and 2 must share a layer although their y differs by 10, and node 1 must stay above
    // them although edge 0->1 then points up.
    assertEquals(sketch.getCenterY(node(sketch, 0)), sketch.getCenterY(node(sketch, 2)), 1e-6);
    assertTrue(sketch.getCenterY(node(sketch, 1)) < sketch.getCenterY(node(sketch, 0)));
  }

  @Test
  public void bothDrawersPlaceTheNodes() {
    Drawer[] drawers = {new SimplexDrawer(), new MedianLinearSegmentDrawer()};
    for (int i = 0; i < drawers.length; i++) {
      HierarchicLayouter layouter = new HierarchicLayouter();
      layouter.setDrawer(drawers[i]);
      layouter.setMinimalNodeDistance(50);
      LayoutGraph g = graph(6, DAG);
      layoutDownwards(layouter, g);
      // Worked: nodes 1 and 2 share a layer. A width of 30 plus the minimal distance 50 puts their
      // centers at least 80 apart.
      assertTrue(Math.abs(g.getCenterX(node(g, 1)) - g.getCenterX(node(g, 2))) >= 30 + 50 - 1e-6);
    }
  }

  @Test
  public void sequencerRemovesCrossings() {
    // i / 3 puts nodes 0, 1, 2 in layer 0 and 3, 4, 5 in layer 1. Edges 0-5, 1-4 and 2-3 cross
    // unless one row is mirrored against the other.
    LayoutGraph g = graph(6, new int[][]{{0, 5}, {1, 4}, {2, 3}});
    NodeMap layer = g.createNodeMap();
    for (int i = 0; i < 6; i++) {
      layer.setInt(node(g, i), i / 3);
    }
    ClassicLayerSequencer sequencer = new ClassicLayerSequencer();
    NodeList[] rows = sequencer.getLayers(g, layer, 2);
    assertEquals(0, sequencer.getRecentCrossingNumber());
    int[] pos = new int[6];
    for (int r = 0; r < 2; r++) {
      int p = 0;
      for (NodeCursor nc = rows[r].nodes(); nc.ok(); nc.next()) {
        // pos is keyed by node index and gives each node's place in its row.
        pos[nc.node().index()] = p++;
      }
    }
    // No crossing means that the order of 0 and 1 matches that of their partners 5 and 4, and the
    // order of 1 and 2 matches that of 4 and 3.
    assertTrue((pos[0] < pos[1]) == (pos[5] < pos[4]));
    assertTrue((pos[1] < pos[2]) == (pos[4] < pos[3]));
  }

  @Test
  public void randomizedRoundsSortManyEdges() {
    // 36 nodes each joined to 3 nodes below: the random rounds sort 36 in-edges by random weights
    LayoutGraph g = graph(39, new int[0][]);
    for (int i = 0; i < 108; i++) {
      // i % 36 walks the upper nodes, and 36 + i / 36 is 36, 37 or 38, so each upper node gets one
      // edge to each lower node.
      g.createEdge(node(g, i % 36), node(g, 36 + i / 36));
    }
    layoutDownwards(new HierarchicLayouter(), g);
  }

  @Test
  public void sequencerSettingsAreKept() {
    ClassicLayerSequencer s = new ClassicLayerSequencer();
    s.setRandomizationRounds(7);
    ClassicLayerSequencer t = new ClassicLayerSequencer();
    // adoptValues copies the randomization rounds from s into t.
    t.adoptValues(s);
    assertEquals(7, t.getRandomizationRounds());

    LayoutGraph g = graph(2, new int[][]{{0, 1}});
    // A GROUP_KEY provider is present, yet after setUsingGroups(false) getLayers must leave the
    // flag off.
    g.addDataProvider(ClassicLayerSequencer.GROUP_KEY, DataProviders.createConstantDataProvider(new Integer(1)));
    NodeMap layer = g.createNodeMap();
    layer.setInt(node(g, 1), 1);
    t.setUsingGroups(false);
    t.getLayers(g, layer, 2);
    assertFalse(t.isUsingGroups());
  }

  @Test
  public void layerersCountTheirLayers() {
    LayoutGraph g = graph(3, new int[][]{{0, 1}, {1, 2}});
    // A chain of three nodes needs three layers, and assignNodeLayer returns that count. An empty
    // EdgeList is passed as the third argument.
    assertEquals(3, new LeanLayersLayerer().assignNodeLayer(g, g.createNodeMap(), new EdgeList()));
  }
}
