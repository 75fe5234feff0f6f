/*
 * Tests OrthogonalEdgeRouter on small graphs made with node, which places 30-high nodes of a given
 * width. The tests cover parallel edges and a self-loop, port constraints and candidates, routing
 * limited by selection through setSphereOfAction, bus descriptors, and a zero minimum distance.
 * RoutedPaths.assertRouted checks each edge the router should handle, and comparing the string
 * form of a path shows that an edge was left as it was.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;

public class OrthogonalEdgeRouterTest {

  /**
   * A fresh graph for each test instance.
   */
  DefaultLayoutGraph graph = new DefaultLayoutGraph();

  Node node(double x, double y, double w) {
    Node n = graph.createNode();
    graph.setSize(n, w, 30);
    // The location is the upper left corner, so the node spans x to x + w and y to y + 30, the
    // same bounds side relies on.
    graph.setLocation(n, x, y);
    return n;
  }

  /** Node s (100, 0) 60 wide, three such nodes 150 below it and an edge from s to each. */
  Edge[] fan() {
    Node s = node(100, 0, 60);
    Node[] t = {node(0, 150, 60), node(100, 150, 60), node(200, 150, 60)};
    // s spans x 100..160 and y 0..30, so its center is (130, 15); the targets start at x 0, 100
    // and 200.
    return new Edge[]{graph.createEdge(s, t[0]), graph.createEdge(s, t[1]), graph.createEdge(s, t[2])};
  }

  /** The side of the node that the point lies on: 0 top, 1 bottom, 2 left, 3 right. */
  int side(Node v, YPoint p) {
    // Top and bottom are tested first, so a corner point counts as top or bottom; a point matching
    // none of the first three gives 3.
    return p.y == graph.getY(v) ? 0 : p.y == graph.getY(v) + 30 ? 1 : p.x == graph.getX(v) ? 2 : 3;
  }

  @Test
  public void testAllEdgesRoutedAroundNodes() {
    Node a = node(0, 0, 30);
    // This unnamed node sits between a and b on their row, so a straight a -> b line would run
    // through it.
    node(100, 0, 30);
    Node b = node(200, 0, 30);
    Node c = node(100, 150, 30);
    Edge[] edges = {graph.createEdge(a, b), graph.createEdge(a, b), graph.createEdge(a, c),
        graph.createEdge(b, c), graph.createEdge(c, c)};
    new OrthogonalEdgeRouter().doLayout(graph);
    for (int i = 0; i < edges.length; i++) {
      RoutedPaths.assertRouted(graph, edges[i]);
    }
    // The two parallel edges a -> b must get different paths.
    assertFalse(graph.getPathList(edges[0]).equals(graph.getPathList(edges[1])));
    // The self-loop at c must leave and enter on different sides.
    assertTrue(side(c, graph.getSourcePointAbs(edges[4])) != side(c, graph.getTargetPointAbs(edges[4])));
  }

  @Test
  public void testPortConstraintsAndCandidates() {
    Edge[] edges = fan();
    Node s = edges[0].source();
    EdgeMap constraints = graph.createEdgeMap();
    for (int i = 0; i < 3; i++) {
      // Every fan edge must leave s at the bottom; only edge 1 gets true as the strong flag.
      constraints.set(edges[i], PortConstraint.create(PortConstraint.SOUTH, i == 1));
    }
    // Offset (10, 15) from s's center (130, 15) is (140, 30), on the bottom, and the strong
    // constraint is expected to keep exactly this point.
    graph.setSourcePointRel(edges[1], new YPoint(10, 15));
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);

    // candidates: leave u to the west although v lies east, enter v at the middle of its bottom
    Node u = node(400, 0, 30);
    Node v = node(500, 0, 30);
    Edge uv = graph.createEdge(u, v);
    EdgeMap sourceCandidates = graph.createEdgeMap();
    EdgeMap targetCandidates = graph.createEdgeMap();
    sourceCandidates.set(uv, Arrays.asList(new Object[]{PortCandidate.createCandidate(PortConstraint.WEST)}));
    // Offset (0, 15) from v's center (515, 15) is (515, 30), the middle of v's bottom side.
    targetCandidates.set(uv, Arrays.asList(new Object[]{PortCandidate.createCandidate(0, 15, PortConstraint.SOUTH)}));
    graph.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, sourceCandidates);
    graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, targetCandidates);

    new OrthogonalEdgeRouter().doLayout(graph);
    double[] xs = new double[3];
    for (int i = 0; i < 3; i++) {
      RoutedPaths.assertRouted(graph, edges[i]);
      assertEquals(1, side(s, graph.getSourcePointAbs(edges[i])));
      xs[i] = graph.getSourcePointAbs(edges[i]).x;
    }
    // the strong constraint keeps its port, the weak ones are spread beside it
    assertEquals(new YPoint(140, 30), graph.getSourcePointAbs(edges[1]));
    assertTrue(xs[0] != xs[1] && xs[1] != xs[2] && xs[0] != xs[2]);
    RoutedPaths.assertRouted(graph, uv);
    // Side 2 is the left side, the west port that u's candidate asks for.
    assertEquals(2, side(u, graph.getSourcePointAbs(uv)));
    assertEquals(new YPoint(515, 30), graph.getTargetPointAbs(uv));
  }

  @Test
  public void testSelectedEdgesAndNodes() {
    Node a = node(0, 0, 30);
    node(100, 0, 30);
    Node b = node(200, 0, 30);
    Node c = node(0, 150, 30);
    Edge e1 = graph.createEdge(a, b);
    Edge e2 = graph.createEdge(a, b);
    Edge e3 = graph.createEdge(a, c);
    EdgeMap selectedEdges = graph.createEdgeMap();
    selectedEdges.setBool(e1, true);
    graph.addDataProvider(Layouter.SELECTED_EDGES, selectedEdges);
    String straight = graph.getPathList(e2).toString();
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    // With value 2 the test expects only e1, marked in SELECTED_EDGES, to be routed, while e2
    // keeps its path.
    router.setSphereOfAction((byte) 2);
    router.doLayout(graph);
    RoutedPaths.assertRouted(graph, e1);
    assertEquals(straight, graph.getPathList(e2).toString());

    // the edges at selected node b, but not e3
    NodeMap selectedNodes = graph.createNodeMap();
    selectedNodes.setBool(b, true);
    graph.addDataProvider(Layouter.SELECTED_NODES, selectedNodes);
    straight = graph.getPathList(e3).toString();
    // With value 4 the edges at b, marked in SELECTED_NODES, are routed; e3 runs from a to c and
    // keeps its path.
    router.setSphereOfAction((byte) 4);
    router.doLayout(graph);
    RoutedPaths.assertRouted(graph, e2);
    assertEquals(straight, graph.getPathList(e3).toString());

    router.setSphereOfAction((byte) 2);
    // A key with no data provider registered makes doLayout throw IllegalStateException.
    router.setSelectedEdgesDpKey("no such key");
    try {
      router.doLayout(graph);
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void testBuses() {
    Edge[] edges = fan();
    EdgeMap buses = graph.createEdgeMap();
    for (int i = 0; i < 3; i++) {
      // All three fan edges share one bus descriptor id.
      buses.set(edges[i], new BusDescriptor("bus"));
    }
    Edge fixed = graph.createEdge(edges[0].target(), edges[2].target());
    // fixed gets its own descriptor with true as the second argument, and the test expects its
    // path to stay unchanged.
    buses.set(fixed, new BusDescriptor("fixed", true));
    String straight = graph.getPathList(fixed).toString();
    graph.addDataProvider(OrthogonalEdgeRouter.BUS_DESCRIPTOR_DPKEY, buses);
    new OrthogonalEdgeRouter().doLayout(graph);
    // the edges of the bus leave s at one port, which is not spread, and share a segment
    for (int i = 0; i < 3; i++) {
      RoutedPaths.assertRouted(graph, edges[i]);
      assertEquals(graph.getSourcePointAbs(edges[1]), graph.getSourcePointAbs(edges[i]));
    }
    // The second points of edges 0 and 2 match, so both leave the common port along one shared
    // segment.
    assertEquals(graph.getPathList(edges[0]).elementAt(1), graph.getPathList(edges[2]).elementAt(1));
    assertEquals(straight, graph.getPathList(fixed).toString());
  }

  /** With no minimum distance there is no room for spare tracks; the routing still ends. */
  @Test(timeout = 10000)
  public void testZeroMinimumDistance() {
    Node a = node(379, 1, 30);
    Edge[] edges = {graph.createEdge(a, node(133, 138, 30)), graph.createEdge(a, node(615, 19, 30))};
    node(251, 12, 30);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    // No minimum distance; the 10000 ms timeout fails the test if routing never ends.
    router.setMinimumDistance(0);
    router.doLayout(graph);
    for (int i = 0; i < edges.length; i++) {
      RoutedPaths.assertRouted(graph, edges[i]);
    }
  }
}
