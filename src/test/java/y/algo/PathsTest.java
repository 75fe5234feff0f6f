/*
 * Checks path queries: finding one path with or without following edge direction, longest paths in
 * an acyclic graph unweighted and weighted, chains, enumeration of all paths between two nodes,
 * and longest distances from one source.
 */
package y.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.YCursor;
import y.util.Maps;

public class PathsTest {

  @Test
  public void findPathFollowsOrIgnoresDirection() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    Edge e01 = g.createEdge(n[0], n[1]);
    Edge e12 = g.createEdge(n[1], n[2]);
    Edge e32 = g.createEdge(n[3], n[2]);

    // Directed, n3 cannot be reached because e32 points away from it, so the path is empty.
    assertArrayEquals(new Object[] {e01, e12}, Paths.findPath(g, n[0], n[2], true).toArray());
    assertTrue(Paths.findPath(g, n[0], n[3], true).isEmpty());
    EdgeList undirected = Paths.findPath(g, n[0], n[3], false);
    assertArrayEquals(new Object[] {e01, e12, e32}, undirected.toArray());
    // The node path follows the undirected edge path, n3 being reached against the direction of
    // e32.
    assertArrayEquals(new Object[] {n[0], n[1], n[2], n[3]},
        Paths.constructNodePath(undirected).toArray());
  }

  @Test
  public void longestPathInDag() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    Edge e01 = g.createEdge(n[0], n[1]);
    Edge e12 = g.createEdge(n[1], n[2]);
    Edge e23 = g.createEdge(n[2], n[3]);
    Edge e03 = g.createEdge(n[0], n[3]);

    // Unweighted, the three-edge route beats the direct e03, and the graph keeps its 4 nodes and 4
    // edges.
    assertArrayEquals(new Object[] {e01, e12, e23}, Paths.findLongestPath(g).toArray());
    assertEquals(4, g.N());
    assertEquals(4, g.E());

    EdgeMap weights = Maps.createIndexEdgeMap(new int[] {1, 1, 1, 5});
    // With e03 weighing 5 against 1 + 1 + 1 = 3 for the chain, the single edge becomes the longest
    // path.
    assertArrayEquals(new Object[] {e03}, Paths.findLongestPath(g, weights).toArray());
  }

  @Test
  public void allChains() {
    // chain n0 -> n1 -> n2 -> n3 whose ends branch off to n4 and n5
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 6);
    Edge e01 = g.createEdge(n[0], n[1]);
    Edge e12 = g.createEdge(n[1], n[2]);
    Edge e23 = g.createEdge(n[2], n[3]);
    g.createEdge(n[0], n[4]);
    g.createEdge(n[3], n[5]);
    g.createEdge(n[3], n[4]);

    // Only the edges through n1 and n2 form a directed chain; n4 has two in-edges and no out-edge.
    EdgeList[] chains = Paths.findAllChains(g, true);
    assertEquals(1, chains.length);
    assertArrayEquals(new Object[] {e01, e12, e23}, chains[0].toArray());
  }

  @Test
  public void allPathsBetweenTwoNodes() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 5);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[3]);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[2], n[3]);
    g.createEdge(n[0], n[3]);
    Edge off = g.createEdge(n[3], n[4]);

    // The paths are n0-n1-n3, n0-n2-n3 and n0-n3; directed, none lead back from n3.
    assertEquals(3, Paths.findAllPaths(g, n[0], n[3], true).length);
    assertEquals(0, Paths.findAllPaths(g, n[3], n[0], true).length);
    int count = 0;
    // The cursor yields the same three paths one at a time.
    for (YCursor c = Paths.findAllPathsCursor(g, n[0], n[3], true); c.ok(); c.next()) {
      count++;
    }
    assertEquals(3, count);

    EdgeMap onPath = Maps.createIndexEdgeMap(new boolean[g.E()]);
    // This overload marks edges that lie on some path: n0 -> n1 is marked, while n3 -> n4 leads
    // past the target and is not.
    Paths.findAllPaths(g, n[0], n[3], onPath);
    assertTrue(onPath.getBool(g.firstEdge()));
    assertFalse(onPath.getBool(off));
  }

  @Test
  public void longestPathsLeaveUnreachedNodesOut() {
    // n1 can't be reached from n0, but its heavy edge leads into n2
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[1], n[3]);
    double[] dist = new double[4];
    Paths.findLongestPaths(g, n[0], Maps.createIndexEdgeMap(new double[] {1, 200, 1}),
        Maps.createIndexNodeMap(dist), Maps.createIndexEdgeMap(new boolean[] {true, true, true}));
    // n2 gets 1 through n0, not 200 through the unreached n1, and the unreached n1 and n3 hold the
    // value this call gives them.
    assertArrayEquals(new double[] {0, -100, 1, -100}, dist, 0);
  }
}
