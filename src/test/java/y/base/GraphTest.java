/*
 * JUnit tests that pin down how Graph, its nodes and edges, cursors, node and edge maps, data
 * providers and listeners behave. Each test builds a small graph from scratch, so no state is
 * shared between tests. Node indices follow creation order, which lets an expected cursor walk be
 * written as a string of digits. The tests check structure after edge edits, hiding and removal,
 * how long node map values last across hide and dispose, the order in which events fire, and both
 * copy paths.
 */
package y.base;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class GraphTest {

  /**
   * Joins the target index of each edge the cursor still visits and leaves the cursor at its end.
   * With single-digit indices the string reads as the sequence: out-edges to nodes 1, 2 and 3 give
   * "123".
   */
  private static String targets(EdgeCursor ec) {
    StringBuffer sb = new StringBuffer();
    for (; ec.ok(); ec.next()) {
      sb.append(ec.edge().target().index());
    }
    return sb.toString();
  }

  @Test
  public void buildWalkAndChangeAGraph() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b), ac = g.createEdge(a, c), ad = g.createEdge(a, d);
    Edge ca = g.createEdge(c, a);
    assertEquals(4, g.N());
    assertEquals(4, g.E());
    assertEquals("123", targets(a.outEdges()));
    // Degree counts in- and out-edges: three out-edges plus the in-edge from c gives 4.
    assertEquals(4, a.degree());
    assertEquals(ca, a.getEdgeFrom(c));
    assertEquals(ac, a.getEdgeTo(c));
    assertNull(b.getEdge(c));
    assertTrue(g.containsEdge(c, a));

    // a node cursor over the neighbours, walked back and forth
    NodeCursor nc = a.neighbors();
    // The walk lists a's out-neighbours b, c and d, then the source of its one in-edge, c. So c
    // appears twice and comes last, with d just before it.
    assertEquals(4, nc.size());
    nc.toLast();
    assertEquals(c, nc.node());
    nc.prev();
    assertEquals(d, nc.node());
    assertEquals(3, new NodeList(a.successors()).size());

    // cyclic walk over the out-edges from a given edge
    EdgeCursor ec = a.outEdges(ad);
    // The cursor starts at ad, the last out-edge, so cyclicNext wraps to ab and cyclicPrev wraps
    // back to ad.
    ec.cyclicNext();
    assertEquals(ab, ec.edge());
    ec.cyclicPrev();
    assertEquals(ad, ec.edge());

    // insert before and after reference edges, move ends, reverse
    Edge ba = g.createEdge(b, null, a, ca, 0, 1);
    assertEquals(ba, a.firstInEdge());
    // Afterwards ad both leaves and enters a. It sits before ab among a's out-edges and right
    // after ca among its in-edges.
    g.changeEdge(ad, ab, ca, 1, 0);
    assertEquals(ad, a.firstOutEdge());
    assertEquals(ad, ca.nextInEdge());
    assertEquals(a, ad.target());
    // Reversal turns ab into b->a and puts it at the end of a's in-list.
    g.reverseEdge(ab);
    assertEquals(a, ab.target());
    assertEquals(ab, a.lastInEdge());
    // Moving ab to d->c takes it out of a's in-list, which leaves ba, ca and ad, so the in-degree
    // is 3.
    g.changeEdge(ab, d, c);
    assertEquals(ab, d.firstOutEdge());
    assertEquals(3, a.inDegree());
    // Changing only ca's source, with its target still a, is expected to keep ca in its place
    // right after ba.
    g.changeEdge(ca, b, a);
    assertSame(ca, ba.nextInEdge());

    // Sorts in descending order of target index. a's out-edges are now ac (target 2) and the loop
    // ad (target 0), which gives "20".
    a.sortOutEdges(new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Edge) o2).target().index() - ((Edge) o1).target().index();
      }
    });
    assertEquals("20", targets(a.outEdges()));
  }

  @Test
  public void indicesStayDenseWhenElementsLeave() {
    Graph g = new Graph();
    Node[] v = new Node[5];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    Edge e = g.createEdge(v[1], v[3]);
    Edge f = g.createEdge(v[3], v[4]);
    // removing the current element does not stop a cursor
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Hiding v4 also hides f, which touches it, while e (v1->v3) stays.
      if (n == v[0] || n == v[2] || n == v[4]) {
        g.hide(n);
      }
    }
    // The remaining nodes v1 and v3 are renumbered 0 and 1, and e becomes 0, so indices stay
    // dense.
    assertEquals(2, g.N());
    assertEquals(1, v[3].index());
    assertEquals(1, g.E());
    assertEquals(0, e.index());
    assertNull(f.getGraph());
    assertNull(v[4].getGraph());
    // Removing v1 also removes its edge e, and v3 moves down to index 0.
    g.removeNode(v[1]);
    assertNull(e.getGraph());
    assertEquals(0, v[3].index());
    // Unhiding v4 appends it at index 1 but does not bring f back; f is unhidden on its own
    // afterwards.
    g.unhide(v[4]);
    g.unhide(f);
    assertEquals(1, v[4].index());
    assertEquals(v[3], v[4].firstInEdge().source());
    assertArrayEquals(new Node[] {v[3], v[4]}, g.getNodeArray());
    g.clear();
    assertTrue(g.isEmpty());
    assertEquals(0, g.E());
  }

  @Test
  public void mapsKeepValuesAndReuseSlots() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode();
    Edge e = g.createEdge(a, b);
    List maps = new ArrayList();
    // Map i stores i - 200 for a and i + 0.5 for b, so map 9 holds -191 and 9.5.
    for (int i = 0; i < 10; i++) {
      NodeMap m = g.createNodeMap();
      m.setInt(a, i - 200);
      m.setDouble(b, i + 0.5);
      maps.add(m);
    }
    EdgeMap em = g.createEdgeMap();
    // The later set on the same edge replaces the boolean, so get returns "x".
    em.setBool(e, true);
    em.set(e, "x");
    assertEquals(-191, ((NodeMap) maps.get(9)).getInt(a));
    assertEquals(9.5, ((NodeMap) maps.get(9)).getDouble(b), 0);
    assertEquals("x", em.get(e));
    assertEquals(10, g.getRegisteredNodeMaps().length);

    // a hidden node's values survive, and a new map on a freed slot starts empty for it too
    g.hide(b);
    NodeMap old = (NodeMap) maps.get(0);
    // Map 0 is disposed while b is hidden, and the map created next is meant to take its slot.
    // Once b is unhidden, that map still reads defaults: 0.0 for b and null for a.
    g.disposeNodeMap(old);
    NodeMap fresh = g.createNodeMap();
    g.unhide(b);
    assertEquals(4.5, ((NodeMap) maps.get(4)).getDouble(b), 0);
    assertEquals(0.0, fresh.getDouble(b), 0);
    assertNull(fresh.get(a));

    // Disposing a map a second time throws IllegalStateException. Disposing it on a graph that did
    // not create it throws IllegalArgumentException.
    try {
      g.disposeNodeMap(old);
      fail();
    } catch (IllegalStateException ex) {
    }
    try {
      new Graph().disposeNodeMap(fresh);
      fail();
    } catch (IllegalArgumentException ex) {
    }
  }

  @Test
  public void dataProvidersAndEvents() {
    Graph g = new Graph();
    final List types = new ArrayList();
    // Each event's type code is recorded in firing order and the whole sequence is compared at the
    // end. Any change in which calls fire events, or in their order, fails the test.
    g.addGraphListener(new GraphListener() {
      public void onGraphEvent(GraphEvent ev) {
        types.add(new Integer(ev.getType()));
      }
    });
    Node a = g.createNode();
    Node b = g.createNode();
    Edge e = g.createEdge(a, b);
    NodeMap m = g.createNodeMap();
    m.setBool(b, true);
    // The node map is registered under "key" and read back through the data provider interface.
    g.addDataProvider("key", m);
    assertTrue(g.getDataProvider("key").getBool(b));
    assertEquals(1, g.getDataProviderKeys().length);
    g.removeDataProvider("key");
    assertNull(g.getDataProvider("key"));

    // firePreEvent and firePostEvent add their own entries around the changes made between them.
    g.firePreEvent();
    g.hide(a);
    g.unhide(a);
    // Hiding a took e with it, so e is unhidden on its own before it is reversed to b->a.
    g.unhide(e);
    g.reverseEdge(e);
    g.firePostEvent();
    assertEquals("[0, 0, 1, 12, 2, 4, 5, 3, 6, 7, 8, 9, 13]", types.toString());
    assertSame(b, g.getSource(e));
    assertSame(a, g.getTarget(g.edgeObjects().next()));
  }

  @Test
  public void copyConstructorCopiesTheChosenNodes() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    // Copying only a and b keeps just the edge between them. createCopy keeps all three edges, and
    // its first node has the one out-edge it has in the cycle.
    Graph copy = new Graph(g, new NodeList(new Node[] {a, b}).nodes());
    assertEquals(2, copy.N());
    assertEquals(1, copy.E());
    Graph whole = g.createCopy();
    assertEquals(3, whole.E());
    assertEquals(1, whole.firstNode().outDegree());
  }
}
