/*
 * Checks connected, biconnected and strongly connected components, reachability, and the helpers
 * that add edges to make a graph connected or biconnected. The nodes helper here is shared by the
 * other algorithm tests to create a graph's nodes in index order.
 */
package y.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

public class GraphConnectivityTest {

  /**
   * Returns the count new nodes in creation order, so n[i] has index i and index-based maps built
   * from arrays line up with it.
   */
  static Node[] nodes(Graph g, int count) {
    Node[] n = new Node[count];
    for (int i = 0; i < count; i++) {
      n[i] = g.createNode();
    }
    return n;
  }

  @Test
  public void connectedComponentsReachabilityAndMakeConnected() {
    Graph g = new Graph();
    Node[] n = nodes(g, 5);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[2], n[1]);
    g.createEdge(n[3], n[4]);

    // The edges give the components {n0, n1, n2} and {n3, n4}.
    NodeList[] components = GraphConnectivity.connectedComponents(g);
    assertEquals(2, components.length);
    assertEquals(3, components[0].size());
    assertEquals(2, components[1].size());
    assertFalse(GraphConnectivity.isConnected(g));

    boolean[] reached = new boolean[5];
    // Directed from n0, only n1 is reached, because n2's edge points into n1.
    GraphConnectivity.reachable(g, n[0], true, reached);
    assertArrayEquals(new boolean[] {true, true, false, false, false}, reached);
    GraphConnectivity.reachable(g, n[0], false, reached);
    assertArrayEquals(new boolean[] {true, true, true, false, false}, reached);

    // One added edge is enough to join the two components.
    assertEquals(1, GraphConnectivity.makeConnected(g).size());
    assertTrue(GraphConnectivity.isConnected(g));
  }

  @Test
  public void biconnectedComponentsArticulationPointsAndMakeBiconnected() {
    // two triangles sharing n2, and a pendant edge at n4
    Graph g = new Graph();
    Node[] n = nodes(g, 6);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[0]);
    g.createEdge(n[2], n[3]);
    g.createEdge(n[3], n[4]);
    g.createEdge(n[4], n[2]);
    g.createEdge(n[4], n[5]);

    EdgeMap component = Maps.createIndexEdgeMap(new int[g.E()]);
    NodeMap articulation = Maps.createIndexNodeMap(new boolean[g.N()]);
    // The blocks are the triangles {n0, n1, n2} and {n2, n3, n4} and the bridge n4-n5, so n2 and
    // n4 are the cut nodes.
    assertEquals(3, GraphConnectivity.biconnectedComponents(g, component, articulation));
    boolean[] expected = {false, false, true, false, true, false};
    for (int i = 0; i < n.length; i++) {
      assertEquals("node " + i, expected[i], articulation.getBool(n[i]));
    }
    int[] sizes = new int[3];
    EdgeList[] blocks = GraphConnectivity.biconnectedComponents(g);
    for (int i = 0; i < blocks.length; i++) {
      // Counts blocks by edge count: one bridge with 1 edge and two triangles with 3 edges give
      // {1, 0, 2}.
      sizes[blocks[i].size() - 1]++;
    }
    assertArrayEquals(new int[] {1, 0, 2}, sizes);

    assertFalse(GraphConnectivity.isBiconnected(g));
    // A single added edge removes both cut nodes.
    assertEquals(1, GraphConnectivity.makeBiconnected(g).size());
    assertTrue(GraphConnectivity.isBiconnected(g));

    // two separate triangles
    Graph two = new Graph();
    Node[] t = nodes(two, 6);
    for (int i = 0; i < 6; i++) {
      // For i = 0..5 this links 0->1, 1->2, 2->0 and 3->4, 4->5, 5->3.
      two.createEdge(t[i], t[i % 3 == 2 ? i - 2 : i + 1]);
    }
    // Two separate triangles need 2 edges, since one edge between them would leave each end node a
    // cut node.
    assertEquals(2, GraphConnectivity.makeBiconnected(two).size());
    assertTrue(GraphConnectivity.isBiconnected(two));
  }

  @Test
  public void stronglyConnectedComponents() {
    // cycle n0 -> n1 -> n2 -> n0, then n2 -> n3 and the 2-cycle n3 <-> n4, and n5 alone
    Graph g = new Graph();
    Node[] n = nodes(g, 6);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[0]);
    g.createEdge(n[2], n[3]);
    g.createEdge(n[3], n[4]);
    g.createEdge(n[4], n[3]);

    NodeMap comp = Maps.createIndexNodeMap(new int[g.N()]);
    // The components are {n0, n1, n2}, {n3, n4} and the lone n5, giving 3.
    assertEquals(3, GraphConnectivity.stronglyConnectedComponents(g, comp));
    assertEquals(comp.getInt(n[0]), comp.getInt(n[2]));
    assertEquals(comp.getInt(n[3]), comp.getInt(n[4]));
    assertTrue(comp.getInt(n[0]) != comp.getInt(n[3]));
    assertFalse(GraphConnectivity.isStronglyConnected(g));

    // n4 -> n0 leads back from {n3, n4} into the first cycle, and the edges both ways between n5
    // and n0 draw n5 in.
    g.createEdge(n[4], n[0]);
    g.createEdge(n[5], n[0]);
    g.createEdge(n[0], n[5]);
    assertTrue(GraphConnectivity.isStronglyConnected(g));
  }
}
