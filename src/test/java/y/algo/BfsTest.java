/*
 * Checks breadth-first layering on the edges 0->1, 2->1 and 1->3. Layers are counted undirected
 * and directed from a single start, and from a start set given as a boolean node map, with each
 * node's layer written into an int array and -1 for nodes that are never reached.
 */
package y.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.Maps;

public class BfsTest {

  @Test
  public void layers() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 5);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[2], n[1]);
    g.createEdge(n[1], n[3]);
    int[] layer = new int[5];
    NodeMap layerMap = Maps.createIndexNodeMap(layer);

    // Undirected from n0, n1 is in layer 1 and both n2 and n3 are in layer 2, so there are 3
    // layers and the isolated n4 keeps -1.
    assertEquals(3, Bfs.getLayers(g, new NodeList(n[0]), layerMap).length);
    assertArrayEquals(new int[] {0, 1, 2, 2, -1}, layer);
    // Directed, n2 cannot be reached because its only edge points into n1, so its layer becomes
    // -1.
    assertEquals(3, Bfs.getLayers(g, new NodeList(n[0]), true, layerMap).length);
    assertArrayEquals(new int[] {0, 1, -1, 2, -1}, layer);
    // The start set is n2 and n4, which form layer 0; n1 follows in layer 1, and n0 and n3 in
    // layer 2.
    NodeList[] layers = Bfs.getLayers(g, Maps.createIndexNodeMap(new boolean[] {false, false, true, false, true}), layerMap);
    assertEquals(2, layers[0].size());
    assertArrayEquals(new int[] {2, 1, 0, 2, 0}, layer);
  }
}
