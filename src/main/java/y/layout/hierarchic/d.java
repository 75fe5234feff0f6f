package y.layout.hierarchic;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Channel router of the {@link EdgeRouter} for the edges whose ends lie in the same layer.
 * They are hidden while the layers are ordered and placed. Their ports lie on the north side
 * of their nodes (edges to the left on the left part, to the right on the right part), and
 * they are routed orthogonally above the layer, nearer neighbours on lower levels.
 */
class d {
  private LayoutGraph graph;
  private NodeMap layers;
  private NodeMap positions;
  private NodeMap nodePorts;
  private EdgeList sameLayerEdges = new EdgeList();

  d(LayoutGraph graph, NodeMap kinds, NodeMap layers, YList rows, NodeMap groupEdges,
    EdgeMap reversed, EdgeMap sourceConstraints, EdgeMap targetConstraints) {
    this.graph = graph;
    this.layers = layers;
  }

  /** Same-layer edges are always routed in the channel above their layer. */
  void b(boolean channelRouting) {
  }

  void b(NodeMap nodeData, DataProvider nodeDataProvider, EdgeMap edgeData, DataProvider edgeDataProvider) {
  }

  void c(double spacing) {
  }

  void b(double minGap) {
  }

  /** No layers are added for the channels. */
  int b(int layerCount) {
    return layerCount;
  }

  /** Hides the same-layer edges. */
  void c() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (layers.getInt(e.source()) == layers.getInt(e.target())) {
        sameLayerEdges.add(e);
      }
    }
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      graph.hide(ec.edge());
    }
  }

  void c(YList rows) {
  }

  /** Stores the position of each node within its row. */
  void d(YList rows) {
    positions = graph.createNodeMap();
    nodePorts = graph.createNodeMap();
    for (ListCell row = rows.firstCell(); row != null; row = row.succ()) {
      int pos = 0;
      for (NodeCursor nc = ((NodeList) row.getInfo()).nodes(); nc.ok(); nc.next()) {
        positions.setInt(nc.node(), pos++);
      }
    }
  }

  /** Whether same-layer edges end at the node. */
  boolean d(Node n) {
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == n || ec.edge().target() == n) {
        return true;
      }
    }
    return false;
  }

  /**
   * The ports of the same-layer edges at the node: on the north side, farther neighbours
   * outside, so that nested edges don't cross.
   */
  EdgeRouter.NodePorts c(Node n) {
    _c ports = new _c(graph.getNodeLayout(n));
    int pos = positions.getInt(n);
    for (int dist = graph.N(); dist > 0; dist--) {
      for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (e.source() == n || e.target() == n) {
          int other = positions.getInt(e.opposite(n));
          if (other - pos == dist) {
            ports.getSecondPorts(0).edges.add(e);
          } else if (pos - other == dist) {
            ports.getFirstPorts(0).edges.add(e);
          }
        }
      }
    }
    ports.f[0] = ports.getFirstPorts(0).edges.size();
    ports.f[1] = ports.getSecondPorts(0).edges.size();
    return ports;
  }

  void b(Node n, _c ports) {
    nodePorts.set(n, ports);
  }

  void b(YList layerInfos) {
  }

  /** Shows the same-layer edges again. */
  void d() {
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
  }

  /** Routes each same-layer edge above its layer, at the higher of its levels at both ends. */
  void e(YList layerInfos) {
    for (EdgeCursor ec = sameLayerEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      YPoint sp = graph.getSourcePointAbs(e);
      YPoint tp = graph.getTargetPointAbs(e);
      double y = Math.min(levelY(e, e.source()), levelY(e, e.target()));
      EdgeLayout el = graph.getEdgeLayout(e);
      el.clearPoints();
      el.addPoint(sp.x, y);
      el.addPoint(tp.x, y);
    }
  }

  private double levelY(Edge e, Node n) {
    _c ports = (_c) nodePorts.get(n);
    ports.update(graph.getNodeLayout(n));
    EdgeRouter.PortsInfo pi = ports.getFirstPorts(0);
    if (!pi.edges.contains(e)) {
      pi = ports.getSecondPorts(0);
    }
    int level = pi.edges.size() - pi.edges.indexOf(e);
    return pi.calcY(0, pi.nextFirstRank(level));
  }

  void e() {
    if (positions != null) {
      graph.disposeNodeMap(positions);
      graph.disposeNodeMap(nodePorts);
      positions = nodePorts = null;
    }
  }

  /** The routed same-layer edges. */
  EdgeList f() {
    return sameLayerEdges;
  }

  /** The north ports of the same-layer edges at a node, with the number of their levels. */
  static class _c extends EdgeRouter.NodePorts {
    /** Levels of routes beside the node on the east and west side. */
    int[] e = new int[2];
    /** Levels above the node left and right, and below it left and right. */
    int[] f = new int[4];

    _c(NodeLayout nl) {
      super(nl);
    }
  }
}
