package y.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * Hides nodes and edges of a graph and remembers them, so that they can be put back.
 * Hiding a node hides its edges too.
 */
public class GraphHider {

  private final Graph graph;
  private final Set hiddenNodes = new LinkedHashSet();
  private final Set hiddenEdges = new LinkedHashSet();

  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  public void hide(Node v) {
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      hide(ec.edge());
    }
    graph.hide(v);
    hiddenNodes.add(v);
  }

  public void hide(Edge e) {
    graph.hide(e);
    hiddenEdges.add(e);
  }

  public void hide(NodeList nodes) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  public void hide(EdgeList edges) {
    hide(edges.edges());
  }

  public void hide(EdgeCursor ec) {
    for (; ec.ok(); ec.next()) {
      hide(ec.edge());
    }
  }

  /** Hides all nodes and edges of the graph. */
  public void hideAll() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      hide(nc.node());
    }
  }

  /** Hides self-loops and all but one of the edges between the same two nodes. */
  public void simplifyGraph() {
    Node[] seen = new Node[graph.N()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        if (w == v || seen[w.index()] == v) {
          hide(e);
        } else {
          seen[w.index()] = v;
        }
      }
    }
  }

  /** Puts back all hidden nodes and edges, in the order in which they were hidden. */
  public void unhideAll() {
    for (Iterator it = hiddenNodes.iterator(); it.hasNext();) {
      Node v = (Node) it.next();
      if (v.getGraph() == null) {
        graph.unhide(v);
      }
    }
    hiddenNodes.clear();
    unhideEdges(null);
  }

  /** Puts back the hidden edges whose ends are in the graph. */
  public void unhideEdges() {
    unhideEdges(null);
  }

  /**
   * Puts back the given hidden nodes and, if withEdges, the hidden edges between them and
   * the other nodes in the graph.
   */
  public void unhideNodes(NodeList nodes, boolean withEdges) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (hiddenNodes.remove(v) && v.getGraph() == null) {
        graph.unhide(v);
      }
    }
    if (withEdges) {
      unhideEdges(new HashSet(nodes));
    }
  }

  /** Puts back the hidden edges whose ends are in the graph, with one end in ends if it is given. */
  private void unhideEdges(Collection ends) {
    for (Iterator it = hiddenEdges.iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      if (e.source().getGraph() == graph && e.target().getGraph() == graph
          && (ends == null || ends.contains(e.source()) || ends.contains(e.target()))) {
        if (e.getGraph() == null) {
          graph.unhide(e);
        }
        it.remove();
      }
    }
  }

  /** Hides the given edges and their ends. */
  public static void hideSubgraph(Graph graph, EdgeCursor ec) {
    for (ec.toFirst(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.getGraph() != null) {
        graph.hide(e);
      }
    }
    for (ec.toFirst(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.source().getGraph() != null) {
        graph.hide(e.source());
      }
      if (e.target().getGraph() != null) {
        graph.hide(e.target());
      }
    }
  }

  /** Puts back the given hidden edges and their hidden ends. */
  public static void unhideSubgraph(Graph graph, EdgeCursor ec) {
    for (ec.toFirst(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.source().getGraph() == null) {
        graph.unhide(e.source());
      }
      if (e.target().getGraph() == null) {
        graph.unhide(e.target());
      }
      if (e.getGraph() == null) {
        graph.unhide(e);
      }
    }
  }
}
