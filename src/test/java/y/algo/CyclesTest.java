/*
 * Checks cycle detection on a small graph, directed and undirected. The test first shows that a
 * graph with no directed cycle can still hold an undirected one, then adds an edge that closes a
 * directed cycle.
 */
package y.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;

public class CyclesTest {

  @Test
  public void directedAndUndirectedCycles() {
    // n2 -> n0 -> n1, n2 -> n1, n3 alone
    Graph g = new Graph();
    Node[] n = GraphConnectivityTest.nodes(g, 4);
    g.createEdge(n[2], n[0]);
    g.createEdge(n[0], n[1]);
    g.createEdge(n[2], n[1]);
    assertTrue(GraphChecker.isAcyclic(g));
    assertTrue(Cycles.findCycle(g, true).isEmpty());

    // undirected, n2 -> n0 -> n1 and n2 -> n1 form a cycle
    assertEquals(3, Cycles.findCycle(g, false).size());

    // The edge n1 -> n2 closes n2 -> n0 -> n1 -> n2.
    g.createEdge(n[1], n[2]);
    assertFalse(GraphChecker.isAcyclic(g));
    EdgeList cycle = Cycles.findCycle(g, true);
    assertEquals(3, cycle.size());
    // A returned cycle is a closed edge sequence in which the last edge ends where the first
    // begins.
    assertEquals(cycle.lastEdge().target(), cycle.firstEdge().source());
  }
}
