/*
 * Runs GT on complete graphs, K3,3 and the cube, and checks what it leaves behind. planarize calls
 * createPlanarization on a fresh PlanarInformation and then checks that hidden edges are gone from
 * g. It also checks that each kept edge is counted twice while pi lives, that Euler's formula
 * holds, and that dispose brings the count back to the kept edges. The tests reuse one GT instance
 * across several graphs.
 */
package y.layout.planar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.algo.PlanarityTester;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

public class GTTest {

  /** the complete graph on n nodes */
  static Graph complete(int n) {
    Graph g = new Graph();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      // Each new node is linked to all earlier ones, giving n(n-1)/2 edges, for example 10 for K5.
      for (int j = 0; j < i; j++) {
        g.createEdge(v[j], v[i]);
      }
    }
    return g;
  }

  static Graph k33() {
    Graph g = new Graph();
    Node[] a = {g.createNode(), g.createNode(), g.createNode()};
    Node[] b = {g.createNode(), g.createNode(), g.createNode()};
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        g.createEdge(a[i], b[j]);
      }
    }
    return g;
  }

  /** the cube: a planar graph */
  static Graph cube() {
    Graph g = new Graph();
    Node[] v = new Node[8];
    for (int i = 0; i < 8; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < 8; i++) {
      for (int j = i + 1; j < 8; j++) {
        // Nodes are the 3-bit numbers 0..7. An XOR of 1, 2 or 4 means they differ in one bit,
        // which yields the 12 edges of the cube.
        int d = i ^ j;
        if (d == 1 || d == 2 || d == 4) {
          g.createEdge(v[i], v[j]);
        }
      }
    }
    return g;
  }

  /** Runs gt and checks that the embedded rest is planar, with twins, faces and an outer face. */
  static EdgeList planarize(GT gt, Graph g) {
    int edges = g.edgeCount();
    PlanarInformation pi = new PlanarInformation(g);
    gt.createPlanarization(pi);
    EdgeList hidden = gt.getHiddenEdges();
    // While pi lives each kept edge is in g twice, so half the edge count equals the number of
    // kept edges.
    assertEquals(edges - hidden.size(), g.edgeCount() / 2);
    for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
      assertFalse(g.contains(ec.edge()));
    }
    assertTrue(pi.isPlanar());
    assertTrue(pi.isOuterFaceSetCorrectly());
    // Euler: V - E + F = 2 for a connected graph
    assertEquals(2, g.nodeCount() - g.edgeCount() / 2 + pi.faceList.size());
    // After dispose each kept edge is counted once, as the next assert shows.
    pi.dispose();
    assertEquals(edges - hidden.size(), g.edgeCount());
    return hidden;
  }

  @Test
  public void hidesEdgesOfNonPlanarGraphsOnly() {
    GT gt = new GT();
    Graph k5 = complete(5);
    EdgeList hidden = planarize(gt, k5);
    assertFalse(hidden.isEmpty());
    // k5 now holds only the kept edges, and that graph passes PlanarityTester.
    assertTrue(new PlanarityTester().isPlanar(k5));

    // the same instance on other graphs
    Graph k33 = k33();
    assertFalse(planarize(gt, k33).isEmpty());
    assertTrue(new PlanarityTester().isPlanar(k33));
    // The cube and K4 are planar, so nothing is expected to be hidden.
    assertTrue(planarize(gt, cube()).isEmpty());
    assertTrue(planarize(gt, complete(4)).isEmpty());
  }

  @Test
  public void planarizesWithRandomizationAndNoIterations() {
    GT gt = new GT();
    gt.setAllowRandomization(true);
    // Even with randomization on and zero iterations, K5 cannot be embedded whole, so some edge
    // must be hidden.
    gt.setIterations(0);
    assertFalse(planarize(gt, complete(5)).isEmpty());
  }
}
