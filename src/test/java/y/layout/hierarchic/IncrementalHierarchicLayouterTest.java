/*
 * Tests IncrementalHierarchicLayouter from scratch, incrementally and from a sketch. The cases
 * cover grouping, swimlanes, layer and sequence constraints, a partition grid, edge labels,
 * alignment and port sides. graph builds the nodes, group turns a parent index array into the
 * grouping data providers, and check asserts the general drawing rules before each test's own
 * assertions. Small geometry helpers compare boxes and read single segments of an edge path, and
 * hierarchy helpers answer questions on the parent index array that check and the tests share.
 */
package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.incremental.AsIsSequencer;
import y.layout.hierarchic.incremental.AspectRatioComponentLayerer;
import y.layout.hierarchic.incremental.ColumnDescriptor;
import y.layout.hierarchic.incremental.ConstraintIncrementalLayerer;
import y.layout.hierarchic.incremental.HierarchicLayouter;
import y.layout.hierarchic.incremental.LayerConstraintFactory;
import y.layout.hierarchic.incremental.Layerer;
import y.layout.hierarchic.incremental.OldLayererWrapper;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.RowDescriptor;
import y.layout.hierarchic.incremental.SequenceConstraintFactory;
import y.layout.hierarchic.incremental.SimplexNodePlacer;
import y.layout.hierarchic.incremental.SwimLaneDescriptor;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class IncrementalHierarchicLayouterTest {

  /** A graph of n nodes 30 high and 30 to 50 wide, with the given edges. */
  static Node[] graph(LayoutGraph g, int n, int[][] edges) {
    Node[] nodes = new Node[n];
    for (int i = 0; i < n; i++) {
      nodes[i] = g.createNode();
      // The width cycles through 30, 40 and 50 with i % 3, so nodes in one layer differ in size.
      g.setSize(nodes[i], 30 + 10 * (i % 3), 30);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(nodes[edges[i][0]], nodes[edges[i][1]]);
    }
    return nodes;
  }

  /** Puts each node i with parents[i] &gt;= 0 into the group node of that index. */
  static void group(LayoutGraph g, Node[] nodes, int[] parents) {
    // Groups are derived: a node becomes a group only when some node names it as parent.
    NodeMap parent = g.createNodeMap();
    NodeMap isGroup = g.createNodeMap();
    for (int i = 0; i < parents.length; i++) {
      if (parents[i] >= 0) {
        parent.set(nodes[i], nodes[parents[i]]);
        isGroup.setBool(nodes[parents[i]], true);
      }
    }
    // Each node serves as its own id, so the parent map can hold the parent node directly.
    g.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o;
      }
    });
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, isGroup);
  }

  static boolean apart(YRectangle r, YRectangle s) {
    // Touching boxes count as apart, as in the classic test.
    return r.x + r.width <= s.x || s.x + s.width <= r.x || r.y + r.height <= s.y || s.y + s.height <= r.y;
  }

  static boolean inside(YRectangle r, YRectangle outer) {
    // Edges of r may coincide with those of outer.
    return outer.x <= r.x && r.x + r.width <= outer.x + outer.width
        && outer.y <= r.y && r.y + r.height <= outer.y + outer.height;
  }

  /**
   * Checks the drawing: the nodes other than the groups do not overlap, and two of them lie
   * in the same layer (same center y) or one above the other; each group holds its members
   * (parents) and no other node; each edge is orthogonal and runs in one direction, from one
   * layer to another unless it ends at a group.
   */
  static void check(LayoutGraph g, Node[] nodes, int[] parents) {
    for (int i = 0; i < nodes.length; i++) {
      YRectangle r = g.getRectangle(nodes[i]);
      for (int k = 0; k < nodes.length; k++) {
        YRectangle s = g.getRectangle(nodes[k]);
        boolean member = false;
        // Walks k's chain of parents up to -1. member becomes true if i is any ancestor of k.
        for (int p = parents[k]; p >= 0; p = parents[p]) {
          member |= p == i;
        }
        // A group must enclose all its direct and indirect members.
        if (isParent(parents, i) && member) {
          assertTrue(inside(s, r));
        } else if (k != i && !isParent(parents, k) || isParent(parents, i) && k != i && !isAncestor(parents, k, i)) {
          assertTrue("overlap " + i + " " + k, apart(r, s));
          // Two plain nodes must share a center y or be stacked with no vertical overlap. Pairs
          // involving a group skip this rule.
          assertTrue(isParent(parents, i) || isParent(parents, k)
              || g.getCenterY(nodes[i]) == g.getCenterY(nodes[k]) || r.y + r.height <= s.y || s.y + s.height <= r.y);
        }
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // atGroup marks edges with a group at either end. Those may run flat.
      boolean atGroup = isParent(parents, index(nodes, ec.edge().source())) || isParent(parents, index(nodes, ec.edge().target()));
      YList path = g.getPathList(ec.edge());
      // dy is the signed height from first to last point. Every segment's y step must have dy's
      // sign or be zero within 1e-6, so the path never turns back vertically.
      double dy = ((YPoint) path.last()).y - ((YPoint) path.first()).y;
      // A path with no height change is allowed only at a group or between two nodes with equal
      // center y.
      assertTrue("flat: " + path, Math.abs(dy) > 0 || atGroup || g.getCenterY(ec.edge().source()) == g.getCenterY(ec.edge().target()));
      for (ListCell lc = path.firstCell(); lc.succ() != null; lc = lc.succ()) {
        YPoint p = (YPoint) lc.getInfo();
        YPoint q = (YPoint) lc.succ().getInfo();
        assertTrue("not orthogonal: " + path, Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
        assertTrue("not monotone: " + path, (q.y - p.y) * dy > -1e-6);
      }
    }
  }

  static int index(Node[] nodes, Node node) {
    // Linear search by identity, returning -1 when the node is not in the array.
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] == node) {
        return i;
      }
    }
    return -1;
  }

  static boolean isParent(int[] parents, int i) {
    // True if any entry names i as parent, which is how the tests define a group.
    for (int k = 0; k < parents.length; k++) {
      if (parents[k] == i) {
        return true;
      }
    }
    return false;
  }

  static boolean isAncestor(int[] parents, int ancestor, int i) {
    // Follows parents from i upward until -1.
    for (int p = parents[i]; p >= 0; p = parents[p]) {
      if (p == ancestor) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void fromScratch() {
    LayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = graph(g, 12, new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 1}, {0, 4}, {0, 5}, {0, 6}, {4, 7},
        {7, 8}, {8, 9}, {9, 4}, {5, 8}, {3, 9}, {6, 11}, {10, 8}, {7, 10}, {10, 2}});
    // Group 10 holds 2, 3 and 11. Node 10 also has edges of its own: 10->8, 7->10 and 10->2.
    int[] parents = {-1, -1, 10, 10, -1, -1, -1, -1, -1, -1, -1, 10};
    group(g, n, parents);
    final EdgeMap sourceGroups = g.createEdgeMap();
    // The out-edges of 0 to 4, 5 and 6 share the source group bus. 0->1 stays outside it.
    for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) {
      if (ec.edge().target() != n[1]) {
        sourceGroups.set(ec.edge(), "bus");
      }
    }
    g.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, sourceGroups);
    // laneOf[i] is the lane index of node i, with lanes a, b and c in that order.
    final int[] laneOf = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 0, 0};
    final SwimLaneDescriptor[] lanes = {new SwimLaneDescriptor("a"), new SwimLaneDescriptor("b"), new SwimLaneDescriptor("c")};
    g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, new DataProviderAdapter() {
      public Object get(Object node) {
        // Looks the node up by identity. Any object not in n gets no lane.
        for (int i = 0; i < n.length; i++) {
          if (n[i] == node) {
            return lanes[laneOf[i]];
          }
        }
        return null;
      }
    });
    new IncrementalHierarchicLayouter().doLayout(g);
    check(g, n, parents);
    for (int i = 0; i < n.length; i++) {
      SwimLaneDescriptor lane = lanes[laneOf[i]];
      // The test expects the computed index of each lane to equal its laneOf value, and each node
      // to lie inside its lane's computed x range, with 1e-9 slack on the right.
      assertEquals(laneOf[i], lane.getComputedLaneIndex());
      assertTrue(lane.getComputedLanePosition() <= g.getX(n[i]));
      assertTrue(g.getX(n[i]) + g.getWidth(n[i]) <= lane.getComputedLanePosition() + lane.getComputedLaneWidth() + 1e-9);
    }
    // the edges of the bus leave their source together
    YList bus = null;
    for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) {
      YList path = g.getPathList(ec.edge());
      if (ec.edge().target() != n[1]) {
        // Each bus edge after the first must share its first two points with the previous one, so
        // all of them leave from one port along one segment.
        if (bus != null) {
          assertEquals(bus.first(), path.first());
          assertEquals(bus.elementAt(1), path.elementAt(1));
        }
        bus = path;
      }
    }
  }

  /** Whether a and b lie in the same order as in the old rectangles: by layer, then within a layer. */
  static boolean sameOrder(LayoutGraph g, Node a, Node b, YRectangle oldA, YRectangle oldB) {
    // Compares signs. The vertical order of a and b must match the old one, and for two nodes with
    // equal old y so must the horizontal order. Example: old y 0 and 60 against new centers 15 and
    // 105 give -1 both times.
    return Math.signum(g.getCenterY(a) - g.getCenterY(b)) == Math.signum(oldA.y - oldB.y)
        && (oldA.y != oldB.y || Math.signum(g.getX(a) - g.getX(b)) == Math.signum(oldA.x - oldB.x));
  }

  @Test
  public void incremental() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 6, new int[][]{{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {0, 5}});
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.doLayout(g);
    YRectangle[] old = new YRectangle[n.length];
    for (int i = 0; i < n.length; i++) {
      old[i] = g.getRectangle(n[i]);
    }
    // a and b are new nodes. Edges 1->a->b->4 and 4->a form a cycle with the old node 4.
    Node a = g.createNode();
    Node b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 40, 30);
    g.createEdge(n[1], a);
    g.createEdge(a, b);
    g.createEdge(b, n[4]);
    g.createEdge(n[4], a);
    // Only a and b are marked incremental, and the old nodes must keep their relative order from
    // the first run.
    NodeMap marks = g.createNodeMap();
    marks.setBool(a, true);
    marks.setBool(b, true);
    g.addDataProvider(HierarchicLayouter.INCREMENTAL_NODES_DPKEY, marks);
    layouter.setLayoutMode(IncrementalHierarchicLayouter.LAYOUT_MODE_INCREMENTAL);
    layouter.doLayout(g);
    // The new nodes are appended to the old ones, and no node is a group.
    check(g, new Node[]{n[0], n[1], n[2], n[3], n[4], n[5], a, b}, new int[]{-1, -1, -1, -1, -1, -1, -1, -1});
    for (int i = 0; i < n.length; i++) {
      for (int k = 0; k < n.length; k++) {
        assertTrue(sameOrder(g, n[i], n[k], old[i], old[k]));
      }
    }
    // The test expects a below 1 and b below a, as the edges 1->a->b suggest.
    assertTrue(g.getY(n[1]) < g.getY(a) && g.getY(a) < g.getY(b));
  }

  @Test
  public void fromSketch() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 6, new int[][]{{0, 1}, {0, 2}, {0, 3}, {1, 4}, {0, 4}, {4, 5}, {5, 0}, {3, 5}});
    // Sketch centers: nodes 3, 2 and 1 share y 100 at x 0, 200 and 300.
    double[][] sketch = {{100, 0}, {300, 100}, {200, 100}, {0, 100}, {150, 200}, {50, 300}};
    for (int i = 0; i < n.length; i++) {
      g.setCenter(n[i], sketch[i][0], sketch[i][1]);
    }
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // Both from-scratch phases take the sketch as given, and the left-to-right order 3, 2, 1 must
    // survive.
    layouter.setFromScratchLayerer(new AsIsLayerer());
    layouter.setFromScratchSequencer(new AsIsSequencer());
    layouter.doLayout(g);
    check(g, n, new int[]{-1, -1, -1, -1, -1, -1});
    assertTrue(g.getX(n[3]) < g.getX(n[2]) && g.getX(n[2]) < g.getX(n[1]));
  }

  @Test
  public void constraints() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 7, new int[][]{{0, 1}, {0, 2}, {1, 3}, {2, 3}, {0, 5}, {0, 6}});
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    LayerConstraintFactory lcf = layouter.createLayerConstraintFactory(g);
    // As asserted below, 2 ends up below 1, the edgeless node 4 at or below 3, 1 at the tail of
    // its layer, and 6 before 5.
    lcf.addPlaceNodeBelowConstraint(n[1], n[2]);
    lcf.addPlaceNodeAtBottomConstraint(n[4]);
    SequenceConstraintFactory scf = layouter.createSequenceConstraintFactory(g);
    scf.addPlaceNodeAtTailConstraint(n[1]);
    scf.addPlaceNodeBeforeConstraint(n[6], n[5]);
    layouter.doLayout(g);
    check(g, n, new int[]{-1, -1, -1, -1, -1, -1, -1});
    assertTrue(g.getY(n[2]) > g.getY(n[1]));
    assertTrue(g.getY(n[4]) >= g.getY(n[3]));
    // 1, 5 and 6 are all children of 0 here, and the test expects them to read 6, 5, 1 from left
    // to right.
    assertTrue(g.getX(n[6]) < g.getX(n[5]) && g.getX(n[5]) < g.getX(n[1]));
  }

  @Test
  public void sameLayerConstraintAlone() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 4, new int[][]{{0, 1}, {1, 2}, {0, 3}});
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    // Node 2 is two edges below 0 and node 3 one edge below it. The constraint must put both in
    // one layer, below node 1.
    layouter.createLayerConstraintFactory(g).addPlaceNodeInSameLayerConstraint(n[2], n[3]);
    layouter.doLayout(g);
    check(g, n, new int[]{-1, -1, -1, -1});
    assertEquals(g.getCenterY(n[2]), g.getCenterY(n[3]), 1e-9);
    assertTrue(g.getCenterY(n[2]) > g.getCenterY(n[1]));
  }

  @Test
  public void partitionGrid() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 6, new int[][]{{0, 4}, {4, 1}, {2, 0}, {1, 3}, {3, 5}, {4, 2}});
    PartitionGrid grid = new PartitionGrid(2, 2);
    grid.getRow(0).setMinimumHeight(150);
    grid.getRow(1).setTopInset(10);
    grid.getColumn(0).setLeftInset(20);
    // cells[i] is {row, column} for node i. Nodes 0 and 4 share cell (0,0).
    int[][] cells = {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 0}, {1, 1}};
    NodeMap cellIds = g.createNodeMap();
    for (int i = 0; i < n.length; i++) {
      // Cell ids come from the grid itself, built from its own row and column descriptors.
      cellIds.set(n[i], grid.createCellId(grid.getRow(cells[i][0]), grid.getColumn(cells[i][1])));
    }
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellIds);
    new IncrementalHierarchicLayouter().doLayout(g);
    check(g, n, new int[]{-1, -1, -1, -1, -1, -1});
    for (int i = 0; i < n.length; i++) {
      RowDescriptor row = grid.getRow(cells[i][0]);
      ColumnDescriptor column = grid.getColumn(cells[i][1]);
      // Each node's box must lie inside its cell, built from the computed column x, row y, width
      // and height.
      assertTrue(inside(g.getRectangle(n[i]), new YRectangle(column.getComputedPosition(), row.getComputedPosition(),
          column.getComputedWidth(), row.getComputedHeight())));
    }
    // The test expects row 0 at exactly its minimum height of 150, row 1 starting right where row
    // 0 ends, and column 1 right after column 0.
    assertEquals(150, grid.getRow(0).getComputedHeight(), 1e-9);
    assertEquals(grid.getRow(1).getComputedPosition(), grid.getRow(0).getComputedPosition() + 150, 1e-9);
    assertEquals(grid.getColumn(1).getComputedPosition(), grid.getColumn(0).getComputedPosition() + grid.getColumn(0).getComputedWidth(), 1e-9);
  }

  @Test
  public void partitionGridRowLeftAndReentered() {
    // the chain leaves row 0 and comes back: the rows span more layers than there are nodes
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 3, new int[][]{{0, 1}, {1, 2}});
    PartitionGrid grid = new PartitionGrid(2, 1);
    // Node i goes to row rows[i], which is 0, 1, 0. Node 2 follows node 1 down the chain but
    // belongs to row 0.
    int[] rows = {0, 1, 0};
    NodeMap cellIds = g.createNodeMap();
    for (int i = 0; i < n.length; i++) {
      cellIds.set(n[i], grid.createCellId(grid.getRow(rows[i]), grid.getColumn(0)));
    }
    g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataProviders.createConstantDataProvider(grid));
    g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cellIds);
    new IncrementalHierarchicLayouter().doLayout(g);
    for (int i = 0; i < n.length; i++) {
      RowDescriptor row = grid.getRow(rows[i]);
      assertTrue(row.getComputedPosition() <= g.getY(n[i]));
      // 30 is the height of every node made by graph.
      assertTrue(g.getY(n[i]) + 30 <= row.getComputedPosition() + row.getComputedHeight());
    }
  }

  @Test
  public void shuffledRoundsSortManyEdges() {
    // 38 nodes each joined to 2 nodes below: the shuffles sort 38 in-edges by random coordinates
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 40, new int[0][]);
    for (int i = 0; i < 76; i++) {
      // i % 38 is the source, and 38 + i / 38 is the target 38 or 39.
      g.createEdge(n[i % 38], n[38 + i / 38]);
    }
    new IncrementalHierarchicLayouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertTrue(g.getCenterY(ec.edge().source()) < g.getCenterY(ec.edge().target()));
    }
  }

  @Test
  public void layerers() {
    // Each layerer wraps a WeightedLayerer and runs in a fresh layouter on a fresh graph.
    Layerer[] layerers = {
        new AspectRatioComponentLayerer(new WeightedLayerer()),
        new ConstraintIncrementalLayerer(new WeightedLayerer()),
        new OldLayererWrapper(new WeightedLayerer())};
    for (int k = 0; k < layerers.length; k++) {
      LayoutGraph g = new DefaultLayoutGraph();
      // two components and two nodes without edges: a group holding an empty group
      Node[] n = graph(g, 11, new int[][]{{0, 1}, {1, 2}, {2, 0}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {7, 3}});
      // Group 8 takes 6 and 7 out of the cycle 3..7, so edges cross its border. Group 9 holds 10,
      // which group alone does not mark as a group because nothing names it as parent.
      int[] parents = {-1, -1, -1, -1, -1, -1, 8, 8, -1, -1, 9};
      group(g, n, parents);
      ((NodeMap) g.getDataProvider(GroupingKeys.GROUP_DPKEY)).setBool(n[10], true);
      IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
      layouter.setFromScratchLayerer(layerers[k]);
      layouter.doLayout(g);
      check(g, n, parents);
    }
  }

  @Test
  public void edgeAtGroupPointsDown() {
    // the group 0 holds 1, 2 and the group 4 with 3; the edge 0-5 leaves the group
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 6, new int[][]{{1, 2}, {0, 5}});
    // Node 4 is a member of 0 and also the group of 3, so group 0 nests two levels deep.
    int[] parents = {-1, 0, 0, 4, 0, -1};
    group(g, n, parents);
    new IncrementalHierarchicLayouter().doLayout(g);
    check(g, n, parents);
    // The whole box of group 0, not just its members, must end above node 5.
    assertTrue(g.getY(n[0]) + g.getHeight(n[0]) <= g.getY(n[5]));
    YList path = g.getPathList(n[0].firstOutEdge());
    // The edge from the group leaves downward.
    assertTrue(((YPoint) path.first()).y < ((YPoint) path.last()).y);
  }

  @Test
  public void edgeLabels() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 4, new int[][]{{0, 1}, {0, 2}, {1, 3}, {0, 3}});
    EdgeMap labels = g.createEdgeMap();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // Each edge gets its own 40x12 label object, read back through the map after the layout.
      labels.set(ec.edge(), new LabelLayoutData[]{new LabelLayoutData(40, 12)});
    }
    g.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, labels);
    new IncrementalHierarchicLayouter().doLayout(g);
    check(g, n, new int[]{-1, -1, -1, -1});
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      LabelLayoutData label = ((LabelLayoutData[]) labels.get(ec.edge()))[0];
      YRectangle box = new YRectangle(label.getX(), label.getY(), label.getWidth(), label.getHeight());
      // between the layers of the ends, on a vertical segment of the edge, on no node
      assertTrue(g.getY(ec.edge().source()) + g.getHeight(ec.edge().source()) <= box.y);
      assertTrue(box.y + box.height <= g.getY(ec.edge().target()));
      // xAt finds the vertical segment at the label's middle height, and the label must straddle
      // its x.
      double x = xAt(g.getPathList(ec.edge()), box.y + box.height / 2);
      assertTrue(box.x <= x && x <= box.x + box.width);
      for (int i = 0; i < n.length; i++) {
        assertTrue(apart(box, g.getRectangle(n[i])));
      }
    }
  }

  @Test
  public void alignment() {
    LayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = graph(g, 6, new int[][]{{0, 1}, {0, 2}, {0, 3}, {1, 4}, {3, 4}, {4, 5}});
    g.addDataProvider(IncrementalHierarchicLayouter.CRITICAL_EDGE_DPKEY, new DataProviderAdapter() {
      // Only the edge into node 3, which is 0->3, is marked critical with 1.
      public int getInt(Object e) {
        return ((Edge) e).target() == n[3] ? 1 : 0;
      }
    });
    NodeMap align = g.createNodeMap();
    // Node 5 is to be aligned with node 2.
    align.set(n[5], n[2]);
    g.addDataProvider(SimplexNodePlacer.NODE_TO_ALIGN_WITH_DPKEY, align);
    new IncrementalHierarchicLayouter().doLayout(g);
    check(g, n, new int[]{-1, -1, -1, -1, -1, -1});
    assertEquals(g.getCenterX(n[0]), g.getCenterX(n[3]), 1e-9);
    // A path of two points is one straight segment, so 0->3 runs without bends.
    assertEquals(2, g.getPathList(n[3].firstInEdge()).size());
    assertEquals(g.getCenterX(n[2]), g.getCenterX(n[5]), 1e-9);
  }

  @Test
  public void groupFromSketch() {
    // the long edge 0-3 passes the group 4 of 1 and 2 on its left in the upper layer and on
    // its right in the lower one
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 5, new int[][]{{0, 3}, {1, 2}});
    int[] parents = {-1, 4, 4, -1, -1};
    group(g, n, parents);
    // Group 4, centered at (100,150) and sized 80x180, spans x 60 to 140 and y 60 to 240. It
    // covers node 1 at (100,100) and node 2 at (100,200).
    double[][] sketch = {{0, 0}, {100, 100}, {100, 200}, {200, 300}, {100, 150}};
    for (int i = 0; i < n.length; i++) {
      g.setCenter(n[i], sketch[i][0], sketch[i][1]);
    }
    g.setSize(n[4], 80, 180);
    // The sketched route goes down at x 0, left of the group, to y 150, then across to x 200,
    // right of it, and down to node 3 at (200,300).
    g.getEdgeLayout(n[0].firstOutEdge()).addPoint(0, 150);
    g.getEdgeLayout(n[0].firstOutEdge()).addPoint(200, 150);
    IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
    layouter.setFromScratchLayerer(new AsIsLayerer());
    layouter.setFromScratchSequencer(new AsIsSequencer());
    layouter.doLayout(g);
    check(g, n, parents);
    // the edge keeps its sides
    YList path = g.getPathList(n[0].firstOutEdge());
    // At the height of node 1 the edge must run left of the group, and at node 2 right of it.
    assertTrue(xAt(path, g.getCenterY(n[1])) < g.getX(n[4]));
    assertTrue(xAt(path, g.getCenterY(n[2])) > g.getX(n[4]) + g.getWidth(n[4]));
  }

  @Test
  public void portSides() {
    // east and west ports, also at both ends of the edge 3-0 that the layout turns upwards
    LayoutGraph g = new DefaultLayoutGraph();
    Node[] n = graph(g, 4, new int[][]{{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 0}});
    Edge[] e = g.getEdgeArray();
    EdgeMap spc = g.createEdgeMap();
    EdgeMap tpc = g.createEdgeMap();
    // e[0] is 0->1, east at its source. e[2] is 1->3, west at its target. e[4] is 3->0, east at
    // its source and west at its target.
    spc.set(e[0], PortConstraint.create(PortConstraint.EAST));
    tpc.set(e[2], PortConstraint.create(PortConstraint.WEST));
    spc.set(e[4], PortConstraint.create(PortConstraint.EAST));
    tpc.set(e[4], PortConstraint.create(PortConstraint.WEST));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
    new IncrementalHierarchicLayouter().doLayout(g);
    check(g, n, new int[]{-1, -1, -1, -1});
    assertEquals(g.getX(n[0]) + g.getWidth(n[0]), g.getSourcePointAbs(e[0]).x, 1e-9);
    // A positive source step means the first segment heads right, away from the east side. A
    // negative target step means the last segment arrives from the left into the west side.
    assertTrue(step(g.getPathList(e[0]), true) > 0);
    assertEquals(g.getX(n[3]), g.getTargetPointAbs(e[2]).x, 1e-9);
    assertTrue(step(g.getPathList(e[2]), false) < 0);
    assertEquals(g.getX(n[3]) + g.getWidth(n[3]), g.getSourcePointAbs(e[4]).x, 1e-9);
    assertTrue(step(g.getPathList(e[4]), true) > 0);
    assertEquals(g.getX(n[0]), g.getTargetPointAbs(e[4]).x, 1e-9);
    assertTrue(step(g.getPathList(e[4]), false) < 0);
  }

  /** The x step from the port of the first (or last) segment of the path, 0 if it is not horizontal. */
  static double step(YList path, boolean source) {
    // Example: the path (10,0),(25,0),(25,60) gives 15 at the source end. A first segment that is
    // not horizontal gives 0.
    YPoint p = (YPoint) (source ? path.first() : path.last());
    YPoint q = (YPoint) path.elementAt(source ? 1 : path.size() - 2);
    return p.y == q.y ? q.x - p.x : 0;
  }

  /** The x of the vertical segment of the path at the height y. */
  static double xAt(YList path, double y) {
    for (ListCell lc = path.firstCell(); lc.succ() != null; lc = lc.succ()) {
      YPoint p = (YPoint) lc.getInfo();
      YPoint q = (YPoint) lc.succ().getInfo();
      // The first vertical segment whose y range holds y wins, and its x is returned. If none is
      // found, the test fails with an AssertionError.
      if (p.x == q.x && Math.min(p.y, q.y) <= y && y <= Math.max(p.y, q.y)) {
        return p.x;
      }
    }
    throw new AssertionError(y + " " + path);
  }
}
