/*
 * Builds a depth first search spanning forest of the graph, ignoring edge direction, then hides
 * every edge outside it and returns those hidden edges; init must run first to take the graph from
 * the context.
 */
package y.layout.orthogonal.planarization;

import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * Takes a depth first search forest of the graph as the subgraph.
 */
public class TreeSubgraphStrategy implements SubgraphStrategy {
  private Graph graph;

  public void init(EmbeddingManager context) {
    graph = context.getGraph();
  }

  public EdgeList getSubgraphEdges() {
    NodeMap reached = graph.createNodeMap();
    EdgeMap tree = graph.createEdgeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!reached.getBool(nc.node())) {
        reached.setBool(nc.node(), true);
        NodeList stack = new NodeList(nc.node());
        while (!stack.isEmpty()) {
          Node v = stack.popNode();
          for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            Node w = ec.edge().opposite(v);
            if (!reached.getBool(w)) {
              reached.setBool(w, true);
              tree.setBool(ec.edge(), true);
              // v goes back under w, so the search resumes at v once w has no unreached neighbour;
              // the break adds at most one tree edge per pop.
              stack.push(v);
              stack.push(w);
              break;
            }
          }
        }
      }
    }
    EdgeList others = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!tree.getBool(ec.edge())) {
        others.add(ec.edge());
      }
    }
    // Hiding waits until the forest is fixed, so the search above saw every edge.
    for (EdgeCursor ec = others.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    graph.disposeNodeMap(reached);
    graph.disposeEdgeMap(tree);
    return others;
  }
}
