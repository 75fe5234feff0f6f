/*
 * Lays out small trees, built with GenericTreeLayouterTest.tree, using the balloon layouter. It
 * checks the result through two helpers: the direction from one node center to another in degrees,
 * and the distance between centers. The tests cover the even spread of equal leaves around the
 * root, a distance of at least 40 from each parent to its child, a child order taken from a
 * sketch, and the rejection of a graph that is not a tree.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Node;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;

public class BalloonLayouterTest {

  DefaultLayoutGraph graph = new DefaultLayoutGraph();

  /**
   * atan2 yields -180 to 180; adding 360 to negative values maps them into [0, 360), so -90
   * becomes 270.
   */
  double angle(Node from, Node to) {
    YPoint p = graph.getCenter(from);
    YPoint q = graph.getCenter(to);
    double a = Math.toDegrees(Math.atan2(q.y - p.y, q.x - p.x));
    return a < 0 ? a + 360 : a;
  }

  double distance(Node from, Node to) {
    return YPoint.distance(graph.getCenter(from), graph.getCenter(to));
  }

  @Test
  public void testRadialLayout() {
    // Root 0 with the four leaves 1 to 4.
    Node[] n = GenericTreeLayouterTest.tree(graph, -1, 0, 0, 0, 0);
    new BalloonLayouter().doLayout(graph);
    // equal leaves spread evenly around the root, in the order of the out edges counted from the
    // negative x axis toward the positive y axis
    for (int i = 1; i <= 4; i++) {
      assertEquals(distance(n[0], n[1]), distance(n[0], n[i]), 1e-9);
      // The expected angle drops by 90 per child: if node 1 lies at 180, then node 2 lies at 90,
      // node 3 at 0 and node 4 at (180 - 270 + 360) % 360 = 270.
      assertEquals((angle(n[0], n[1]) - 90 * (i - 1) + 360) % 360, angle(n[0], n[i]), 1e-9);
    }
    assertTrue(distance(n[0], n[1]) >= 40);

    graph.clear();
    // Root 0 has the children 1 and 2; node 1 has 3, 4 and 5; node 3 has 6 and 7; node 2 has 8.
    n = GenericTreeLayouterTest.tree(graph, -1, 0, 0, 1, 1, 1, 3, 3, 2);
    new BalloonLayouter().doLayout(graph);
    // Balloon edges need not be axis-parallel, so only overlaps are checked.
    GenericTreeLayouterTest.assertClean(graph, false);
    for (int i = 1; i < n.length; i++) {
      // tree creates exactly one edge into each non-root node, from its parent, so
      // firstInEdge().source() is the parent.
      assertTrue(distance(n[i].firstInEdge().source(), n[i]) >= 40);
    }
  }

  @Test
  public void testFromSketchKeepsChildOrder() {
    Node[] n = GenericTreeLayouterTest.tree(graph, -1, 0, 0, 0);
    graph.setCenter(n[0], 0, 0);
    graph.setCenter(n[1], 0, 100);
    graph.setCenter(n[2], 100, 0);
    // The sketch puts child 1 at 90, child 2 at 0 and child 3 a little beyond 180, measured from
    // the root.
    graph.setCenter(n[3], -100, -10);
    BalloonLayouter layouter = new BalloonLayouter();
    layouter.setFromSketchModeEnabled(true);
    layouter.doLayout(graph);
    // counted from child 2, the others follow in the order of the sketch: 1, then 3
    double a1 = (angle(n[0], n[1]) - angle(n[0], n[2]) + 360) % 360;
    // Subtracting child 2's angle removes any rotation of the whole layout, and the + 360 and %
    // 360 keep the difference in [0, 360).
    double a3 = (angle(n[0], n[3]) - angle(n[0], n[2]) + 360) % 360;
    assertTrue(a1 < a3);
  }

  @Test(expected = WrongGraphStructure.class)
  public void testNotATree() {
    // The parents -1, 0, 1 form the chain 0 to 1 to 2; the extra edge from 2 back to 0 closes a
    // cycle.
    Node[] n = GenericTreeLayouterTest.tree(graph, -1, 0, 1);
    graph.createEdge(n[2], n[0]);
    new BalloonLayouter().doLayout(graph);
  }
}
