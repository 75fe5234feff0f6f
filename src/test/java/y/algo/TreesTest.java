package y.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;

public class TreesTest {

  @Test
  public void directTreeReversesEdgesTowardsTheRoot() {
    // n1 <- n0 -> n2 <- n3: n0 is the first node without in-edges
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[0], n[2]);
    Edge e32 = g.createEdge(n[3], n[2]);
    assertTrue(Trees.isTree(g));
    assertTrue(GraphChecker.isTree(g));
    assertFalse(Trees.isRootedTree(g));

    EdgeList reversed = Trees.directTree(g);
    assertArrayEquals(new Object[] {e32}, reversed.toArray());
    assertSame(n[2], e32.source());
    assertTrue(Trees.isRootedTree(g));
    assertSame(n[0], Trees.getRoot(g));

    Trees.directTree(g, n[3]);
    assertSame(n[3], Trees.getRoot(g));
    assertTrue(Trees.isRootedTree(g));

    g.createEdge(n[1], n[3]);
    assertFalse(Trees.isTree(g));
  }

  @Test
  public void treeNodesHangingOffTheRestOfTheGraph() {
    // cycle n0 -> n1 -> n2 -> n0, subtree n1 -> n3 -> {n4, n5} with a self-loop at n5,
    // and n6 -> n0 that has an in-edge from n0 too
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 7);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[0]);
    Edge e13 = g.createEdge(n[1], n[3]);
    Edge e34 = g.createEdge(n[3], n[4]);
    Edge e35 = g.createEdge(n[3], n[5]);
    g.createEdge(n[5], n[5]);
    g.createEdge(n[0], n[6]);
    g.createEdge(n[6], n[0]);

    NodeList[] trees = Trees.getTreeNodes(g);
    assertEquals(1, trees.length);
    assertSame(n[1], trees[0].firstNode());
    assertEquals(4, trees[0].size());
    EdgeList[] edges = Trees.getTreeEdges(g, trees);
    assertEquals(3, edges[0].size());
    assertTrue(edges[0].contains(e13) && edges[0].contains(e34) && edges[0].contains(e35));

    // undirected, n6 hangs off n0 by two edges and stays in the core
    NodeList[] undirected = Trees.getUndirectedTreeNodes(g);
    assertEquals(1, undirected.length);
    assertSame(n[1], undirected[0].firstNode());
    assertEquals(4, undirected[0].size());

    Graph path = new Graph();
    Node[] p = GraphConnectivityTest.nodes(path, 3);
    path.createEdge(p[0], p[1]);
    path.createEdge(p[1], p[2]);
    assertEquals(3, Trees.getTreeNodes(path)[0].size());
    assertSame(p[0], Trees.getTreeNodes(path)[0].firstNode());
    assertEquals(3, Trees.getUndirectedTreeNodes(path)[0].size());
  }
}
