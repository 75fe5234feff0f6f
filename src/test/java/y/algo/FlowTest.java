/*
 * Checks maximum flow and minimum-cost flow on a four-node network, s = n0, a = n1, b = n2, t =
 * n3, using int capacities and costs indexed by edge. The same flow array is filled by both
 * solvers in turn. A second test covers zero costs, a null potential map and an empty graph.
 */
package y.algo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;
import y.util.Maps;

public class FlowTest {

  @Test
  public void maxFlowAndMinCostFlow() {
    // s -> a (3), s -> b (3), a -> b (1), a -> t (2), b -> t (3)
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[0], n[2]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[1], n[3]);
    g.createEdge(n[2], n[3]);
    EdgeMap capacity = Maps.createIndexEdgeMap(new int[] {3, 3, 1, 2, 3});
    int[] flow = new int[5];
    // The edges into t carry 2 + 3 = 5, which also limits the flow, so the maximum is 5.
    assertEquals(5, new MaxFlow().maxFlow(g, n[0], n[3], capacity, Maps.createIndexEdgeMap(flow)));
    assertEquals(5, flow[3] + flow[4]);
    // Flow conservation at a: what enters on s->a leaves on a->b and a->t.
    assertEquals(flow[0], flow[2] + flow[3]);

    // the edge a -> b is expensive, so the cheapest maximum flow leaves it empty
    NodeMap potential = Maps.createIndexNodeMap(new int[4]);
    int cost = new MinCostFlow().solveSTFlow(g, n[0], n[3], capacity,
        Maps.createIndexEdgeMap(new int[] {1, 1, 10, 1, 1}), Maps.createIndexEdgeMap(flow), potential);
    // At the maximum flow of 5, sending 2 along s-a-t and 3 along s-b-t costs 2 * 2 + 3 * 2 = 10,
    // which is cheaper than any route over a->b at cost 10 per unit.
    assertEquals(10, cost);
    assertEquals(0, flow[2]);
    assertEquals(2, flow[3]);
  }

  @Test
  public void minCostFlowWithZeroCostsAndOnAnEmptyGraph() {
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 3);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    int[] flow = new int[2];
    // With every cost 0 the total cost is 0, yet the full capacity of 2 still flows along the
    // chain.
    assertEquals(0, new MinCostFlow().solveSTFlow(g, n[0], n[2], Maps.createIndexEdgeMap(new int[] {2, 2}),
        Maps.createIndexEdgeMap(new int[2]), Maps.createIndexEdgeMap(flow), null));
    assertEquals(2, flow[1]);
    EdgeMap none = Maps.createIndexEdgeMap(new int[0]);
    // A graph with no nodes or edges gives a cost of 0 from the general solver.
    assertEquals(0, new MinCostFlow().solve(new Graph(), none, none, Maps.createIndexNodeMap(new int[0]), none, null));
  }
}
