package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

public class TreesTest {

  @Test
  public void rootedTreeNeedsOneInEdgeANode() {
    // n1 <- n0 -> n2 <- n3: a tree, but n2 has two in-edges
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[3], n[2]);
    assertFalse(Trees.isRootedTree(g));
    g.reverseEdge(n[3].firstOutEdge());
    assertTrue(Trees.isRootedTree(g));
  }

  @Test
  public void undirectedTreeNodesHangOffTheRestOfTheGraph() {
    // cycle n0 -> n1 -> n2 -> n0, subtree n1 -> n3 -> {n4, n5} with a self-loop at n5,
    // and n6 -> n0 that has an in-edge from n0 too
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 7);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[0]);
    g.createEdge(n[1], n[3]);
    g.createEdge(n[3], n[4]);
    g.createEdge(n[3], n[5]);
    g.createEdge(n[5], n[5]);
    g.createEdge(n[0], n[6]);
    g.createEdge(n[6], n[0]);

    // n6 hangs off n0 by two edges and stays in the core
    NodeList[] undirected = Trees.getUndirectedTreeNodes(g);
    assertEquals(1, undirected.length);
    assertSame(n[1], undirected[0].firstNode());
    assertEquals(4, undirected[0].size());

    Graph path = new Graph();
    Node[] p = GraphConnectivityTest.nodes(path, 3);
    path.createEdge(p[0], p[1]);
    path.createEdge(p[1], p[2]);
    assertEquals(3, Trees.getUndirectedTreeNodes(path)[0].size());
  }
}
