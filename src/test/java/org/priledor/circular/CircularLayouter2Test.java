/*
 * Tests the circular layouter and circular node placer, mostly on a scattered 5x5 grid graph.
 * assertDisk lays out the shared grid and checks that the circle nodes share one distance from the
 * origin and the rest lie closer. assertNoOverlaps checks that no two node boxes intersect. A
 * diamond graph checks that the placer keeps nodes already on a circle.
 */
package org.priledor.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;

public class CircularLayouter2Test {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node[][] grid = new Node[5][5];

  /** A 5x5 grid, scattered. */
  public CircularLayouter2Test() {
    // A fixed seed makes the scattered start positions the same on every run.
    Random random = new Random(1);
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        grid[i][j] = graph.createNode();
        graph.setSize(grid[i][j], 30, 30);
        graph.setCenter(grid[i][j], random.nextInt(500), random.nextInt(500));
        // Each node links to its upper and left neighbour, giving 2*5*4 = 40 edges.
        if (i > 0) {
          graph.createEdge(grid[i - 1][j], grid[i][j]);
        }
        if (j > 0) {
          graph.createEdge(grid[i][j - 1], grid[i][j]);
        }
      }
    }
  }

  /**
   * Asserts that the circle nodes lie on a circle around the origin with the given radius (any
   * for 0) and that the other nodes, some at least, lie inside it; returns the circle nodes.
   */
  NodeList assertDisk(CircularLayouter2 layouter, double radius, boolean othersInside) {
    layouter.doLayoutCore(graph);
    NodeList circle = layouter.getCircleNodes();
    // Fewer than all 25 nodes on the circle leaves at least one node for the inside check.
    assertTrue(circle.size() < 25);
    // With radius 0 the first circle node's distance becomes the radius, e.g. a node at (120, 160)
    // gives r = 200.
    double r = radius > 0 ? radius : graph.getCenter(circle.firstNode()).distanceTo(0, 0);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      double d = graph.getCenter(nc.node()).distanceTo(0, 0);
      if (circle.contains(nc.node())) {
        assertEquals(r, d, 1e-6);
      } else if (othersInside) {
        assertTrue(d < r);
      }
    }
    return circle;
  }

  void assertNoOverlaps() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      for (NodeCursor mc = graph.nodes(); mc.ok(); mc.next()) {
        // Each pair is checked in both orders; a node is skipped only against itself.
        assertTrue(nc.node() == mc.node()
            || !YRectangle.intersects(graph.getRectangle(nc.node()), graph.getRectangle(mc.node())));
      }
    }
  }

  @Test
  public void testDisk() {
    CircularLayouter2 layouter = new CircularLayouter2();
    assertDisk(layouter, 0, true);
    assertNoOverlaps();
  }

  @Test
  public void testOrganicFirst() {
    CircularLayouter2 layouter = new CircularLayouter2();
    layouter.setOrganicFirst(true);
    // the circle node placer takes the outer nodes of the organic layout for the circle
    assertFalse(assertDisk(layouter, 0, true).contains(grid[2][2]));
    assertNoOverlaps();
  }

  @Test
  public void testFixedRadius() {
    CircularLayouter2 layouter = new CircularLayouter2();
    layouter.setAutomaticRadius(false);
    layouter.setFixedRadius(200);
    assertDisk(layouter, 200, true);
    // This second run starts from the positions of the first fixed-radius layout, not from the
    // scattered grid.
    layouter.setOrganicFirst(true);
    assertDisk(layouter, 200, true);
  }

  @Test
  public void testNodePlacerKeepsNodesThatLieOnTheCircle() {
    DefaultLayoutGraph diamond = new DefaultLayoutGraph();
    // All four centers lie 100 from the origin, so they already form a circle.
    double[][] centers = {{0, -100}, {100, 0}, {0, 100}, {-100, 0}};
    for (int i = 0; i < centers.length; i++) {
      Node v = diamond.createNode();
      diamond.setSize(v, 30, 30);
      diamond.setCenter(v, centers[i][0], centers[i][1]);
    }
    new CircularNodePlacer().doLayout(diamond);
    Node[] v = diamond.getNodeArray();
    for (int i = 0; i < centers.length; i++) {
      assertEquals(centers[i][0], diamond.getCenterX(v[i]), 1e-6);
      assertEquals(centers[i][1], diamond.getCenterY(v[i]), 1e-6);
    }
  }
}
