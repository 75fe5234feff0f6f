package org.priledor.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeMap;
import y.base.Node;
import y.layout.DefaultLayoutGraph;

public class SortedBalloonLayouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();
  Node root = node();
  Node[] children = new Node[4];
  /** the preferred angle of each child; the last two are too close to both have theirs */
  double[] preferred = {30, 150, 270, 280};

  Node node() {
    Node n = graph.createNode();
    graph.setSize(n, 30, 30);
    return n;
  }

  /** The direction from the root to the child, counted as the circular layouter counts angles. */
  double angle(Node child) {
    double a = Math.toDegrees(Math.atan2(graph.getCenterY(child) - graph.getCenterY(root),
        graph.getCenterX(root) - graph.getCenterX(child)));
    return a < 0 ? a + 360 : a;
  }

  double layout(int maximalDeviation) {
    EdgeMap angles = graph.createEdgeMap();
    for (int i = 0; i < children.length; i++) {
      children[i] = node();
      angles.setDouble(graph.createEdge(root, children[i]), preferred[i]);
    }
    SortedBalloonLayouter layouter = new SortedBalloonLayouter();
    layouter.setCurrentRadius(maximalDeviation);
    layouter.setMaps(angles, graph.createNodeMap());
    layouter.doLayoutCore(graph);
    return graph.getCenter(root).distanceTo(graph.getCenter(children[0]));
  }

  @Test
  public void testPreferredAngles() {
    layout(90);
    assertEquals(30, angle(children[0]), 1e-9);
    assertEquals(150, angle(children[1]), 1e-9);
    // the two close ones part evenly around their preferred angles, each as far as it needs
    assertEquals(275, (angle(children[2]) + angle(children[3])) / 2, 1e-9);
    assertTrue(angle(children[3]) - angle(children[2]) > 10);
  }

  @Test
  public void testMaximalDeviation() {
    double near = layout(90);
    graph.clear();
    root = node();
    // within 5 degrees of their preferred angles: the children move out
    assertTrue(layout(5) > near);
    for (int i = 0; i < children.length; i++) {
      assertEquals(preferred[i], angle(children[i]), 5);
    }
  }
}
