package y.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

public class NodeOrdersTest {

  @Test
  public void topologicalOrderAndCycles() {
    // n2 -> n0 -> n1, n2 -> n1, n3 alone
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[2], n[0]);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[2], n[1]);

    NodeList order = NodeOrders.topological(g);
    int[] positions = new int[4];
    NodeOrders.toNodeMap(order, Maps.createIndexNodeMap(positions));
    assertTrue(positions[2] < positions[0] && positions[0] < positions[1]);
    assertEquals(4, order.size());
    assertTrue(NodeOrders.topological(g, new int[4]));
    assertTrue(GraphChecker.isAcyclic(g));
    assertTrue(Cycles.findCycle(g, true).isEmpty());

    int[] completion = new int[4];
    NodeOrders.dfsCompletion(g, completion);
    assertTrue(completion[1] < completion[0] && completion[0] < completion[2]);

    // undirected, n2 -> n0 -> n1 and n2 -> n1 form a cycle
    assertEquals(3, Cycles.findCycle(g, false).size());

    g.createEdge(n[1], n[2]);
    assertFalse(NodeOrders.topological(g, new int[4]));
    assertFalse(GraphChecker.isAcyclic(g));
    EdgeList cycle = Cycles.findCycle(g, true);
    assertEquals(3, cycle.size());
    assertEquals(cycle.lastEdge().target(), cycle.firstEdge().source());
  }

  @Test
  public void bfsLayers() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 5);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[2], n[1]);
    g.createEdge(n[1], n[3]);
    int[] layer = new int[5];
    NodeMap layerMap = Maps.createIndexNodeMap(layer);

    assertEquals(3, Bfs.getLayers(g, new NodeList(n[0]), layerMap).length);
    assertArrayEquals(new int[] {0, 1, 2, 2, -1}, layer);
    assertEquals(3, Bfs.getLayers(g, new NodeList(n[0]), true, layerMap).length);
    assertArrayEquals(new int[] {0, 1, -1, 2, -1}, layer);
    NodeList[] layers = Bfs.getLayers(g, Maps.createIndexNodeMap(new boolean[] {false, false, true, false, true}), layerMap);
    assertEquals(2, layers[0].size());
    assertArrayEquals(new int[] {2, 1, 0, 2, 0}, layer);
  }
}
