/*
 * Builds the upward zigzag by hand as dart pairs with FORWARD and BACKWARD states, fixed rotations
 * and a first outgoing and incoming dart per node, then runs StAugmenter.augment. The graph must
 * stay planar with a single side run, the node maps registered must match the count before
 * augment, and darts leaving the global source must be FORWARD and those leaving the global sink
 * BACKWARD.
 */
package y.layout.orthogonal.biconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.layout.planar.GT;
import y.layout.planar.PlanarInformation;

public class StAugmenterTest {

  /** Gives v the rotation of the given darts. */
  static void rotate(Node v, Edge[] darts) {
    // Sorts v's out-edges into the order of darts.
    GT.EdgeListComparator order = new GT.EdgeListComparator();
    order.setEdgeList(new EdgeList(darts));
    v.sortOutEdges(order);
  }

  @Test
  public void augmentsToStGraph() {
    // the upward zigzag s1 -> t1 <- s2 -> t2, drawn with s1, s2 below t1, t2
    Graph g = new Graph();
    Node s1 = g.createNode(), s2 = g.createNode(), t1 = g.createNode(), t2 = g.createNode();
    Edge[] up = {g.createEdge(s1, t1), g.createEdge(s2, t1), g.createEdge(s2, t2)};
    PlanarInformation pi = new PlanarInformation(g);
    EdgeSubdivisionHandler handler = new EdgeSubdivisionHandler(pi);
    Edge[] down = new Edge[3];
    for (int i = 0; i < 3; i++) {
      down[i] = pi.createReverse(up[i]);
      handler.setState(up[i], StAugmenter.FORWARD);
      handler.setState(down[i], StAugmenter.BACKWARD);
    }
    // clockwise rotations; first outgoing is the leftmost out-edge, first incoming the rightmost
    rotate(s2, new Edge[]{up[1], up[2]});
    rotate(t1, new Edge[]{down[1], down[0]});
    handler.setOutgoing(s1, up[0]);
    handler.setOutgoing(s2, up[1]);
    handler.setIncoming(t1, down[1]);
    handler.setIncoming(t2, down[2]);
    // Faces are computed only after both rotations are set, so they follow them.
    pi.calcFaces();
    int nodeMaps = g.getRegisteredNodeMaps().length;

    StAugmenter augmenter = new StAugmenter(pi, handler);
    augmenter.augment();

    assertTrue(handler.hasSingleSideRun());
    assertTrue(pi.isPlanar());
    assertEquals(nodeMaps, g.getRegisteredNodeMaps().length);
    EdgeList added = augmenter.getUpwardEdges();
    // Each edge is a dart pair, so 3 original and, say, 2 added upward edges give 2 * 5 = 10
    // darts.
    assertEquals(g.edgeCount(), 2 * (3 + added.size()));
    for (EdgeCursor ec = augmenter.getGlobalSource().outEdges(); ec.ok(); ec.next()) {
      assertEquals(StAugmenter.FORWARD, handler.getState(ec.edge()));
    }
    for (EdgeCursor ec = augmenter.getGlobalSink().outEdges(); ec.ok(); ec.next()) {
      assertEquals(StAugmenter.BACKWARD, handler.getState(ec.edge()));
    }
  }
}
