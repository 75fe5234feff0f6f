package y.layout.hierarchic;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import y.layout.LayoutGraph;

/**
 * Port group router of the {@link EdgeRouter}. The edges that leave a node with the same source
 * group id are led through a group node in a layer added right below the node: one new edge
 * joins the node and the group node, so that the group has a single port, and the edges leave
 * the group node. The same holds for the edges that enter a node with the same target group id,
 * through a group layer right above the node. The EdgeRouter routes the group layers in the
 * channels between the layers; {@link #e()} turns each group node into bends of its edges.
 */
class j {
  private LayoutGraph graph;
  private NodeMap layers;
  private NodeMap groupEdges;
  private EdgeMap sourceGroups;
  private EdgeMap targetGroups;
  private NodeMap groupKeys;
  private NodeList sourceNodes = new NodeList();
  private NodeList targetNodes = new NodeList();
  private Set sourceLayers = new HashSet();
  private Set targetLayers = new HashSet();

  j(LayoutGraph graph, NodeMap layers, YList rows, NodeMap groupEdges,
    EdgeMap sourceGroups, EdgeMap targetGroups, EdgeMap sourceConstraints, EdgeMap targetConstraints) {
    this.graph = graph;
    this.layers = layers;
    this.groupEdges = groupEdges;
    this.sourceGroups = sourceGroups;
    this.targetGroups = targetGroups;
    groupKeys = graph.createNodeMap();
  }

  /** The groups need no node or edge data. */
  void b(NodeMap nodeData, DataProvider nodeDataProvider, EdgeMap edgeData, DataProvider edgeDataProvider) {
  }

  /**
   * Builds the groups and adds their layers to the rows (one list of nodes per layer): layer i
   * is followed by the source groups of its nodes, then by the target groups of layer i + 1.
   * The layer ids of all nodes are renumbered.
   */
  void b(YList rows) {
    int count = rows.size();
    // slot 3i holds layer i, 3i + 1 its source groups, 3i - 1 its target groups
    boolean[] used = new boolean[3 * count];
    for (int i = 0; i < count; i++) {
      used[3 * i] = true;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layers.setInt(nc.node(), 3 * layers.getInt(nc.node()));
    }
    YList sources = bundles(true);
    YList targets = bundles(false);
    for (ListCell lc = sources.firstCell(); lc != null; lc = lc.succ()) {
      bundle((EdgeList) lc.getInfo(), true, used);
    }
    for (ListCell lc = targets.firstCell(); lc != null; lc = lc.succ()) {
      bundle((EdgeList) lc.getInfo(), false, used);
    }

    int[] index = new int[used.length];
    rows.clear();
    for (int s = 0; s < used.length; s++) {
      index[s] = rows.size();
      if (used[s]) {
        rows.add(new NodeList());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int layer = index[layers.getInt(nc.node())];
      layers.setInt(nc.node(), layer);
      ((NodeList) rows.elementAt(layer)).add(nc.node());
    }
  }

  /** The lists of two or more downward edges that share a node and a group id at that end. */
  private YList bundles(boolean source) {
    YList result = new YList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Map byId = new HashMap();
      for (EdgeCursor ec = source ? nc.node().outEdges() : nc.node().inEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Object id = (source ? sourceGroups : targetGroups).get(e);
        if (id != null && layers.getInt(e.source()) < layers.getInt(e.target())) {
          EdgeList list = (EdgeList) byId.get(id);
          if (list == null) {
            list = new EdgeList();
            byId.put(id, list);
          } else if (list.size() == 1) {
            result.add(list);
          }
          list.add(e);
        }
      }
    }
    return result;
  }

  /**
   * Creates the group node of the edges in the group layer next to their common node, joins it
   * to the common node and moves that end of the edges to the group node.
   */
  private void bundle(EdgeList edges, boolean source, boolean[] used) {
    Edge first = edges.firstEdge();
    Node n = source ? first.source() : first.target();
    Node g = graph.createNode();
    graph.setSize(g, 1, 1);
    HierarchicLayouter.getNodeTypeMap(graph).set(g, HierarchicLayouter.DUMMY_NODE_MARK);
    int slot = layers.getInt(n) + (source ? 1 : -1);
    layers.setInt(g, slot);
    used[slot] = true;
    // an own key for each group, so that equal ids at other nodes keep their own tracks
    groupKeys.set(g, new Object());
    groupEdges.set(g, first);
    if (source) {
      sourceNodes.add(g);
      Edge h = graph.createEdge(n, g);
      graph.setSourcePointRel(h, graph.getSourcePointRel(first));
    } else {
      targetNodes.add(g);
      Edge h = graph.createEdge(g, n);
      graph.setTargetPointRel(h, graph.getTargetPointRel(first));
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (source) {
        graph.changeEdge(e, g, e.target());
        graph.setSourcePointRel(e, YPoint.ORIGIN);
      } else {
        graph.changeEdge(e, e.source(), g);
        graph.setTargetPointRel(e, YPoint.ORIGIN);
      }
    }
  }

  /** Collects the ids of the rows that hold source group nodes and of those with target group nodes. */
  void c(YList rows) {
    int r = 0;
    for (ListCell lc = rows.firstCell(); lc != null; lc = lc.succ(), r++) {
      for (NodeCursor nc = ((NodeList) lc.getInfo()).nodes(); nc.ok(); nc.next()) {
        if (sourceNodes.contains(nc.node())) {
          sourceLayers.add(new Integer(r));
        } else if (targetNodes.contains(nc.node())) {
          targetLayers.add(new Integer(r));
        }
      }
    }
  }

  /** Whether groups were built. */
  boolean b() {
    return !sourceNodes.isEmpty() || !targetNodes.isEmpty();
  }

  /** The key of the group of a group node, null for other nodes. */
  Object b(Node node) {
    return groupKeys.get(node);
  }

  /** The ids of the target group rows, which lie right above the layer of their targets. */
  Collection c() {
    return targetLayers;
  }

  /** The ids of the source group rows, which lie right below the layer of their sources. */
  Collection d() {
    return sourceLayers;
  }

  /**
   * Gives the edges of each group their common node back: the path of the edge that joins the
   * node and the group node becomes part of each of them, and the group node is removed.
   */
  void e() {
    for (NodeCursor nc = sourceNodes.nodes(); nc.ok(); nc.next()) {
      restore(nc.node(), nc.node().firstInEdge());
    }
    for (NodeCursor nc = targetNodes.nodes(); nc.ok(); nc.next()) {
      restore(nc.node(), nc.node().firstOutEdge());
    }
  }

  /** Moves the edges of the group node g to the other end of its edge h, h's path joined to theirs. */
  private void restore(Node g, Edge h) {
    boolean source = h.target() == g;
    while (g.degree() > 1) {
      Edge e = source ? g.firstOutEdge() : g.firstInEdge();
      YList path = source ? join(graph.getPathList(h), graph.getPathList(e))
                          : join(graph.getPathList(e), graph.getPathList(h));
      graph.changeEdge(e, source ? h.source() : e.source(), source ? e.target() : h.target());
      graph.setPath(e, path);
    }
    graph.removeNode(g);
  }

  /** The points of both paths in turn, without repeating a point. */
  private static YList join(YList head, YList tail) {
    YList path = new YList();
    head.splice(tail);
    for (ListCell lc = head.firstCell(); lc != null; lc = lc.succ()) {
      if (path.isEmpty() || !lc.getInfo().equals(path.last())) {
        path.add(lc.getInfo());
      }
    }
    return path;
  }

  void f() {
    graph.disposeNodeMap(groupKeys);
  }
}
