/*
 * Records a group of nodes and edges plus an anchor node, so the group can be hidden from and
 * restored to a graph as a unit. hideAll hides edges before nodes, and unhideAll restores nodes
 * before edges, the reverse order.
 */
package y.algo;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

class TreeSubgraph {
  NodeList nodes;
  EdgeList edges;
  Node anchor;

  void setAnchor(Node n) { anchor = n; }
  Node getAnchor() { return anchor; }

  void addNode(Node n) { nodes.addLast(n); }
  void addEdge(Edge e) { edges.addLast(e); }

  TreeSubgraph() {
    nodes = new NodeList();
    edges = new EdgeList();
  }

  void hideAll(Graph graph) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.hide(nc.node());
    }
  }

  void unhideAll(Graph graph) {
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      graph.unhide(nc.node());
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
  }

  /**
   * True only when the edge count is exactly one more than the node count, for example 3 nodes and
   * 4 edges.
   */
  boolean isTree() {
    return (nodes.size() + 1) == edges.size();
  }

  /**
   * Each recorded edge with either endpoint flagged true in m is mapped to this subgraph in em;
   * other edges are left unchanged.
   */
  void markIncidentEdges(NodeMap m, EdgeMap em) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (m.getBool(e.source()) || m.getBool(e.target())) {
        em.set(e, this);
      }
    }
  }

  EdgeCursor edgeCursor() { return edges.edges(); }
}
