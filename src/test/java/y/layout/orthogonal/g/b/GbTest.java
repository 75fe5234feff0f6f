/*
 * Checks the classes n, o and p of this package only by their effect on small graphs. The first
 * test expects n.b to return an order of all nodes in which every selected edge runs forward. The
 * second checks which parallel edges o.c leaves in the graph and what o.b puts into its two lists.
 * The last two run p on graphs whose blocks meet at an articulation point.
 */
package y.layout.orthogonal.g.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.layout.planar.GT;
import y.layout.planar.PlanarInformation;

public class GbTest {

  @Test
  public void sortsTopologicallyAlongSelectedEdges() {
    Graph g = new Graph();
    Node[] v = new Node[5];
    for (int i = 0; i < 5; i++) {
      v[i] = g.createNode();
    }
    g.createEdge(v[3], v[1]);
    g.createEdge(v[1], v[4]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[2], v[4]);
    // The back edge 4 -> 0 closes the cycle 0 -> 3 -> 1 -> 4 -> 0. Leaving it unselected makes the
    // selected edges acyclic, so a valid order exists, for example 0, 3, 1, 2, 4.
    Edge back = g.createEdge(v[4], v[0]);
    EdgeMap selected = g.createEdgeMap();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      selected.setBool(ec.edge(), ec.edge() != back);
    }
    NodeList order = n.b(g, selected);
    assertEquals(5, order.size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != back) {
        assertTrue(order.indexOf(ec.edge().source()) < order.indexOf(ec.edge().target()));
      }
    }
  }

  @Test
  public void mergesParallelEdgesKeepingFlaggedOnes() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    // ab2 runs b -> a, against ab1 and ab3, so the pair a, b has parallel edges in both
    // directions.
    Edge ab1 = g.createEdge(a, b), ab2 = g.createEdge(b, a), ab3 = g.createEdge(a, b);
    Edge bc1 = g.createEdge(b, c), bc2 = g.createEdge(b, c);
    EdgeMap types = g.createEdgeMap();
    EdgeMap flags = g.createEdgeMap();
    // ab2 gets type 1 and every other edge the default of a fresh map; bc2 is the only flagged
    // edge.
    types.setInt(ab2, 1);
    flags.setBool(bc2, true);
    o merger = new o(g, types, flags);
    merger.c();
    // Five edges become two: ab2 stays for the pair a, b and the flagged bc2 for b, c.
    assertEquals(2, g.edgeCount());
    assertTrue(g.contains(ab2));
    assertTrue(g.contains(bc2));
    EdgeList others = new EdgeList(), typeOne = new EdgeList();
    merger.b(new PlanarInformation(g), others, typeOne);
    // The three edges that left the graph come back in the first list, and the second list stays
    // empty.
    assertEquals(3, others.size());
    assertTrue(others.contains(ab1) && others.contains(ab3) && others.contains(bc1));
    assertTrue(typeOne.isEmpty());
    merger.b();
  }

  @Test
  public void planarizesEachBiconnectedComponent() {
    // two K5 sharing node 0, and a pendant edge
    Graph g = new Graph();
    Node[] v = new Node[9];
    for (int i = 0; i < 9; i++) {
      v[i] = g.createNode();
    }
    for (int k = 0; k < 2; k++) {
      for (int i = 0; i < 5; i++) {
        for (int j = i + 1; j < 5; j++) {
          // For k = 0 the nodes are 0..4. For k = 1, i maps to 4 + i except i = 0, which stays 0,
          // so the second K5 is 0, 5, 6, 7, 8 and shares node 0.
          g.createEdge(v[i == 0 ? 0 : 4 * k + i], v[4 * k + j]);
        }
      }
    }
    // A new node hangs off node 8 by a single edge, a bridge that forms a block of its own.
    g.createEdge(v[8], g.createNode());
    p subgraph = new p(new GT());
    // A fresh edge map with no values set.
    subgraph.c(g.createEdgeMap());
    PlanarInformation pi = new PlanarInformation(g);
    subgraph.createPlanarization(pi);
    EdgeList hidden = subgraph.getHiddenEdges();
    assertEquals(2, hidden.size());
    // one in each K5
    assertTrue(hidden.firstEdge().target().index() < 5 ^ hidden.lastEdge().target().index() < 5);
    // Two K5 plus the pendant edge make 21 edges; with 2 hidden, each of the 19 kept edges is
    // counted twice in g.
    assertEquals(2 * (21 - 2), g.edgeCount());
    assertTrue(pi.isPlanar());
    assertTrue(pi.isOuterFaceSetCorrectly());
  }

  @Test
  public void mergesComponentsAtArticulationPoint() {
    // two triangles sharing a, each with a type 1 edge out of and into a
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    g.createEdge(a, d);
    g.createEdge(d, e);
    g.createEdge(e, a);
    EdgeMap types = g.createEdgeMap();
    // Every edge gets type 1, including a -> b and a -> d out of a and c -> a and e -> a into it.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      types.setInt(ec.edge(), 1);
    }
    p subgraph = new p(new GT());
    subgraph.c(types);
    // For the two triangles joined at a, the test expects b to return an array of one entry.
    assertEquals(1, subgraph.b(new PlanarInformation(g)).length);
  }
}
