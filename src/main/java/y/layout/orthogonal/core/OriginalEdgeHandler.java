package y.layout.orthogonal.core;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.orthogonal.planarization.EmbeddingManager;

/**
 * Brings back the original edges of a graph that an {@link EmbeddingManager}
 * replaced: an edge split at a helper node (its link list), an edge that runs
 * through crossings (its linked list) or an edge moved to the node of a partner
 * cell (its link edge). Each comes back with the route of what stood for it.
 */
public class OriginalEdgeHandler {
  private final EmbeddingManager context;
  private final EdgeList originalEdges;

  public OriginalEdgeHandler(EmbeddingManager context, EdgeList originalEdges) {
    this.context = context;
    this.originalEdges = originalEdges;
  }

  /**
   * Unhides each hidden original edge that something stands for, with its
   * route, and so each hidden edge that stands for part of one.
   */
  public void restoreEdges(LayoutGraph graph) {
    for (EdgeCursor ec = originalEdges.edges(); ec.ok(); ec.next()) {
      route(graph, ec.edge());
    }
  }

  /** the route of the edge, null if nothing stands for it; a hidden edge with a route comes back. */
  private YList route(LayoutGraph graph, Edge e) {
    if (graph.contains(e)) {
      return graph.getPathList(e);
    }
    EdgeList chain = context.getLinkedList(e);
    if (chain == null) {
      chain = context.getLinkList(e);
    }
    if (chain != null) {
      YList route = new YList();
      for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
        YList part = route(graph, ec.edge());
        if (part == null) {
          return null;
        }
        if (!route.isEmpty()) {
          part.pop();
        }
        route.splice(part);
      }
      return restore(graph, e, route);
    }
    Edge link = context.getLinkEdge(e);
    return link != null ? restore(graph, e, route(graph, link)) : null;
  }

  private static YList restore(LayoutGraph graph, Edge e, YList route) {
    if (route != null) {
      graph.unhide(e);
      graph.setPath(e, route);
    }
    return route;
  }
}
