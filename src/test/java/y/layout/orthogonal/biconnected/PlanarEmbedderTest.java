/*
 * Runs PlanarEmbedder on K3,3 with every edge set to TOP, plus a parallel TOP edge, an edge with
 * no state set and a self-loop. embed must leave a planar embedding in which each of the twelve
 * edges maps to a path with its direction, and at each node the darts of each direction form one
 * run. dispose must then restore six nodes and twelve edges.
 */
package y.layout.orthogonal.biconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.planar.PlanarInformation;

public class PlanarEmbedderTest {

  /** K3,3 directed from the first three nodes to the last three */
  static Graph k33(Node[] a, Node[] b) {
    Graph g = new Graph();
    for (int i = 0; i < 3; i++) {
      a[i] = g.createNode();
      b[i] = g.createNode();
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        g.createEdge(a[i], b[j]);
      }
    }
    return g;
  }

  @Test
  public void embedsDagUpwardWithHiddenEdgesReinserted() {
    Node[] a = new Node[3], b = new Node[3];
    Graph g = k33(a, b);
    EdgeSubdivisionHandler directions = new EdgeSubdivisionHandler(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      directions.setState(ec.edge(), EdgeSubdivisionHandler.TOP);
    }
    directions.setState(g.createEdge(a[0], b[0]), EdgeSubdivisionHandler.TOP);
    g.createEdge(b[0], b[1]);
    g.createEdge(a[1], a[1]);
    EdgeList edges = new EdgeList(g.edges());

    PlanarInformation pi = new PlanarInformation(g);
    PlanarEmbedder embedder = new PlanarEmbedder();
    embedder.setPlanarInformation(pi);
    embedder.setDirections(directions);
    embedder.setEdgeLabels(g.createEdgeMap());
    embedder.setNodeLabels(g.createNodeMap());
    embedder.embed();

    assertTrue(pi.isPlanar());
    assertTrue(pi.isOuterFaceSetCorrectly());
    // More than six nodes means embed added nodes, which dispose must remove again.
    assertTrue(g.nodeCount() > 6);
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      EdgeCursor path = pi.getCurrentPath(ec.edge());
      path.toFirst();
      assertSame(ec.edge().source(), path.edge().source());
      for (; path.ok(); path.next()) {
        assertEquals(directions.getState(ec.edge()), directions.getState(path.edge()));
      }
      path.toLast();
      assertSame(ec.edge().target(), path.edge().target());
    }
    // upward: at each node the darts up and the darts down form one run each
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      int switches = 0;
      EdgeCursor ec = nc.node().outEdges();
      // Comparing each dart with its cyclic successor also counts the wrap from last to first.
      // States A, A, B, B give 2 switches, and A, B, A, B give 4. Darts with state 0 are skipped.
      for (int i = ec.size(); i > 0; i--) {
        int state = directions.getState(ec.edge());
        ec.cyclicNext();
        if (state != 0 && directions.getState(ec.edge()) != 0 && state != directions.getState(ec.edge())) {
          switches++;
        }
      }
      assertTrue(switches <= 2);
    }
    embedder.dispose();
    assertEquals(6, g.nodeCount());
    assertEquals(edges.size(), g.edgeCount());
  }
}
