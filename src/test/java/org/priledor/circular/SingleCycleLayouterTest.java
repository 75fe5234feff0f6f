package org.priledor.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class SingleCycleLayouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node[] n = new Node[8];
  /** the cycle through n[0..6] */
  int[] cycle = {0, 3, 5, 1, 6, 2, 4};

  public SingleCycleLayouterTest() {
    for (int i = 0; i < n.length; i++) {
      n[i] = graph.createNode();
      graph.setSize(n[i], 30, 30);
    }
    for (int i = 0; i < cycle.length; i++) {
      graph.createEdge(n[cycle[i]], n[cycle[(i + 1) % cycle.length]]);
      // start on a circle in the order of the cycle, counterclockwise
      double angle = 2 * Math.PI * i / cycle.length;
      graph.setCenter(n[cycle[i]], 100 * Math.cos(angle), 100 * Math.sin(angle));
    }
    // n[7] hangs at n[5]
    graph.createEdge(n[5], n[7]);
    graph.setCenter(n[7], 300, 300);
  }

  /** Returns the angle of the node around the center of all nodes, in [0, 2 pi). */
  double angle(Node v) {
    YPoint c = center();
    return CircularLayouter.normalizeAngle(Math.atan2(graph.getCenterY(v) - c.y, graph.getCenterX(v) - c.x));
  }

  YPoint center() {
    double x = 0, y = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      x += graph.getCenterX(nc.node()) / graph.N();
      y += graph.getCenterY(nc.node()) / graph.N();
    }
    return new YPoint(x, y);
  }

  void assertOnCircle(double radius) {
    for (int i = 0; i < n.length; i++) {
      assertEquals(radius, graph.getCenter(n[i]).distanceTo(center()), 1e-6);
    }
  }

  @Test
  public void testRadius() {
    SingleCycleLayouter layouter = new SingleCycleLayouter();
    layouter.doLayout(graph);
    // each node spans its size and the minimal node distance: 8 * (30 + 30) = 2 pi r
    assertEquals(480 / (2 * Math.PI), layouter.getLastAppliedRadius(), 1e-9);
    assertOnCircle(480 / (2 * Math.PI));
    layouter.setMinimalRadius(100);
    layouter.doLayout(graph);
    assertOnCircle(100);
    layouter.setAutomaticRadius(false);
    layouter.setFixedRadius(250);
    layouter.doLayout(graph);
    assertOnCircle(250);
    assertEquals(250, layouter.getLastAppliedRadius(), 0);
  }

  @Test
  public void testCycleNodeSequencer() {
    CycleNodeSequencer sequencer = new CycleNodeSequencer();
    NodeList order = new NodeList(sequencer.nodes(graph));
    assertEquals(8, order.size());
    assertEquals(8, graph.E());
    // the cycle stays in one piece: consecutive nodes, n[7] left out, are neighbors
    order.remove(n[7]);
    for (int i = 0; i < order.size(); i++) {
      assertTrue(((Node) order.get(i)).getEdge((Node) order.get((i + 1) % order.size())) != null);
    }
    // the flags: a biconnected graph is not connected by that
    sequencer.setBiconnected(true);
    assertTrue(sequencer.isBiconnected());
    assertFalse(sequencer.isConnected());
  }

  @Test
  public void testFromSketch() {
    graph.removeNode(n[7]);
    SingleCycleLayouter layouter = new SingleCycleLayouter();
    layouter.setFromSketchModeEnabled(true);
    // angles count from a quarter turn: the first node past it, cycle[2], comes first
    layouter.setAngleOffset(Math.PI / 2);
    layouter.doLayout(graph);
    assertEquals(0, angle(n[cycle[2]]), 1e-6);
    // the nodes keep their order around the center
    double step = 2 * Math.PI / cycle.length;
    for (int i = 1; i < cycle.length; i++) {
      assertEquals(step, CircularLayouter.normalizeAngle(angle(n[cycle[i]]) - angle(n[cycle[i - 1]])), 1e-6);
    }
  }
}
