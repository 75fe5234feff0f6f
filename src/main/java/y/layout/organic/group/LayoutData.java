package y.layout.organic.group;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.grouping.Grouping;
import y.layout.organic.OrganicLayouter;

/**
 * The data of one run of the group engine: a {@link NodeData} per node and an {@link EdgeData}
 * per edge (short name {@link rb}).
 */
class LayoutData {
  static boolean cancel;

  final LayoutGraph graph;
  /** The preferred edge length, the length scale of all forces. */
  final double length;
  final NodeData[] nodes;
  final EdgeData[] edges;
  private final NodeMap nodeMap;
  private final EdgeMap edgeMap;

  LayoutData(LayoutGraph graph, double length) {
    this.graph = graph;
    this.length = length;
    nodeMap = graph.createNodeMap();
    edgeMap = graph.createEdgeMap();
    final Grouping grouping = Grouping.isGrouped(graph) ? new Grouping(graph) : null;
    nodes = new NodeData[graph.N()];
    int k = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      final NodeData data = new rb._b(v);
      data.position.x = graph.getCenterX(v);
      data.position.y = graph.getCenterY(v);
      data.size = Math.max(graph.getWidth(v), graph.getHeight(v));
      data.group = grouping != null && grouping.isGroupNode(v);
      nodes[k++] = data;
      nodeMap.set(v, data);
    }
    if (grouping != null) {
      for (int i = 0; i < nodes.length; i++) {
        final Node parent = grouping.getParent(nodes[i].node);
        nodes[i].parent = parent == null ? null : getNodeData(parent);
      }
      grouping.dispose();
    }
    final DataProvider lengths = graph.getDataProvider(OrganicLayouter.PREFERRED_EDGE_LENGTH_DATA);
    edges = new EdgeData[graph.E()];
    k = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final EdgeData data = new EdgeData(getNodeData(e.source()), getNodeData(e.target()));
      data.length = lengths != null && lengths.getDouble(e) > 0 ? lengths.getDouble(e) : length;
      edges[k++] = data;
      edgeMap.set(e, data);
    }
  }

  LayoutGraph getGraph() {
    return graph;
  }

  NodeData getNodeData(Node node) {
    return (NodeData) nodeMap.get(node);
  }

  EdgeData getEdgeData(Edge edge) {
    return (EdgeData) edgeMap.get(edge);
  }

  void dispose() {
    graph.disposeNodeMap(nodeMap);
    graph.disposeEdgeMap(edgeMap);
  }

  /**
   * The data of a node: its state, how firmly it stays where it is, its group and the force
   * sums of the current iteration.
   */
  static class NodeData extends NodeState {
    /** 0 lets the node move freely, 1 keeps it where it is. */
    double weight;
    boolean group;
    NodeData parent;
    /** The sums of the forces of the force model. */
    double fx;
    double fy;
    /** The sums of the bound forces. */
    double bx;
    double by;
    /** The sums of the bound forces limited apart from the others ({@link BoundForce#ANCHOR}). */
    double hx;
    double hy;

    NodeData(Node node) {
      super(node);
    }

    void setWeight(double weight) {
      this.weight = weight;
    }

    void setGroup(boolean group) {
      this.group = group;
    }

    boolean isGroup() {
      return group;
    }
  }

  /** The data of an edge: its end nodes and its preferred length. */
  static class EdgeData {
    final NodeData source;
    final NodeData target;
    double length;

    EdgeData(NodeData source, NodeData target) {
      this.source = source;
      this.target = target;
    }

    void setLength(double length) {
      this.length = length;
    }
  }
}
