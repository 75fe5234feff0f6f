/*
 * Checks grouping of nodes on two 4-cliques joined by a single bridge: edge-betweenness clustering
 * through its two overloads, the modularity measure and grouping by biconnected component. Each
 * test gets a fresh graph from setUp, and the clustering tests check that the graph is left with
 * its 13 edges.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.util.Maps;

public class GroupsTest {
  private Graph g;
  private Node[] n;

  /** Two 4-cliques n0..n3 and n4..n7 joined by the edge n3-n4. */
  @Before
  public void setUp() {
    g = new Graph();
    n = GraphConnectivityTest.nodes(g, 8);
    for (int c = 0; c < 8; c += 4) {
      for (int i = c; i < c + 4; i++) {
        for (int j = i + 1; j < c + 4; j++) {
          g.createEdge(n[i], n[j]);
        }
      }
    }
    g.createEdge(n[3], n[4]);
  }

  @Test
  public void edgeBetweennessClusteringSplitsAtTheBridge() {
    int[] ids = new int[8];
    NodeMap groups = Maps.createIndexNodeMap(ids);

    // With between 1 and 8 groups allowed the bridge is cut, giving two groups; i / 4 * 4 maps
    // nodes 0 to 3 onto n0 and 4 to 7 onto n4.
    assertEquals(2, Groups.edgeBetweennessClustering(g, groups, false, 1, 8, null));
    for (int i = 0; i < 8; i++) {
      assertEquals("node " + i, ids[i / 4 * 4], ids[i]);
    }
    assertTrue(ids[0] != ids[4]);
    // 6 + 6 clique edges plus the bridge make 13, so the clustering leaves the graph's edges as it
    // found them.
    assertEquals(13, g.E());

    assertEquals(2, Groups.edgeBetweennessClustering(g, groups, 0.5, 0, Integer.MAX_VALUE, false));
    // A minimum of 3 groups forces a split inside a clique.
    assertTrue(Groups.edgeBetweennessClustering(g, groups, false, 3, 8, null) >= 3);
    // A maximum of 1 group keeps all eight nodes together.
    assertEquals(1, Groups.edgeBetweennessClustering(g, groups, 0.1, 0, 1, false));
    assertEquals(ids[0], ids[7]);
    assertEquals(13, g.E());
  }

  @Test
  public void modularityCountsIntraEdgesAtBothEnds() {
    NodeMap groups = Maps.createIndexNodeMap(new int[] {0, 0, 0, 0, 1, 1, 1, 1});
    // per clique: 6 of the 13 edges inside, less ((2 * 6 + 1) / 26)^2
    assertEquals(12 / 13.0 - 0.5, EdgeMeasure.modularity().measure(g.getEdgeArray(), groups, 2), 1e-9);
  }

  @Test
  public void biconnectedComponentGrouping() {
    // A node with no edges gets a group of its own, apart from either clique.
    Node lone = g.createNode();
    NodeMap groups = g.createNodeMap();
    Groups.biconnectedComponentGrouping(g, groups);
    assertEquals(groups.get(n[0]), groups.get(n[2]));
    assertEquals(groups.get(n[5]), groups.get(n[7]));
    assertFalse(groups.get(n[0]).equals(groups.get(n[5])));
    assertFalse(groups.get(lone).equals(groups.get(n[0])));
    assertFalse(groups.get(lone).equals(groups.get(n[5])));
  }
}
