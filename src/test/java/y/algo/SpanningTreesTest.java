/*
 * Checks a minimum spanning forest on two components and the transitive closure of a small
 * directed graph.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.util.Maps;

public class SpanningTreesTest {

  @Test
  public void minimumSpanningForest() {
    // square n0-n1-n2-n3 with diagonal n0-n2, and the separate edge n4-n5
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 6);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[3]);
    Edge heavy = g.createEdge(n[3], n[0]);
    Edge diagonal = g.createEdge(n[0], n[2]);
    g.createEdge(n[4], n[5]);
    // In the square the cheapest edges are n0-n1 (1), n2-n3 (2) and the diagonal (3), which span
    // it; with n4-n5 that is 4 edges, leaving out n1-n2 (5) and n3-n0 (9).
    EdgeList tree = SpanningTrees.minimum(g, Maps.createIndexEdgeMap(new double[] {1, 5, 2, 9, 3, 4}));
    assertEquals(4, tree.size());
    assertTrue(tree.contains(diagonal));
    assertFalse(tree.contains(heavy));
  }

  @Test
  public void transitiveClosure() {
    // n0 -> n1 -> n2 -> n3, n0 -> n2
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[3]);
    g.createEdge(n[0], n[2]);
    Transitivity.transitiveClosure(g);
    // Only n0 -> n3 and n1 -> n3 are new, since n0 -> n2 already exists, so 4 + 2 = 6 edges.
    assertEquals(6, g.E());
    assertTrue(n[0].getEdgeTo(n[3]) != null);
    assertTrue(n[1].getEdgeTo(n[3]) != null);
    assertTrue(n[3].getEdgeTo(n[0]) == null);
  }
}
