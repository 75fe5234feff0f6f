/*
 * Checks that the organic family of layouters shortens the edges of scattered grids while keeping
 * node spacing, group containment, fixed groups and subset scope. Graphs come from createGrid,
 * which scatters nodes with a seeded Random so every run is repeatable, and from
 * createGroupedGrid, which adds two group nodes and registers the grouping data providers. After
 * each layout, shared measures (mean edge length, smallest box gap, smallest center distance) and
 * the box tests inside and disjoint check the result against the starting state.
 */
package y.layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviders;

public class OrganicLayoutersTest {

  /** A grid of side x side nodes of 20 x 20, at random places in a square of 1000. */
  static DefaultLayoutGraph createGrid(int side, long seed) {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node[] n = new Node[side * side];
    Random random = new Random(seed);
    for (int i = 0; i < n.length; i++) {
      n[i] = graph.createNode();
      graph.setSize(n[i], 20, 20);
      graph.setCenter(n[i], 1000 * random.nextDouble(), 1000 * random.nextDouble());
      // Node i sits at row i / side, column i % side; this links it to its left neighbour except
      // in the first column.
      if (i % side > 0) {
        graph.createEdge(n[i - 1], n[i]);
      }
      // This links it to the node above except in the first row, so a grid has 2 * side * (side -
      // 1) edges, for example 84 for side 7.
      if (i >= side) {
        graph.createEdge(n[i - side], n[i]);
      }
    }
    return graph;
  }

  /**
   * A 5 x 5 grid (nodes n[0..24]) with two group nodes: g1 = n[25], 200 x 200 at (200, 200),
   * holding n[0..4], and g2 = n[26] holding n[20..24].
   */
  static DefaultLayoutGraph createGroupedGrid(Node[] n) {
    DefaultLayoutGraph graph = createGrid(5, 3);
    NodeMap ids = graph.createNodeMap();
    NodeMap parents = graph.createNodeMap();
    NodeMap groups = graph.createNodeMap();
    // The copy relies on getNodeArray listing nodes in creation order, which makes the two new
    // nodes n[25] and n[26]; the caller's array must hold at least 27 entries.
    graph.createNode();
    graph.createNode();
    System.arraycopy(graph.getNodeArray(), 0, n, 0, 27);
    graph.setSize(n[25], 200, 200);
    graph.setLocation(n[25], 200, 200);
    graph.setSize(n[26], 50, 50);
    graph.setLocation(n[26], 650, 650);
    for (int i = 0; i < 27; i++) {
      // Each node is its own id, so the parent map can store node objects directly and minGap can
      // compare parents by reference.
      ids.set(n[i], n[i]);
      // The first and last grid rows go into the two groups; the middle rows and the group nodes
      // themselves get null as parent.
      parents.set(n[i], i < 5 ? n[25] : i >= 20 && i < 25 ? n[26] : null);
      groups.setBool(n[i], i >= 25);
    }
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    return graph;
  }

