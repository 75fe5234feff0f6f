/*
 * Tests RandomLayouter on one graph with three parts: nodes 0 and 1 with parallel edges and
 * self-loops, nodes 2 and 3, and group 6 holding 4 and 5, declared through GroupingKeys. Each test
 * fixes a seed through layouter and then checks the stages it can toggle: parallel edge and
 * self-loop routing, group fitting and component layout. These are run on, off, or limited by data
 * providers. The last test compares calcLayout with doLayout and tries a node of zero width.
 */
package y.layout.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.DefaultLayoutGraph;
import y.layout.GraphLayout;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.ParallelEdgeLayouter;
import y.layout.SelfLoopLayouter;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class RandomLayouterTest {

  /**
   * JUnit builds a new instance for each test method, so every test starts from a fresh graph made
   * by the constructor.
   */
  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node[] n = new Node[7];
  Edge forward, backward, loop1, loop2;

  /**
   * Components {0,1} (two parallel edges in both directions, two self-loops at 1)
   * and {2,3}; group 6 holds 4 and 5.
   */
  public RandomLayouterTest() {
    for (int i = 0; i < n.length; i++) {
      n[i] = graph.createNode();
      graph.setSize(n[i], 30, 30);
    }
    forward = graph.createEdge(n[0], n[1]);
    backward = graph.createEdge(n[1], n[0]);
    loop1 = graph.createEdge(n[1], n[1]);
    loop2 = graph.createEdge(n[1], n[1]);
    graph.createEdge(n[2], n[3]);
    graph.createEdge(n[4], n[5]);
    final NodeMap parent = graph.createNodeMap();
    parent.set(n[4], n[6]);
    parent.set(n[5], n[6]);
    // Each node is its own ID, so the parent map can store n[6] directly as the parent of 4 and 5.
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o;
      }
    });
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parent);
    // Only n[6] is a group.
    graph.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
      public boolean getBool(Object o) {
        return o == n[6];
      }
    });
  }

  RandomLayouter layouter(long seed) {
    RandomLayouter layouter = new RandomLayouter();
    layouter.setSeed(seed);
    return layouter;
  }

  Rectangle2D box(int a, int b) {
    NodeList nodes = new NodeList();
    nodes.add(n[a]);
    nodes.add(n[b]);
    // Bounding box of two nodes, used to test that components stay apart.
    return LayoutTool.getBoundingBox(graph, nodes.nodes());
  }

  @Test
  public void testStagesOn() {
    layouter(3).doLayout(graph);
    for (int i = 0; i < 6; i++) {
      YPoint c = graph.getCenter(n[i]);
      // A center between 15 and 485 keeps a 30x30 node within 0..500 on both axes. Group n[6] is
      // checked on its own below.
      assertTrue(c.x >= 15 && c.x <= 485 && c.y >= 15 && c.y <= 485);
    }
    // the parallel edges run 10 apart, one on each side of the center line
    assertEquals(10, YPoint.distance(graph.getSourcePointAbs(forward), graph.getTargetPointAbs(backward)), 1e-6);
    // The far ends, at node 1, are also 10 apart.
    assertEquals(10, YPoint.distance(graph.getTargetPointAbs(forward), graph.getSourcePointAbs(backward)), 1e-6);
    // the self-loops go round the upper left corner, the second one outside the first
    assertEquals(3, graph.getPointList(loop1).size());
    // loop1's first bend lies 20 above node 1's top and loop2's lies 40 above, so the loops stay
    // 20 apart.
    assertEquals(graph.getY(n[1]) - 20, ((YPoint) graph.getPointList(loop1).first()).y, 1e-6);
    assertEquals(graph.getY(n[1]) - 40, ((YPoint) graph.getPointList(loop2).first()).y, 1e-6);
    // the group node is fitted around its children
    assertTrue(graph.getRectangle(n[6]).contains(graph.getRectangle(n[4])));
    assertTrue(graph.getRectangle(n[6]).contains(graph.getRectangle(n[5])));
  }

  @Test
  public void testStagesOff() {
    RandomLayouter layouter = layouter(3);
    layouter.setParallelEdgeLayouterEnabled(false);
    layouter.setSelfLoopLayouterEnabled(false);
    layouter.doLayout(graph);
    // With the self-loop stage off, the loop gets no bends.
    assertEquals(0, graph.getPointList(loop1).size());
    // With the parallel stage off, forward and backward share the same end point at node 0.
    assertEquals(graph.getSourcePointAbs(forward), graph.getTargetPointAbs(backward));

    // with the component layouter the components don't overlap
    layouter.setComponentLayouterEnabled(true);
    layouter.doLayout(graph);
    // Each pair of components is checked, so no two of the three overlap.
    assertFalse(box(0, 1).intersects(box(2, 3)));
    assertFalse(box(0, 1).intersects(box(4, 5)));
    assertFalse(box(2, 3).intersects(box(4, 5)));
    assertTrue(graph.getRectangle(n[6]).contains(graph.getRectangle(n[4])));
  }

  @Test
  public void testKeptSelfLoopAndParallelEdgeScope() {
    List bends = new ArrayList();
    bends.add(new YPoint(graph.getCenterX(n[1]), graph.getCenterY(n[1]) - 50));
    // A bend 50 above node 1's center gives loop1 a layout that the next provider asks to keep.
    graph.setPoints(loop1, new YPointPath(bends));
    graph.addDataProvider(SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY,
        DataProviders.createConstantDataProvider(Boolean.TRUE));
    // No edge falls in the scope of the parallel edge stage.
    graph.addDataProvider(ParallelEdgeLayouter.SCOPE_DPKEY, DataProviders.createConstantDataProvider(Boolean.FALSE));
    layouter(3).doLayout(graph);
    // the kept self-loop moves with its node; the edges outside the scope are left to the core
    assertEquals(new YPoint(graph.getCenterX(n[1]), graph.getCenterY(n[1]) - 50), graph.getPointList(loop1).first());
    assertEquals(graph.getSourcePointAbs(forward), graph.getTargetPointAbs(backward));
  }

  @Test
  public void testCalcLayoutAndNodeSizes() {
    YPoint before = graph.getCenter(n[0]);
    GraphLayout result = layouter(5).calcLayout(graph);
    // calcLayout leaves the graph untouched; with the same seed 5, doLayout then places node 0
    // where calcLayout reported.
    assertEquals(before, graph.getCenter(n[0]));
    layouter(5).doLayout(graph);
    NodeLayout nl = result.getNodeLayout(n[0]);
    assertEquals(graph.getX(n[0]), nl.getX(), 1e-9);
    assertEquals(graph.getY(n[0]), nl.getY(), 1e-9);

    // With zero width on n[2], canLayout returns false and doLayout throws
    // IllegalArgumentException.
    graph.setSize(n[2], 0, 30);
    assertFalse(layouter(5).canLayout(graph));
    try {
      layouter(5).doLayout(graph);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
