/*
 * Checks that two organic layouters and an overlap stage pull piled nodes apart, and that a stage
 * splitting selected edges hands proxy nodes to its core layouter and writes them back as bends.
 * Each test builds a graph with OrganicLayoutersTest helpers, stacks nodes with pile, runs a
 * layouter and measures the result, mostly through minGap.
 */
package y.layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.DataProviders;
import y.util.YRandom;

public class OverlapRemovalTest {

  /** Piles the nodes (all but the group nodes) within a square of 10 around (100, 100). */
  static void pile(LayoutGraph graph, Node[] n, int count) {
    // Only six positions occur, with x in {100, 105, 110} and y in {100, 110}, so nodes collide: i
    // = 0 and i = 6 both land on (100, 100). Nodes from index count on keep their place.
    for (int i = 0; i < count; i++) {
      graph.setCenter(n[i], 100 + i % 3 * 5, 100 + i % 2 * 10);
    }
  }

  @Test
  public void testOverlappingNodesComeApart() {
    Layouter[] layouters = {new ShuffleLayouter(), new RemoveOverlapsLayoutStage(new YRandom(1), 10), new GroupedShuffleLayouter()};
    for (int k = 0; k < layouters.length; k++) {
      LayoutGraph graph = OrganicLayoutersTest.createGrid(5, k);
      pile(graph, graph.getNodeArray(), 25);
      layouters[k].doLayout(graph);
      // Only the overlap stage, built with 10, must leave gaps of 10; the others need only end
      // overlaps, and 1e-6 absorbs rounding.
      assertTrue(OrganicLayoutersTest.minGap(graph) >= (k == 1 ? 10 : 0) - 1e-6);
    }
    // inside each group
    Node[] n = new Node[27];
    LayoutGraph graph = OrganicLayoutersTest.createGroupedGrid(n);
    pile(graph, n, 25);
    new GroupedShuffleLayouter().doLayout(graph);
    assertTrue(OrganicLayoutersTest.minGap(graph) >= -1e-6);
    assertTrue(OrganicLayoutersTest.inside(graph, n[0], graph.getRectangle(n[25])));
  }

  @Test
  public void testShuffleLayouterRules() {
    LayoutGraph graph = OrganicLayoutersTest.createGrid(4, 5);
    Node[] n = graph.getNodeArray();
    pile(graph, n, 16);
    YPoint[] before = new YPoint[16];
    for (int i = 0; i < 16; i++) {
      before[i] = graph.getCenter(n[i]);
    }
    final Node fixed = n[7];
    // Only n[7], which pile put at (105, 110), is marked fixed.
    graph.addDataProvider(ShuffleLayouter.FIXED_NODE_DPKEY, new y.util.DataProviderAdapter() {
      public boolean getBool(Object o) {
        return o == fixed;
      }
    });
    ShuffleLayouter shuffle = new ShuffleLayouter();
    shuffle.setMinimalNodeDistance(15);
    // The y check below expects criterion 0 to yield only sideways moves, while the gap check
    // expects 15 between nodes.
    shuffle.setHorizontalOverlapCriterium((byte) 0);
    shuffle.doLayout(graph);
    assertEquals(before[7], graph.getCenter(fixed));
    for (int i = 0; i < 16; i++) {
      // only sideways moves
      assertEquals(before[i].y, graph.getCenterY(n[i]), 1e-9);
    }
    assertTrue(OrganicLayoutersTest.minGap(graph) >= 15 - 1e-6);
  }

  @Test
  public void testSplitEdgeLayoutStage() {
    final DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node s = graph.createNode();
    Node t = graph.createNode();
    graph.setCenter(t, 500, 0);
    Edge e = graph.createEdge(s, t);
    graph.addDataProvider(Layouter.SELECTED_EDGES, DataProviders.createConstantDataProvider(Boolean.TRUE));
    // seen[0] counts the nodes the core layouter receives and seen[1] the selected ones; an array
    // lets the anonymous class update them.
    final int[] seen = new int[2];
    SplitEdgeLayoutStage stage = new SplitEdgeLayoutStage();
    stage.setCoreLayouter(new Layouter() {
      public boolean canLayout(LayoutGraph g) {
        return true;
      }

      public void doLayout(LayoutGraph g) {
        DataProvider selected = g.getDataProvider(Layouter.SELECTED_NODES);
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          seen[0]++;
          if (selected.getBool(nc.node())) {
            seen[1]++;
            // Lifting selected nodes to y 50 lets the bend checks show that the proxies' moves are
            // written back.
            g.setCenter(nc.node(), g.getCenterX(nc.node()), 50);
          }
        }
      }
    });
    stage.doLayout(graph);
    // four proxy nodes, selected as their edge is, became bends of the edge
    assertEquals(6, seen[0]);
    assertEquals(4, seen[1]);
    assertEquals(2, graph.N());
    assertEquals(1, graph.E());
    YList bends = graph.getPointList(e);
    assertEquals(4, bends.size());
    assertEquals(new YPoint(100, 50), bends.first());
    assertEquals(new YPoint(400, 50), bends.last());
  }
}
