/*
 * Exercises the grouping helpers on one small nested graph built by createGroupedGraph: the
 * Grouping hierarchy queries, RecursiveGroupLayouter with and without a core,
 * MinimumSizeGroupBoundsCalculator, ParentEdgeAugmentationStage, and the self-loop port resolution
 * of PortCandidateHelper. The hierarchy is carried by three GroupingKeys data providers: node id,
 * parent id and group flag. Every test that reuses the builder therefore sees the same structure.
 * Callers pass a five-element array, which the builder fills in the order g, h, a, b, c.
 */
package y.layout.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YDimension;
import y.geom.YInsets;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.util.DataProviders;

public class GroupingTest {

  /**
   * A group g (ids "g") holding a and an inner group h, which holds b; c lies
   * outside. Edges c->a and a->b.
   */
  static DefaultLayoutGraph createGroupedGraph(Node[] nodes) {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    NodeMap ids = graph.createNodeMap();
    NodeMap parents = graph.createNodeMap();
    NodeMap groups = graph.createNodeMap();
    // names and parentNames are parallel: index i of each describes nodes[i], and a null parent id
    // puts the node at the top level.
    String[] names = {"g", "h", "a", "b", "c"};
    String[] parentNames = {null, "g", "g", "h", null};
    for (int i = 0; i < names.length; i++) {
      nodes[i] = graph.createNode();
      graph.setSize(nodes[i], 10, 10);
      // All nodes start near (500,500), only 3 apart, so the 10x10 boxes overlap until a layout
      // moves them.
      graph.setLocation(nodes[i], 500 + 3 * i, 500);
      ids.set(nodes[i], names[i]);
      parents.set(nodes[i], parentNames[i]);
      // Only the first two entries, g and h, are flagged as groups.
      groups.setBool(nodes[i], i < 2);
    }
    // c->a enters g from outside, and a->b enters the inner group h from a. The border-crossing
    // counts below rest on these two edges.
    graph.createEdge(nodes[4], nodes[2]);
    graph.createEdge(nodes[2], nodes[3]);
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    return graph;
  }

  @Test
  public void testGroupingHierarchy() {
    Node[] n = new Node[5];
    DefaultLayoutGraph graph = createGroupedGraph(n);
    assertTrue(Grouping.isGrouped(graph));
    assertFalse(Grouping.isFlat(graph));
    Grouping grouping = new Grouping(graph);
    assertNull(grouping.getParent(n[0]));
    assertSame(n[1], grouping.getParent(n[3]));
    // The expected lists give the nodes in creation order: g and c at the top level, and h, a, b
    // as everything below g.
    assertEquals(new NodeList(new Node[] {n[0], n[4]}), grouping.getChildren(grouping.getRoot()));
    assertEquals(new NodeList(new Node[] {n[1], n[2], n[3]}), grouping.getDescendants(n[0]));
    assertTrue(grouping.isGroupNode(n[1]));
    assertFalse(grouping.isGroupNode(n[2]));
    // Only c->a crosses g's border, going in. a->b stays inside g, so g has no outgoing edge.
    assertEquals(1, grouping.getEdgesGoingIn(n[0]).size());
    assertTrue(grouping.getEdgesGoingOut(n[0]).isEmpty());
    // a->b is the one edge entering h.
    assertEquals(1, grouping.getEdgesGoingIn(n[1]).size());
    // The first edge, c->a, links a top-level node with a member of g, and the test expects it not
    // to count as normal.
    assertFalse(grouping.isNormalEdge(graph.firstEdge()));
    grouping.dispose();
    assertTrue(Grouping.isFlat(new DefaultLayoutGraph()));
  }

