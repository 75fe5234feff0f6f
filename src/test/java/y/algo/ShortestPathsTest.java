/*
 * Checks the shortest-path routines on one graph s, a, b, t with costs indexed by edge: uniform,
 * acyclic, Dijkstra, Bellman-Ford, all pairs, one source and one sink, and k shortest paths.
 * Further tests cover parallel edges and uniform paths to several targets. setUp rebuilds the
 * graph for each test, since some tests add edges.
 */
package y.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.util.Maps;

public class ShortestPathsTest {
  private Graph g;
  private Node[] n;
  private Edge s0, s1, ab, bt, at;
  // costs by edge index: s->a 1, s->b 4, a->b 2, b->t 1, a->t 5
  private final double[] costs = {1, 4, 2, 1, 5};

  @Before
  public void setUp() {
    g = new Graph();
    n = GraphConnectivityTest.nodes(g, 4); // s, a, b, t
    s0 = g.createEdge(n[0], n[1]);
    s1 = g.createEdge(n[0], n[2]);
    ab = g.createEdge(n[1], n[2]);
    bt = g.createEdge(n[2], n[3]);
    at = g.createEdge(n[1], n[3]);
  }

  @Test
  public void uniformAcyclicAndDijkstra() {
    double[] dist = new double[4];
    ShortestPaths.uniform(g, n[0], true, dist);
    // Counting edges, a and b are one hop from s and t is two.
    assertArrayEquals(new double[] {0, 1, 1, 2}, dist, 0);
    ShortestPaths.uniform(g, n[3], true, dist);
    // Directed from t nothing leads back to s, which gets positive infinity.
    assertEquals(Double.POSITIVE_INFINITY, dist[0], 0);

    Edge[] pred = new Edge[4];
    assertTrue(ShortestPaths.acyclic(g, n[0], costs, dist, pred));
    // b is cheaper via a (1 + 2 = 3) than directly (4), and t then costs 3 + 1 = 4, against 1 + 5
    // = 6 via a -> t.
    assertArrayEquals(new double[] {0, 1, 3, 4}, dist, 0);
    assertArrayEquals(new Object[] {s0, ab, bt},
        ShortestPaths.constructEdgePath(n[0], n[3], pred).toArray());

    ShortestPaths.dijkstra(g, n[0], true, costs, dist, pred);
    assertArrayEquals(new double[] {0, 1, 3, 4}, dist, 0);
    ShortestPaths.dijkstra(g, n[3], false, costs, dist, pred);
    // Undirected from t: b 1, a 1 + 2 = 3, s 3 + 1 = 4.
    assertArrayEquals(new double[] {4, 3, 1, 0}, dist, 0);

    g.createEdge(n[3], n[0]);
    // The edge t -> s closes a cycle, so the acyclic routine returns false.
    assertFalse(ShortestPaths.acyclic(g, n[0], ShortestPaths.uniformCost(g), new double[4]));
  }

  @Test
  public void bellmanFordDetectsNegativeCycle() {
    double[] dist = new double[4];
    double[] negative = {1, 4, -2, 1, 5};
    assertTrue(ShortestPaths.bellmanFord(g, n[0], true, negative, dist));
    // b becomes 1 - 2 = -1 and t becomes -1 + 1 = 0.
    assertArrayEquals(new double[] {0, 1, -1, 0}, dist, 0);
    assertTrue(ShortestPaths.singleSource(g, n[0], false, costs, dist));
    assertArrayEquals(new double[] {0, 1, 3, 4}, dist, 0);

    g.createEdge(n[3], n[1]); // a -> b -> t -> a costs -2 + 1 - 2 = -3
    assertFalse(ShortestPaths.bellmanFord(g, n[0], true, new double[] {1, 4, -2, 1, 5, -2}, dist));
  }

  @Test
  public void allPairsAndSingleSourceSingleSink() {
    double[][] dist = new double[4][4];
    // The graph still has 4 nodes and 5 edges afterwards; a reaches t for 2 + 1 = 3 rather than 5.
    assertTrue(ShortestPaths.allPairs(g, true, costs, dist));
    assertEquals(4, g.N());
    assertEquals(5, g.E());
    assertEquals(3, dist[1][3], 0);
    assertEquals(2, dist[1][2], 0);
    assertEquals(Double.POSITIVE_INFINITY, dist[3][0], 0);

    EdgeList path = ShortestPaths.singleSourceSingleSink(g, n[0], n[3], true, costs);
    assertArrayEquals(new Object[] {s0, ab, bt}, path.toArray());
    // Directed, t cannot reach s, so the returned path is empty.
    assertTrue(ShortestPaths.singleSourceSingleSink(g, n[3], n[0], true, costs).isEmpty());
  }

  @Test
  public void kShortestPaths() {
    YList paths = ShortestPaths.kShortestPaths(g, Maps.createIndexEdgeMap(costs), n[0], n[3], 5);
    // Only three s-t paths exist, costing 4, 5 and 6, so asking for 5 returns 3 in ascending cost.
    assertEquals(3, paths.size());
    assertArrayEquals(new Object[] {s0, ab, bt}, ((EdgeList) paths.elementAt(0)).toArray());
    assertArrayEquals(new Object[] {s1, bt}, ((EdgeList) paths.elementAt(1)).toArray());
    assertArrayEquals(new Object[] {s0, at}, ((EdgeList) paths.elementAt(2)).toArray());
  }

  @Test
  public void kShortestPathsComeInCostOrder() {
    Graph h = new Graph();
    Node[] m = GraphConnectivityTest.nodes(h, 2);
    double[] w = {1, 10, 9, 8, 7}; // parallel edges, sidetracks in descending cost
    for (int i = 0; i < w.length; i++) {
      h.createEdge(m[0], m[1]);
    }
    YList paths = ShortestPaths.kShortestPaths(h, Maps.createIndexEdgeMap(w), m[0], m[1], 5);
    double[] found = new double[paths.size()];
    for (int i = 0; i < found.length; i++) {
      // Each path is a single parallel edge, so its first edge's index picks its cost from w.
      found[i] = w[((EdgeList) paths.elementAt(i)).firstEdge().index()];
    }
    assertArrayEquals(new double[] {1, 7, 8, 9, 10}, found, 0);
  }

  @Test
  public void uniformPathsToTargetsWithASharedPredecessor() {
    Graph h = new Graph();
    Node[] m = GraphConnectivityTest.nodes(h, 4); // s, p, and the targets b1, b2 after p
    Edge sp = h.createEdge(m[0], m[1]), p1 = h.createEdge(m[1], m[2]), p2 = h.createEdge(m[1], m[3]);
    NodeMap targets = Maps.createIndexNodeMap(new boolean[] {false, false, true, true});
    EdgeList edges = new EdgeList();
    NodeList nodes = new NodeList();
    // The paths to b1 and b2 share sp, which appears once among the 3 edges; the 4 nodes are s, p,
    // b1 and b2.
    ShortestPaths.findShortestUniformPaths(h, m[0], targets, true, 5, edges, nodes);
    assertEquals(4, nodes.size());
    assertEquals(3, edges.size());
    assertTrue(edges.containsAll(java.util.Arrays.asList(new Edge[] {sp, p1, p2})));
    nodes.clear();
    // Passing null for the edge list still fills the node list.
    ShortestPaths.findShortestUniformPaths(h, m[0], targets, true, 5, null, nodes);
    assertEquals(4, nodes.size());
  }
}
