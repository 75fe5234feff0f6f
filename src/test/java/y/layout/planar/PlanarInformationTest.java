/*
 * Checks PlanarInformation together with GT, SimpleEdgeRouter and SelfLoopTool. The first test
 * hides edges of K6, inserts them back through extra nodes, reroutes and recovers them, and
 * finally disposes the twins. The second hides a self-loop before GT runs, puts it back, and
 * splits a face with a new diagonal, checking face counts at each step.
 */
package y.layout.planar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;

public class PlanarInformationTest {

  @Test
  public void insertsHiddenEdgesAcrossFacesAndRecoversThem() {
    Graph g = GTTest.complete(6);
    PlanarInformation pi = new PlanarInformation(g);
    GT gt = new GT();
    gt.createPlanarization(pi);
    // A separate list of the hidden edges, taken before the router runs.
    EdgeList hidden = new EdgeList(gt.getHiddenEdges().edges());
    assertFalse(hidden.isEmpty());

    SimpleEdgeRouter router = new SimpleEdgeRouter(pi);
    router.insertEdges(hidden);
    assertTrue(pi.isPlanar());
    assertEquals(2, g.nodeCount() - g.edgeCount() / 2 + pi.faceList.size());
    // Every node beyond K6's six was added by the insertion; K6 is not planar, so at least one is
    // expected.
    int crossings = g.nodeCount() - 6;
    assertTrue(crossings > 0);
    for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
      EdgeCursor path = pi.getCurrentPath(ec.edge());
      // An inserted edge still present in g must have a path of at most one edge.
      assertFalse(g.contains(ec.edge()) && path.size() > 1);
      path.toFirst();
      // The path's first edge starts at the hidden edge's source and its last edge ends at its
      // target, whatever lies between.
      assertSame(ec.edge().source(), path.edge().source());
      path.toLast();
      assertSame(ec.edge().target(), path.edge().target());
    }

    router.rerouteEdges(-1, new EdgeList());
    assertTrue(pi.isPlanar());
    // Rerouting may not raise the number of extra nodes.
    assertTrue(g.nodeCount() - 6 <= crossings);

    pi.doEdgeRecovery();
    assertEquals(6, g.nodeCount());
    // The 15 edges of K6 are back, each counted twice: 30.
    assertEquals(30, g.edgeCount());
    pi.dispose();
    // dispose leaves each edge once: 15 = 6 * 5 / 2, and every node again neighbors all 5 others.
    assertEquals(15, g.edgeCount());
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      assertEquals(5, nc.node().neighbors().size());
    }
  }

  @Test
  public void splitsFacesAndKeepsSelfLoops() {
    // a square a-b-c-d with a self-loop at a
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    Edge da = g.createEdge(d, a);
    Edge loop = g.createEdge(a, a);
    PlanarInformation pi = new PlanarInformation(g);
    SelfLoopTool loops = new SelfLoopTool(pi);
    loops.hideSelfLoops();
    new GT().createPlanarization(pi);
    // The square without its loop has two faces, inside and outside.
    assertEquals(2, pi.faceList.size());
    loops.reinsertSelfLoops();
    assertTrue(pi.isPlanar());
    // The reinserted loop adds a third face.
    assertEquals(3, pi.faceList.size());
    // The reverse of the loop's reverse is the loop itself.
    assertSame(loop, pi.getReverse(pi.getReverse(loop)));

    // the diagonal a-c through the face to the left of d->a
    Face face = pi.faceOf(da);
    Edge atC = null;
    for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
      if (ec.edge().target() == c) {
        atC = ec.edge();
      }
    }
    Edge diagonal = g.createEdge(a, c);
    // splitFace gets the face, the new diagonal, the face's edge into c and d -> a, and replaces
    // the old face with the two it returns.
    Face[] faces = pi.splitFace(face, diagonal, atC, da);
    assertEquals(2, faces.length);
    assertNotSame(faces[0], faces[1]);
    assertSame(faces[0], pi.faceOf(diagonal));
    assertSame(faces[1], pi.faceOf(pi.getReverse(diagonal)));
    // Three faces, one of them split in two: 4.
    assertEquals(4, pi.faceList.size());
    assertFalse(pi.faceList.contains(face));
    assertTrue(pi.isPlanar());
  }
}