  static double meanEdgeLength(LayoutGraph graph) {
    double sum = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      sum += graph.getCenter(e.source()).distanceTo(graph.getCenter(e.target()));
    }
    // Divides by the edge count, so a graph without edges gives NaN.
    return sum / graph.E();
  }

  /**
   * The smallest distance between the boxes of two nodes that are no group nodes and lie in the
   * same group; negative for an overlap.
   */
  static double minGap(LayoutGraph graph) {
    Node[] n = graph.getNodeArray();
    DataProvider groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataProvider parents = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    // Stays Double.MAX_VALUE when no pair qualifies.
    double min = Double.MAX_VALUE;
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        // Without grouping data every pair counts; with it, group nodes are skipped and so are
        // pairs with different parents, while two nodes that both have a null parent count as the
        // same group.
        if (groups != null && (groups.getBool(n[i]) || groups.getBool(n[j]) || parents.get(n[i]) != parents.get(n[j]))) {
          continue;
        }
        // dx and dy are the gaps between the boxes along each axis, and the larger one decides,
        // since either axis alone can separate the boxes: for 20x20 boxes with centers 40 apart in
        // x and 10 in y, dx = 20 and dy = -10, so the gap is 20.
        double dx = Math.abs(graph.getCenterX(n[i]) - graph.getCenterX(n[j])) - (graph.getWidth(n[i]) + graph.getWidth(n[j])) / 2;
        double dy = Math.abs(graph.getCenterY(n[i]) - graph.getCenterY(n[j])) - (graph.getHeight(n[i]) + graph.getHeight(n[j])) / 2;
        min = Math.min(min, Math.max(dx, dy));
      }
    }
    return min;
  }

  static double minCenterDistance(LayoutGraph graph) {
    Node[] n = graph.getNodeArray();
    double min = Double.MAX_VALUE;
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        min = Math.min(min, graph.getCenter(n[i]).distanceTo(graph.getCenter(n[j])));
      }
    }
    return min;
  }

  static boolean inside(LayoutGraph graph, Node v, YRectangle r) {
    // A 1e-6 tolerance lets a box that meets the rectangle's border up to rounding still count as
    // inside.
    return graph.getX(v) >= r.x - 1e-6 && graph.getY(v) >= r.y - 1e-6
        && graph.getX(v) + graph.getWidth(v) <= r.x + r.width + 1e-6
        && graph.getY(v) + graph.getHeight(v) <= r.y + r.height + 1e-6;
  }

  static boolean disjoint(LayoutGraph graph, Node v, YRectangle r) {
    // Boxes that share a border count as disjoint; there is no tolerance here.
    return graph.getX(v) >= r.x + r.width || graph.getY(v) >= r.y + r.height
        || graph.getX(v) + graph.getWidth(v) <= r.x || graph.getY(v) + graph.getHeight(v) <= r.y;
  }

  @Test
  public void testForceDirectedLayoutsShortenEdges() {
    Layouter[] layouters = {new OrganicLayouter(), new GRIP(), new SpectralLayouter()};
    for (int k = 0; k < layouters.length; k++) {
      LayoutGraph graph = createGrid(7, k);
      double before = meanEdgeLength(graph);
      layouters[k].doLayout(graph);
      assertTrue(meanEdgeLength(graph) < before / 2);
      // Rules out shortening edges by collapsing nodes onto one another.
      assertTrue(minCenterDistance(graph) > 5);
    }
  }

  @Test
  public void testSpectralLayouterUsesTheLaplacian() {
    // with D - 2A instead of the Laplacian, mirror images in the grid fall nearly onto one spot
    LayoutGraph graph = createGrid(7, 1);
    new SpectralLayouter().doLayout(graph);
    // The expected mean edge length is 80, and the center spacing is checked against 30% of it,
    // which is 24.
    assertEquals(80, meanEdgeLength(graph), 1e-6);
    assertTrue(minCenterDistance(graph) > 0.3 * 80);
  }

  @Test
  public void testGripKeepsItsPreferredEdgeLength() {
    GRIP grip = new GRIP();
    grip.setNodeSizeAware(true);
    LayoutGraph graph = createGrid(4, 2);
    // One node is 31 wide and the rest 20; the assertion after each of the two runs shows that
    // doLayout leaves the preferred edge length at 40 even with size awareness on.
    graph.setSize(graph.firstNode(), 31, 20);
    for (int run = 0; run < 2; run++) {
      grip.doLayout(graph);
      assertEquals(40, grip.getPreferredEdgeLength());
    }
  }

  @Test
  public void testOrganicLayouterKeepsFixedGroupContentsOutsideTheSphere() {
    // a group node g before its members n[0..2], n[3] outside; no node in the sphere of action
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node g = graph.createNode();
    graph.setSize(g, 300, 200);
    NodeMap ids = graph.createNodeMap();
    NodeMap parents = graph.createNodeMap();
    NodeMap groups = graph.createNodeMap();
    ids.set(g, g);
    groups.setBool(g, true);
    Node[] n = new Node[4];
    for (int i = 0; i < 4; i++) {
      n[i] = graph.createNode();
      graph.setSize(n[i], 20, 20);
      // The centers are (0,0), (100,30), (200,120) and (300,270); only n[3] has no parent.
      graph.setCenter(n[i], 100 * i, 30 * i * i);
      ids.set(n[i], n[i]);
      parents.set(n[i], i < 3 ? g : null);
      if (i > 0) graph.createEdge(n[i - 1], n[i]);
    }
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    // The group flag map doubles as the fixed-group marker, so g is the one fixed group.
    graph.addDataProvider(OrganicLayouter.FIXED_GROUP_NODES_DPKEY, groups);
    graph.addDataProvider(OrganicLayouter.SPHERE_OF_ACTION_NODES, graph.createNodeMap());
    OrganicLayouter layouter = new OrganicLayouter();
    layouter.setSphereOfAction((byte) 1);
    layouter.setGroupNodeHidingEnabled(false);
    layouter.doLayout(graph);
    for (int i = 0; i < 3; i++) {
      // Exact equality: the members of the fixed group must not move at all.
      assertEquals(new YPoint(100 * i, 30 * i * i), graph.getCenter(n[i]));
    }
  }

  @Test
  public void testSmartOrganicLayoutOfGroupedGraph() {
    for (int k = 0; k < 3; k++) {
      Node[] n = new Node[27];
      LayoutGraph graph = createGroupedGrid(n);
      double before = meanEdgeLength(graph);
      SmartOrganicLayouter layouter = new SmartOrganicLayouter();
      // minGap checks this distance after the run, with a 1e-6 tolerance.
      layouter.setMinimalNodeDistance(5);
      // the second run takes the group engine, which keeps nodes off the edges
      layouter.setNodeEdgeOverlapAvoided(k == 1);
      // the third gives the nodes room for their labels and their own sizes back after
      layouter.setConsiderNodeLabelsEnabled(k == 2);
      layouter.doLayout(graph);
      assertTrue(meanEdgeLength(graph) < before / 2);
      assertTrue(minGap(graph) >= 5 - 1e-6);
      for (int i = 0; i < 25; i++) {
        // n[0..4] must end inside the final box of n[25] and n[20..24] inside that of n[26];
        // bounds are read after the layout, so the groups may move and resize.
        assertTrue(i >= 5 || inside(graph, n[i], graph.getRectangle(n[25])));
        assertTrue(i < 20 || inside(graph, n[i], graph.getRectangle(n[26])));
      }
    }
  }

  @Test
  public void testSmartOrganicLayoutKeepsFixedGroupBounds() {
    Node[] n = new Node[27];
    LayoutGraph graph = createGroupedGrid(n);
    NodeMap modes = graph.createNodeMap();
    // Only n[25] gets a mode; n[26] has no entry in the map.
    modes.set(n[25], SmartOrganicLayouter.GROUP_NODE_MODE_FIX_BOUNDS);
    graph.addDataProvider(SmartOrganicLayouter.GROUP_NODE_MODE_DATA, modes);
    new SmartOrganicLayouter().doLayout(graph);
    YRectangle bounds = graph.getRectangle(n[25]);
    // Compared through toString, so the bounds must match to the printed precision.
    assertEquals(new YRectangle(200, 200, 200, 200).toString(), bounds.toString());
    for (int i = 0; i < 25; i++) {
      // The members of n[25] stay inside its unchanged box, and every other grid node must lie
      // fully outside it.
      assertTrue(i < 5 ? inside(graph, n[i], bounds) : disjoint(graph, n[i], bounds));
    }
    assertTrue(disjoint(graph, n[26], bounds));
  }

  @Test
  public void testSmartOrganicLayoutFromSketch() {
    LayoutGraph graph = createGrid(5, 4);
    Node[] n = graph.getNodeArray();
    NodeMap subset = graph.createNodeMap();
    YPoint[] sketch = new YPoint[n.length];
    for (int i = 0; i < n.length; i++) {
      // Only the middle row, n[10..14], is in the subset; every other node must keep its exact
      // center.
      subset.setBool(n[i], i >= 10 && i < 15);
      sketch[i] = graph.getCenter(n[i]);
    }
    graph.addDataProvider(SmartOrganicLayouter.NODE_SUBSET_DATA, subset);
    SmartOrganicLayouter layouter = new SmartOrganicLayouter();
    layouter.setScope(SmartOrganicLayouter.SCOPE_SUBSET);
    layouter.setMinimalNodeDistance(5);
    layouter.doLayout(graph);
    double moved = 0;
    for (int i = 0; i < n.length; i++) {
      if (i < 10 || i >= 15) {
        assertEquals(sketch[i], graph.getCenter(n[i]));
      } else {
        moved += sketch[i].distanceTo(graph.getCenter(n[i]));
      }
    }
    // Shows that the subset nodes were really moved and not left in place.
    assertTrue(moved > 0);
    assertTrue(minGap(graph) >= 5 - 1e-6);
  }

  @Test
  public void testSmartOrganicLayoutFixesOnlyMarkedGroupContents() {
    Node[] n = new Node[27];
    LayoutGraph graph = createGroupedGrid(n);
    NodeMap modes = graph.createNodeMap();
    modes.set(n[25], SmartOrganicLayouter.GROUP_NODE_MODE_FIX_CONTENTS);
    graph.addDataProvider(SmartOrganicLayouter.GROUP_NODE_MODE_DATA, modes);
    // Every node is in the subset, so only the group mode keeps the contents of n[25] together.
    graph.addDataProvider(SmartOrganicLayouter.NODE_SUBSET_DATA, DataProviders.createConstantDataProvider(Boolean.TRUE));
    // The horizontal offset between two members of each group, recorded before the layout.
    double dx1 = graph.getCenterX(n[1]) - graph.getCenterX(n[0]);
    double dx21 = graph.getCenterX(n[21]) - graph.getCenterX(n[20]);
    SmartOrganicLayouter layouter = new SmartOrganicLayouter();
    layouter.setScope(SmartOrganicLayouter.SCOPE_SUBSET);
    layouter.doLayout(graph);
    // the contents of n[25] move as one, those of n[26] are laid out
    assertEquals(dx1, graph.getCenterX(n[1]) - graph.getCenterX(n[0]), 1e-6);
    // The members of n[26] are laid out, so their offset must change by more than 1.
    assertTrue(Math.abs(dx21 - graph.getCenterX(n[21]) + graph.getCenterX(n[20])) > 1);
  }
}
