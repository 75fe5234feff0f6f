/*
 * Checks sorting nodes by degree and by an int key, both ascending.
 */
package y.algo;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.util.Maps;

public class SortingTest {

  @Test
  public void sortsNodesByDegreeAndByIntKey() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[0], n[3]);
    g.createEdge(n[2], n[3]);
    // Degrees are n0 3, n1 1, n2 2, n3 2; the tie n2, n3 keeps index order.
    assertArrayEquals(new Node[] {n[1], n[2], n[3], n[0]}, Sorting.sortNodesByDegree(g));
    // Keys 3, 7, 0, 3 give n2 (0), then n0 and n3 (3), then n1 (7).
    assertArrayEquals(new Node[] {n[2], n[0], n[3], n[1]},
        Sorting.sortNodesByIntKey(g, Maps.createIndexNodeMap(new int[] {3, 7, 0, 3})));
  }
}