  @Test
  public void testRecursiveGroupLayouterLaysOutGroupContents() {
    Node[] n = new Node[5];
    DefaultLayoutGraph graph = createGroupedGraph(n);
    graph.setLocation(n[4], 0, 0);
    final List runs = new ArrayList();
    // Core that records how many nodes each call sees. It lines them up in one row from x 0,
    // starting each node 10 after the previous node's right side.
    Layouter row = new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        runs.add(new Integer(g.nodeCount()));
        double x = 0;
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          g.setLocation(nc.node(), x, 0);
          x += g.getWidth(nc.node()) + 10;
        }
      }
    };
    // The layouter lays out each level separately, deepest first, and fits each group around its
    // laid-out contents before the level above runs.
    RecursiveGroupLayouter layouter = new RecursiveGroupLayouter(row);
    graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, DataProviders.createConstantDataProvider(new YInsets(5, 5, 5, 5)));
    layouter.doLayout(graph);

    // levels bottom up: h holds b, g holds h and a, the root holds g and c
    assertEquals("[1, 2, 2]", runs.toString());
    // h fits around b, g around h and a, and moved with its contents to the root row
    assertEquals(new YPoint(0, 0), graph.getLocation(n[0]));
    // Worked: b at (0,0) plus insets 5 makes h 20x20 at (-5,-5). h at 0 and a at 20+10=30 span
    // 40x20, so g is 50x30. c then goes to 50+10=60, and moving g to 0 shifts its contents by the
    // insets.
    assertEquals(50, graph.getWidth(n[0]), 0);
    assertEquals(30, graph.getHeight(n[0]), 0);
    assertEquals(new YPoint(5, 5), graph.getLocation(n[1]));
    assertEquals(new YPoint(10, 10), graph.getLocation(n[3]));
    assertEquals(new YPoint(35, 5), graph.getLocation(n[2]));
    assertEquals(new YPoint(60, 0), graph.getLocation(n[4]));

    // without a core only the groups are fitted
    graph.setLocation(n[3], 100, 100);
    new RecursiveGroupLayouter().doLayout(graph);
    // b was moved to (100,100), so h is refitted to (95,95). a stayed at (35,5), so g's left top
    // becomes (30,0) after subtracting the inset 5.
    assertEquals(new YPoint(95, 95), graph.getLocation(n[1]));
    assertEquals(new YPoint(30, 0), graph.getLocation(n[0]));
  }

  @Test
  public void testMinimumSizeGroupBounds() {
    Node[] n = new Node[5];
    DefaultLayoutGraph graph = createGroupedGraph(n);
    MinimumSizeGroupBoundsCalculator calculator = new MinimumSizeGroupBoundsCalculator();
    calculator.setDefaultMinimumNodeSize(new YDimension(30, 10));
    calculator.setXAlignment(0);
    // b at (509,500) 10x10 is widened to the right only
    Rectangle2D bounds = calculator.calculateBounds(graph, n[1], new NodeList(n[3]));
    assertEquals(new Rectangle2D.Double(509, 500, 30, 10), bounds);

    // A minimum size from the data provider, 10x40, replaces the default. The height grows from 10
    // to 40 and y moves from 500 to 485, 15 up, so the box grows evenly up and down.
    graph.addDataProvider(GroupingKeys.MINIMUM_NODE_SIZE_DPKEY,
        DataProviders.createConstantDataProvider(new YDimension(10, 40)));
    bounds = calculator.calculateBounds(graph, n[1], new NodeList(n[3]));
    assertEquals(new Rectangle2D.Double(509, 485, 10, 40), bounds);
  }

  @Test
  public void testParentEdgeAugmentationStage() {
    Node[] n = new Node[5];
    DefaultLayoutGraph graph = createGroupedGraph(n);
    final int[] edgeCount = new int[1];
    ParentEdgeAugmentationStage stage = new ParentEdgeAugmentationStage();
    // The core inspects the graph while the stage holds it. It counts the edges and checks that
    // the fifth edge runs from b (node 3) to h (node 1).
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        // Accepts only a graph of five edges: the input's two plus the three parent edges.
        return g.edgeCount() == 5;
      }

      public void doLayout(LayoutGraph g) {
        edgeCount[0] = g.edgeCount();
        Edge e = g.getEdgeArray()[4];
        assertSame(g.getNodeArray()[3], e.source());
        assertSame(g.getNodeArray()[1], e.target());
      }
    });
    assertTrue(stage.canLayout(graph));
    stage.doLayout(graph);
    // a->g, h->g and b->h are there while the core runs
    assertEquals(5, edgeCount[0]);
    // After the core returns, the added edges are gone and only c->a and a->b remain.
    assertEquals(2, graph.edgeCount());
  }

  @Test
  public void selfLoopWithoutCandidatesGetsSeparateSides() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node v = graph.createNode();
    // Both candidate collections are null, so the helper has to choose the sides for the loop's
    // ends on its own.
    Collection[] sides = PortCandidateHelper.resolveSelfLoopPorts(graph, graph.createEdge(v, v), null, null);
    int source = ((PortCandidate) sides[0].iterator().next()).getDirection();
    int target = ((PortCandidate) sides[1].iterator().next()).getDirection();
    // Directions are combined as bit flags here: both must be set, and sharing no bit means the
    // two ends lie on different sides.
    assertTrue(source != 0 && target != 0);
    assertEquals(0, source & target);
  }
}
