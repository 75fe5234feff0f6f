package y.layout.orthogonal.planarization;

import y.algo.PlanarityTester;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.orthogonal.core.structure.NodeMapping;

/**
 * Tests planarity under the cell structure. Every edge of the structure runs
 * between cells of their own, with no partner cells, so this is the planarity
 * of the graph itself; the tests run on a copy of it.
 */
public class PlanarityChecker {

  public static boolean isPlanar(Graph graph, NodeMapping mapping) {
    return new PlanarityTester().isPlanar(copy(graph, graph.edges(), null));
  }

  /**
   * the edges of a planar subgraph: all edges if the graph is planar, else
   * those that can be added one after the other without losing planarity.
   */
  public static EdgeList check(Graph graph, NodeMapping mapping) {
    if (isPlanar(graph, mapping)) {
      return new EdgeList(graph.edges());
    }
    EdgeList checked = new EdgeList();
    NodeMap copies = graph.createNodeMap();
    Graph subgraph = copy(graph, new EdgeList().edges(), copies);
    PlanarityTester tester = new PlanarityTester();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge c = subgraph.createEdge((Node) copies.get(e.source()), (Node) copies.get(e.target()));
      if (tester.isPlanar(subgraph)) {
        checked.add(e);
      } else {
        subgraph.removeEdge(c);
      }
    }
    graph.disposeNodeMap(copies);
    return checked;
  }

  /** a copy of the nodes of the graph and of the given edges; copies receives the node copies. */
  private static Graph copy(Graph graph, EdgeCursor edges, NodeMap copies) {
    NodeMap map = copies != null ? copies : graph.createNodeMap();
    Graph copy = new Graph();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      map.set(nc.node(), copy.createNode());
    }
    for (; edges.ok(); edges.next()) {
      copy.createEdge((Node) map.get(edges.edge().source()), (Node) map.get(edges.edge().target()));
    }
    if (copies == null) {
      graph.disposeNodeMap(map);
    }
    return copy;
  }
}
