/*
 * Runs a patch router stage around an orthogonal edge router on two graphs, with activation
 * thresholds of 20 and 0, and requires every edge to pass the shared RoutedPaths check afterwards.
 * The first graph is a 6x6 lattice of nodes with extra skip edges; the second is a three-node
 * chain. It also expects doLayout to fail with an IllegalStateException when the stage wraps a
 * channel edge router.
 */
package y.layout.router;

import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.Node;
import y.layout.DefaultLayoutGraph;

public class PatchRouterStageTest {

  @Test
  public void testRoutesPatchesOverThreshold() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    // 36 nodes of 30x30, placed 80 apart, leave 50 of free space between neighbours.
    Node[][] nodes = new Node[6][6];
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 6; j++) {
        nodes[i][j] = graph.createNode();
        graph.setSize(nodes[i][j], 30, 30);
        graph.setLocation(nodes[i][j], i * 80, j * 80);
      }
    }
    // Edge count: 30 to the right neighbour, 30 to the lower one and 4 * 5 = 20 skip edges, 80 in
    // all. Each skip edge jumps two columns and one row, so its route must pass between the nodes
    // it skips.
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 6; j++) {
        if (i + 1 < 6) {
          graph.createEdge(nodes[i][j], nodes[i + 1][j]);
        }
        if (j + 1 < 6) {
          graph.createEdge(nodes[i][j], nodes[i][j + 1]);
        }
        if (i + 2 < 6 && j + 1 < 6) {
          graph.createEdge(nodes[i][j], nodes[i + 2][j + 1]);
        }
      }
    }
    PatchRouterStage stage = new PatchRouterStage(new OrthogonalEdgeRouter());
    // Both the 36 nodes and the 80 edges are well above 20.
    stage.setActivationThreshold(20);
    stage.doLayout(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      RoutedPaths.assertRouted(graph, ec.edge());
    }

    try {
      // Reaching fail() means that no IllegalStateException was thrown.
      new PatchRouterStage(new ChannelEdgeRouter()).doLayout(graph);
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void testRoutesWithZeroThreshold() {
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Node[] nodes = new Node[3];
    for (int i = 0; i < 3; i++) {
      nodes[i] = graph.createNode();
      graph.setSize(nodes[i], 30, 30);
      // Each node sits 80 right of and 40 below the one before it, so each edge needs a bend to be
      // orthogonal.
      graph.setLocation(nodes[i], i * 80, i * 40);
    }
    graph.createEdge(nodes[0], nodes[1]);
    graph.createEdge(nodes[1], nodes[2]);
    PatchRouterStage stage = new PatchRouterStage(new OrthogonalEdgeRouter());
    // With threshold 0 even this three-node graph must be routed in full.
    stage.setActivationThreshold(0);
    stage.doLayout(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      RoutedPaths.assertRouted(graph, ec.edge());
    }
  }
}
