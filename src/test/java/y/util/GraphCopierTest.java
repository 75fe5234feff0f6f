/*
 * Copies graphs with GraphCopier in three ways. The first is a whole copy with its registered node
 * and edge maps and the contents of a registered data provider. The second copies a node subset,
 * with the edges among it, into another graph. The third copies a graph into itself, once with a
 * provider that only answers get.
 */
package y.util;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;

public class GraphCopierTest {

  @Test
  public void copiesAGraphWithItsMapsAndProviders() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(b, c);
    NodeMap names = g.createNodeMap();
    names.set(a, "a");
    names.set(c, "c");
    EdgeMap weights = g.createEdgeMap();
    weights.setInt(ab, 7);
    NodeMap marks = g.createNodeMap();
    marks.setBool(b, true);
    g.addDataProvider("marks", marks);

    GraphCopier copier = new GraphCopier();
    // All three copy switches are on. The copy then has two registered node maps, names and marks,
    // and the test expects the names in the first.
    copier.setNodeMapCopying(true);
    copier.setEdgeMapCopying(true);
    copier.setDataProviderContentCopying(true);
    Graph copy = copier.copy(g);
    assertEquals(3, copy.N());
    assertEquals(2, copy.E());
    NodeMap[] nodeMaps = copy.getRegisteredNodeMaps();
    assertEquals(2, nodeMaps.length);
    Node a2 = copy.firstNode();
    assertEquals("a", nodeMaps[0].get(a2));
    assertEquals(7, copy.getRegisteredEdgeMaps()[0].getInt(a2.firstOutEdge()));
    DataProvider copiedMarks = copy.getDataProvider("marks");
    // marks was copied as provider content, so b's copy reads true and a's copy reads false.
    assertTrue(copiedMarks.getBool(a2.firstOutEdge().target()));
    assertFalse(copiedMarks.getBool(a2));
  }

  @Test
  public void copiesANodeSubsetIntoAGraph() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, c);
    Graph target = new Graph();
    target.createNode();
    // Only b->c and the loop c->c have both ends in {b, c}; a->b is left out. Added to the one
    // node already there, this gives 3 nodes and 2 edges. The returned list ends with c's copy,
    // which carries the loop.
    NodeList copies = new GraphCopier().copy(g, new NodeList(new Node[] {b, c}).nodes(), target);
    assertEquals(2, copies.size());
    assertEquals(3, target.N());
    assertEquals(2, target.E());
    assertTrue(copies.lastNode().firstOutEdge().isSelfLoop());

    // copying into the source graph itself
    new GraphCopier().copy(g, g);
    assertEquals(6, g.N());
    assertEquals(6, g.E());
  }

  @Test
  public void copiesIntoAGraphWithAReadOnlyProvider() {
    Graph g = new Graph();
    g.createEdge(g.createNode(), g.createNode());
    g.addDataProvider("fixed", new DataProviderAdapter() {
      public Object get(Object o) {
        return "x";
      }
    });
    GraphCopier copier = new GraphCopier();
    copier.setDataProviderContentCopying(true);
    // With a get-only provider registered, copying the content into g still runs, doubling 2 nodes
    // and 1 edge.
    copier.copy(g, g);
    assertEquals(4, g.N());
    assertEquals(2, g.E());
  }
}
