/*
 * Checks that Swimlanes.arrangeSwimlanes reorders lane representants so that lanes joined by many
 * edges end up next to each other. It also checks that lanes created with false keep their
 * relative order. Each node's lane comes from a NodeMap, and the test reads the results back
 * through getSwimlanePos.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.base.Graph;
import y.base.Node;
import y.base.NodeMap;

public class SwimlanesTest {

  @Test
  public void testArrangeSwimlanesShortensEdges() {
    // lanes 0..3 in order; the nodes of lanes 0 and 3 are joined by three edges, lane 1 and 2 by one
    Swimlanes.SwimlaneRepresentant[] lanes = new Swimlanes.SwimlaneRepresentant[4];
    for (int i = 0; i < lanes.length; i++) {
      lanes[i] = new Swimlanes.SwimlaneRepresentant(i, true);
    }
    Graph graph = new Graph();
    NodeMap laneOf = graph.createNodeMap();
    Node[] nodes = new Node[4];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = graph.createNode();
      laneOf.set(nodes[i], lanes[i]);
    }
    for (int i = 0; i < 3; i++) {
      graph.createEdge(nodes[0], nodes[3]);
    }
    graph.createEdge(nodes[1], nodes[2]);
    // Lanes 0 and 3 share three edges and lanes 1 and 2 share one, so the test expects each pair
    // to end up at a distance of exactly 1.
    Swimlanes.arrangeSwimlanes(graph, laneOf);
    assertEquals(1, Math.abs(lanes[0].getSwimlanePos() - lanes[3].getSwimlanePos()));
    assertEquals(1, Math.abs(lanes[1].getSwimlanePos() - lanes[2].getSwimlanePos()));

    // frozen lanes keep their order among each other
    lanes[0] = new Swimlanes.SwimlaneRepresentant(0, false);
    lanes[3] = new Swimlanes.SwimlaneRepresentant(3, false);
    laneOf.set(nodes[0], lanes[0]);
    laneOf.set(nodes[3], lanes[3]);
    // Only the representants of lanes 0 and 3 are replaced. Lanes 1 and 2 still carry the objects
    // from the first run.
    Swimlanes.arrangeSwimlanes(graph, laneOf);
    assertEquals(1, lanes[3].getSwimlanePos() - lanes[0].getSwimlanePos());
  }
}
