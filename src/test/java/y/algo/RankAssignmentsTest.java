/*
 * Checks rank assignment: simplex ranking with per-edge minimum lengths and weights, and simple
 * ranking that tightens the existing ranks of a chain.
 */
package y.algo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.util.Maps;

public class RankAssignmentsTest {

  /**
   * Chain n0 -> n1 -> n2 -> n3 and a detour n0 -> n4 -> n3; n4 has slack and goes to
   * the end of its heavier edge.
   */
  private static int[] simplexRanks(int weightIn, int weightOut) {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 5);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[3]);
    g.createEdge(n[0], n[4]);
    g.createEdge(n[4], n[3]);
    int[] ranks = new int[5];
    // All minimum lengths are 1, so the chain n0..n3 needs ranks 0 to 3 and there are 4 layers; n4
    // may sit at rank 1 or 2.
    int layers = RankAssignments.simplex(g, Maps.createIndexNodeMap(ranks),
        Maps.createIndexEdgeMap(new int[] {1, 1, 1, weightIn, weightOut}),
        Maps.createIndexEdgeMap(new int[] {1, 1, 1, 1, 1}));
    assertEquals(4, layers);
    return ranks;
  }

  @Test
  public void simplexHonoursMinimumLengthsAndWeights() {
    // With n4 -> n3 weighing 5, n4 goes to rank 2 to keep that edge at length 1; swapping the
    // weights moves it to 1.
    int[] ranks = simplexRanks(1, 5);
    assertEquals(0, ranks[0]);
    assertEquals(3, ranks[3]);
    assertEquals(2, ranks[4]);
    assertEquals(1, simplexRanks(5, 1)[4]);
  }

  @Test
  public void simpleMakesTreeEdgesTight() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 3);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    int[] ranks = {0, 5, 10};
    NodeMap rank = Maps.createIndexNodeMap(ranks);
    // Minimum lengths 1 and 2 pull ranks 0, 5, 10 down to 0, 1, 3, and the result is the top rank
    // plus one.
    assertEquals(4, RankAssignments.simple(g, rank, Maps.createIndexEdgeMap(new int[] {1, 2})));
    assertEquals(0, ranks[0]);
    assertEquals(1, ranks[1]);
    assertEquals(3, ranks[2]);
  }
}
