package y.layout.grouping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;

/**
 * The group hierarchy of a graph, read from the {@link GroupingKeys} data
 * providers when the instance is created. The virtual root of the hierarchy
 * is <code>null</code>: its children are the top level nodes.
 * Call {@link #dispose()} when done.
 */
public class Grouping {

  private final Graph graph;
  private final DataProvider groupDp;
  private NodeMap parents;
  private NodeMap children;
  private final NodeList topLevel = new NodeList();

  public Grouping(Graph graph) {
    this.graph = graph;
    this.groupDp = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    parents = graph.createNodeMap();
    children = graph.createNodeMap();
    Map idToNode = new HashMap();
    DataProvider idDp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataProvider parentIdDp = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    if (idDp != null && parentIdDp != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        idToNode.put(idDp.get(nc.node()), nc.node());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Node parent = parentIdDp == null ? null : (Node) idToNode.get(parentIdDp.get(v));
      if (parent == null) {
        topLevel.add(v);
      } else {
        parents.set(v, parent);
        if (children.get(parent) == null) {
          children.set(parent, new NodeList());
        }
        ((NodeList) children.get(parent)).add(v);
      }
    }
  }

  /** Tells whether the graph has the data providers of a grouping. */
  public static boolean isGrouped(Graph graph) {
    return graph.getDataProvider(GroupingKeys.GROUP_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY) != null
        && graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY) != null;
  }

  /** Tells whether no node of the graph lies in a group. */
  public static boolean isFlat(Graph graph) {
    if (!isGrouped(graph)) {
      return true;
    }
    Grouping grouping = new Grouping(graph);
    boolean flat = grouping.topLevel.size() == graph.nodeCount();
    grouping.dispose();
    return flat;
  }

  /** Releases the maps of this instance. */
  public void dispose() {
    if (parents != null) {
      graph.disposeNodeMap(parents);
      graph.disposeNodeMap(children);
      parents = null;
      children = null;
    }
  }

  /** Returns the virtual root, <code>null</code>. */
  public Node getRoot() {
    return null;
  }

  public boolean isGroupNode(Node node) {
    return groupDp != null && node != null && groupDp.getBool(node);
  }

  /** Returns the parent group node; <code>null</code>, the root, for a top level node. */
  public Node getParent(Node node) {
    return node == null ? null : (Node) parents.get(node);
  }

  /** Returns the children of the node; the top level nodes for the root. */
  public NodeList getChildren(Node node) {
    if (node == null) {
      return topLevel;
    }
    NodeList list = (NodeList) children.get(node);
    return list == null ? new NodeList() : list;
  }

  /** Returns all nodes below the given one, level by level. */
  public NodeList getDescendants(Node node) {
    NodeList result = new NodeList();
    NodeList queue = new NodeList(getChildren(node).nodes());
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      result.add(v);
      queue.addAll(getChildren(v).nodes());
    }
    return result;
  }

  /** Returns the edges from nodes outside the group to the group or its descendants. */
  public EdgeList getEdgesGoingIn(Node group) {
    return crossingEdges(group, true);
  }

  /** Returns the edges from the group or its descendants to nodes outside the group. */
  public EdgeList getEdgesGoingOut(Node group) {
    return crossingEdges(group, false);
  }

  private EdgeList crossingEdges(Node group, boolean in) {
    NodeList nodes = getDescendants(group);
    nodes.add(group);
    Set inside = new HashSet(nodes);
    EdgeList result = new EdgeList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      for (EdgeCursor ec = in ? v.inEdges() : v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!inside.contains(e.opposite(v))) {
          result.add(e);
        }
      }
    }
    return result;
  }

  /** Tells whether both ends of the edge have the same parent. */
  public boolean isNormalEdge(Edge edge) {
    return getParent(edge.source()) == getParent(edge.target());
  }
}
