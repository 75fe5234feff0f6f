/*
 * Checks that vertex orders and the upward planarizer respect edges marked TOP. assertUpward asks
 * a VertexOrder for an order of the graph's nodes and checks that every TOP edge runs forward in
 * it. The tests mark edge states through data providers on a K3,3 from PlanarEmbedderTest or on a
 * small fan. They then run MinDegreeVertexOrder, UpwardVertexOrder and UpwardPlanarizer against
 * those states, and the planarizer test reuses one instance on two fresh graphs.
 */
package y.layout.orthogonal.biconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.layout.planar.PlanarInformation;
import y.layout.planar.VertexOrder;
import y.util.DataProviderAdapter;
import y.util.DataProviders;

public class UpwardPlanarizerTest {

  /** Checks that order holds each node once and every upward edge's source before its target. */
  static void assertUpward(Graph g, DataProvider states, VertexOrder vertexOrder) {
    // The graph is handed over before computeVertexOrder fills the list.
    vertexOrder.setGraph(g);
    NodeList order = new NodeList();
    vertexOrder.computeVertexOrder(order);
    // The order must hold as many entries as the graph has nodes.
    assertEquals(g.nodeCount(), order.size());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // Only edges whose state is TOP constrain the order; an edge with any other state may run
      // either way.
      if (states.getInt(ec.edge()) == EdgeSubdivisionHandler.TOP) {
        assertTrue(order.indexOf(ec.edge().source()) < order.indexOf(ec.edge().target()));
      }
    }
  }

  @Test
  public void vertexOrdersKeepUpwardEdges() {
    Node[] a = new Node[3], b = new Node[3];
    Graph g = PlanarEmbedderTest.k33(a, b);
    // The provider below gives NONE to every edge ending at top and TOP to all others, so this
    // extra edge b[2] -> a[0] is TOP while any edge into b[2] is left free.
    g.createEdge(b[2], a[0]);
    final Node top = b[2];
    DataProvider states = new DataProviderAdapter() {
      public int getInt(Object e) {
        return ((y.base.Edge) e).target() == top ? EdgeSubdivisionHandler.NONE : EdgeSubdivisionHandler.TOP;
      }
    };
    MinDegreeVertexOrder minDegree = new MinDegreeVertexOrder();
    minDegree.setEdgeValues(states);
    assertUpward(g, states, minDegree);

    UpwardVertexOrder upward = new UpwardVertexOrder();
    upward.setEdgeValues(states);
    // A fresh edge map, with no direction values set by the test.
    upward.setEdgeDirections(g.createEdgeMap());
    assertUpward(g, states, upward);
  }

  @Test
  public void planarizesAnotherGraphWithItsOwnOuterFace() {
    UpwardPlanarizer planarizer = new UpwardPlanarizer();
    // One planarizer runs twice, each run with a new graph, PlanarInformation and
    // EdgeSubdivisionHandler, so the second run shows whether state from the first leaks over.
    for (int run = 0; run < 2; run++) {
      Node[] a = new Node[3], b = new Node[3];
      Graph g = PlanarEmbedderTest.k33(a, b);
      PlanarInformation pi = new PlanarInformation(g);
      EdgeSubdivisionHandler types = new EdgeSubdivisionHandler(pi);
      planarizer.setEdgeTypes(types);
      planarizer.setEdgeDirections(g.createEdgeMap());
      planarizer.createPlanarization(pi);
      // K3,3 is not planar, and the test expects exactly one hidden edge in each run.
      assertEquals(1, planarizer.getHiddenEdges().size());
      assertTrue(pi.isPlanar());
      assertTrue(pi.isOuterFaceSetCorrectly());
    }
  }

  @Test
  public void vertexOrderPlacesNodeWithTwoMarkedEdgesOnce() {
    Graph g = new Graph();
    Node s = g.createNode(), t1 = g.createNode(), t2 = g.createNode();
    g.createEdge(s, t1);
    g.createEdge(s, t2);
    // Every edge reads TOP, so s must come before both t1 and t2 and still appear only once.
    DataProvider states = DataProviders.createConstantDataProvider(new Integer(EdgeSubdivisionHandler.TOP));
    UpwardVertexOrder upward = new UpwardVertexOrder();
    upward.setEdgeValues(states);
    upward.setEdgeDirections(DataProviders.createConstantDataProvider(Boolean.TRUE));
    assertUpward(g, states, upward);
  }
}
