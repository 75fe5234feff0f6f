/*
 * Hides and restores graph elements with GraphHider and shows node partitions with
 * GraphPartitionManager, checking node and edge counts and whether an edge still belongs to the
 * graph. Hidden edges return only once both of their ends are present.
 */
package y.util;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeList;
import y.base.NodeMap;

public class GraphHiderTest {

  @Test
  public void hiddenElementsComeBackOnlyWithTheirEnds() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(b, a);
    g.createEdge(b, b);
    Edge bc = g.createEdge(b, c);
    GraphHider hider = new GraphHider(g);
    // Simplifying hides the self-loop and one of the two opposite edges between a and b, so two of
    // the four edges remain.
    hider.simplifyGraph();
    assertEquals(2, g.E());
    hider.hide(c);
    assertNull(bc.getGraph());
    // Two edges come back, giving 3. bc stays hidden because c is still hidden.
    hider.unhideEdges();
    assertEquals(3, g.E());
    assertNull(bc.getGraph());
    // With the second argument true, c's edges return with it, so bc is back in g.
    hider.unhideNodes(new NodeList(c), true);
    assertSame(g, bc.getGraph());
    hider.hideAll();
    assertTrue(g.isEmpty());
    // Restoring ab on its own also brings back its two ends: 2 nodes, 1 edge.
    GraphHider.unhideSubgraph(g, new EdgeList(ab).edges());
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    GraphHider.hideSubgraph(g, new EdgeList(ab).edges());
    // The hider still restores everything, including ab, which was hidden again by the static
    // call: 3 nodes and all 4 edges.
    hider.unhideAll();
    assertEquals(3, g.N());
    assertEquals(4, g.E());
  }

  @Test
  public void partitionsAreShownOneAtATime() {
    Graph g = new Graph();
    Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    NodeMap part = g.createNodeMap();
    part.setInt(a, 0);
    part.setInt(b, 0);
    part.setInt(c, 1);
    // Partition 0 holds a and b, partition 1 holds c. Displaying 0 shows a, b and ab. Unhiding 1
    // adds c and bc. Hiding 0 leaves only c, with no edge.
    GraphPartitionManager manager = new GraphPartitionManager(g, part);
    manager.displayPartition(new Integer(0));
    assertEquals(2, g.N());
    assertEquals(1, g.E());
    manager.unhidePartition(new Integer(1));
    assertEquals(2, g.E());
    manager.hidePartition(new Integer(0));
    assertEquals(1, g.N());
    assertEquals(0, g.E());
    manager.unhideAll();
    assertEquals(3, g.N());
    assertEquals(2, g.E());
  }
}
