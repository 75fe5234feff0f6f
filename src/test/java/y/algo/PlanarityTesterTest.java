package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

public class PlanarityTesterTest {

  private static Graph bipartite(int a, int b) {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, a + b);
    for (int i = 0; i < a; i++) {
      for (int j = a; j < a + b; j++) {
        g.createEdge(n[i], n[j]);
      }
    }
    return g;
  }

  @Test
  public void completeBipartiteGraphs() {
    Graph k33 = bipartite(3, 3);
    Edge[] edges = k33.getEdgeArray();
    Node[] sources = new Node[9];
    for (int i = 0; i < 9; i++) {
      sources[i] = edges[i].source();
    }
    assertFalse(new PlanarityTester().isPlanar(k33));
    // the test reverses and hides edges while it runs, and must restore them
    assertEquals(9, k33.E());
    for (int i = 0; i < 9; i++) {
      assertSame(sources[i], edges[i].source());
    }
    assertTrue(Bipartitions.isBipartite(k33));

    assertTrue(new PlanarityTester().isPlanar(bipartite(2, 5)));
  }

  @Test
  public void cubeIsPlanarAndK5IsNot() {
    Graph cube = new Graph();
    Node[] n = GraphConnectivityTest.nodes(cube, 8);
    for (int i = 0; i < 4; i++) {
      cube.createEdge(n[i], n[(i + 1) % 4]);
      cube.createEdge(n[4 + i], n[4 + (i + 1) % 4]);
      cube.createEdge(n[i], n[4 + i]);
    }
    assertTrue(new PlanarityTester().isPlanar(cube));
    assertTrue(Bipartitions.isBipartite(cube));

    // with one diagonal of a face, the cube has an odd cycle but stays planar
    Edge diagonal = cube.createEdge(n[0], n[2]);
    assertTrue(new PlanarityTester().isPlanar(cube));
    assertFalse(Bipartitions.isBipartite(cube));
    cube.removeEdge(diagonal);

    // a diagonal through the body keeps it bipartite, with more than the 2n - 4 edges a planar
    // bipartite graph can have
    cube.createEdge(n[0], n[6]);
    assertFalse(new PlanarityTester().isPlanar(cube));

    Graph k5 = new Graph();
    Node[] m = GraphConnectivityTest.nodes(k5, 5);
    for (int i = 0; i < 5; i++) {
      for (int j = i + 1; j < 5; j++) {
        k5.createEdge(m[i], m[j]);
      }
    }
    assertFalse(new PlanarityTester().isPlanar(k5));
  }
}
