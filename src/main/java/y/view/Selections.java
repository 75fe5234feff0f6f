package y.view;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.EdgeMapAdapter;
import y.util.Filter;
import y.util.NodeMapAdapter;
import y.view.hierarchy.HierarchyManager;

/**
 * Abstract implementation of some methods that can be used for invetigating and chaning
 * the current selection state of a graph or its elements.
 * <p>
 * In particular this class holds static helper methods to modify selections according
 * to group hierarchy: it is possible to find or modifiy (i.e. select or deselect)
 * additional elements that should be included if a set of nodes is part of a grouping
 * operation.
 * <p>
 * For the concept of extended grouping selection, which is applied by this class see
 * {@link #findExtendedGroupingSelection(y.view.Graph2D, y.base.NodeList, y.base.NodeList, y.view.BendList)}.
 * </p>
 * <p>
 * For an example how to handle selection in extended grouping mode see
 * {@link y.view.hierarchy.HierarchyManager} class documentation.
 * </p>
 */
public abstract class Selections {

  private Selections() {
  }

  /**
   * Determines whether the given element is currently selected in the specified graph.
   * @param graph the origin graph.
   * @param element the element to be tested.
   * @return <code>true</code> if it is currently selected; <code>false</code> otherwise.
   */
  public static boolean isSelected(final Graph2D graph, final Object element) {
    return
      (element instanceof Node && graph.isSelected((Node)element)) ||
          (element instanceof Edge && graph.isSelected((Edge)element)) ||
          (element instanceof Bend && ((Bend)element).isSelected()) ||
          (element instanceof YLabel && ((YLabel)element).isSelected()) ||
          (element instanceof NodePort && ((NodePort)element).isSelected());
  }

  /**
   * Selects or deselects the given element in the specified graph.
   * @param graph the origin graph.
   * @param element the element to be modified.
   * @param selected determines whether the given element should be selected
   * or deselected.
   */
  public static void setSelected(final Graph2D graph, final Object element, final boolean selected) {
    if (element instanceof Node) {
      graph.setSelected((Node)element, selected);
    }
    if (element instanceof Edge) {
      graph.setSelected((Edge)element, selected);
    }
    if (element instanceof Bend) {
      ((Bend)element).setSelected(selected);
    }
    if (element instanceof YLabel) {
      ((YLabel)element).setSelected(selected);
    }
    if (element instanceof NodePort) {
      ((NodePort)element).setSelected(selected);
    }
  }

  /**
   * Selects all self-loop bends that case and all nodes of the given graph.
   * @param g the method argument.
   * @see #selectNodeAndSelfLoopBends(Graph2D, y.base.Node)
   * @see #deselectNodeAndSelfLoopBends(Graph2D, y.base.Node)
   * @see #createSelectionDataProvider(Graph2D)
   */
  public static void selectNodesAndSelfLoopBends(final Graph2D g) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      selectNodeAndSelfLoopBends(g, nc.node());
    }
  }

  /**
   * Selects all self-loop bends of the specified node and the node itself.
   * @param g the origin graph.
   * @param v the node.
   * @see #selectNodesAndSelfLoopBends(Graph2D)
   * @see #deselectNodeAndSelfLoopBends(Graph2D, y.base.Node)
   * @see #createSelectionDataProvider(Graph2D)
   */
  public static void selectNodeAndSelfLoopBends(final Graph2D g, final Node v) {
    g.setSelected(v, true);
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        for (BendCursor bc = g.getRealizer(e).bends(); bc.ok(); bc.next()) {
          bc.bend().setSelected(true);
        }
      }
    }
  }

  /**
   * Deselects all self-loop bends of the specified node and the node itself.
   * @param g the origin graph.
   * @param v the node.
   * @see #selectNodesAndSelfLoopBends(Graph2D)
   * @see #selectNodeAndSelfLoopBends(Graph2D, y.base.Node)
   */
  public static void deselectNodeAndSelfLoopBends(final Graph2D g, final Node v) {
    g.setSelected(v, false);
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        for (BendCursor bc = g.getRealizer(e).bends(); bc.ok(); bc.next()) {
          bc.bend().setSelected(false);
        }
      }
    }
  }

  /**
   * Factory method that creates a new {@link y.base.DataProvider}
   * instance that may be used to interpret selection state attributes of the
   * given graph. Its {@link y.base.DataProvider#getBool(Object)} method may
   * be used to query wether the specified edge or node is selected within the
   * specified graph.
   * @param graph the origin graph.
   * @see #createSelectionNodeMap(Graph2D)
   * @see #createSelectionEdgeMap(Graph2D)
   * @return A new {@link y.base.DataProvider} instance.
   */
  public static DataProvider createSelectionDataProvider(final Graph2D graph) {
    return new SelectionDataProvider(createSelectionNodeMap(graph), createSelectionEdgeMap(graph));
  }

  /**
   * Factory method that creates a new read-write view of node selection state of the
   * given graph in the form of a {@link y.base.NodeMap} instance.
   * <p>
   * Note that this method is implemented to return a read-write <code>NodeMap</code> instance.
   * However, since the semantic of <em>writing</em> a list of boolean values means selecting
   * or deselecting particular elements in the given graph, that are a persistent feature of
   * the underlying graph (as opposed to a mere transient attribute, e.g. when using
   * <code>NodeMap</code>s to store node coordinates) this feature might be a cause of confusion,
   * if the user is not aware of these semantics.
   * </p>
   * @param graph the origin graph.
   * @see #createSelectionDataProvider(Graph2D)
   * @see #createSelectionEdgeMap(Graph2D)
   * @return a read-write view of node selection state of the given graph.
   */
  public static NodeMap createSelectionNodeMap(final Graph2D graph) {
    return new SelectionNodeMap(graph);
  }

  /**
   * Factory method that creates a new read-write view of edge selection state of the
   * given graph in the form of a {@link y.base.EdgeMap} instance.
   * <p>
   * Note that this method is implemented to return a read-write <code>EdgeMap</code> instance.
   * However, since the semantic of <em>writing</em> a list of boolean values means selecting
   * or deselecting particular elements in the given graph, that are a persistent feature of
   * the underlying graph (as opposed to a mere transient attribute, e.g. when using
   * <code>EdgeMap</code>s to store edge coordinates) this feature might be a cause of confusion,
   * if the user is not aware of these semantics.
   * </p>
   * @param graph the origin graph.
   * @see #createSelectionDataProvider(Graph2D)
   * @see #createSelectionNodeMap(Graph2D)
   * @return a read-write view of edge selection state of the given graph.
   */
  public static EdgeMap createSelectionEdgeMap(final Graph2D graph) {
    return new SelectionEdgeMap(graph);
  }

  /**
   * Detects the extended grouping selection.
   * <h3>The Concept Of Extended Grouping Selection</h3>
   * <p>
   * yFiles uses a grouping concept backed by a hierarchy manager instance.
   * In order to allow a more natural use of grouping nodes, it is often convenient
   * to use <em>extended grouping selection</em>. Applying this concept means that:
   * </p>
   * <ol>
   * <li>
   * When reported selection includes a group node, all members of this group are
   * to be considered to be part of the extended selection too. However, it might
   * be preferred to defer selection of these member nodes and edges to an
   * interested component.
   * </li>
   * <li>
   * When reported selection includes non-group node, and this node is part
   * of a group node, it's enclosing hierarchy of groups and their members
   * should be considerd to be part of the extended selection too.
   * However, it might
   * be preferred to defer selection of these nested groups and their member nodes and edges to an
   * interested component.
   * </li>
   * <li>
   * When reported selection includes edges whose both source and target nodes
   * get selected, it is reasonable to consider these edges part of extended selection.
   * However, it might be preferred to defer selection of these edges to an interested component.
   * </li>
   * <li>
   * When reported selection includes edges whose either source or target node
   * get selected, only, it is reasonable to leave these edges untouched,
   * i.e. not to consider these to be part of extended selection.
   * </li>
   * </ol>
   *
   * @param graph The graph to act upon.
   * @param selectNodes will contain all the nodes that should to be selected in order
   * to have extended grouping selection.
   * @param selectGroups will contain all group nodes that should to be selected in order
   * to have extended grouping selection.
   * @param selectEdges will contain all bends that should to be selected in order
   * to have extended grouping selection.
   */
  public static void findExtendedGroupingSelection(
      final Graph2D graph,
      final NodeList selectNodes,
      final NodeList selectGroups,
      final BendList selectEdges
  ) {
    collectExtendedGroupingSelection(graph, new Filter() {
      public boolean accept(final Object item) {
        return graph.isSelected((Node)item);
      }
    }, new Filter() {
      public boolean accept(final Object item) {
        return ((Bend)item).isSelected();
      }
    }, selectNodes, selectGroups, selectEdges);
  }

  /**
   * The core algorithm of the extended grouping selection.
   */
  static void collectExtendedGroupingSelection(final Graph2D graph,
                                               final Filter selectedNodeFilter,
                                               final Filter selectedBendFilter,
                                               final NodeList selectNodes,
                                               final NodeList selectGroups,
                                               final BendList selectEdges) {
    HierarchyManager hierarchyManager = HierarchyManager.getInstance(graph);

    if (hierarchyManager == null) {
      return;
    }

    final boolean[] mask = new boolean[graph.N()];

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node curNode = nc.node();
      if (!selectedNodeFilter.accept(curNode)) {
        continue;
      }
      // All elements below a group node should be selected.
      if (hierarchyManager.isGroupNode(curNode) && !mask[curNode.index()]) {
        collectGroupMembers(hierarchyManager, graph, selectedNodeFilter, selectedBendFilter, curNode, curNode, selectNodes, selectEdges, mask);
      }

      // Walk up the enclosing groups until one was already handled.
      for (Node parNode = hierarchyManager.getParentNode(curNode); hierarchyManager.isGroupNode(parNode); parNode = hierarchyManager.getParentNode(parNode)) {
        if (parNode.getGraph() != graph || mask[parNode.index()]) {
          break;
        }

        if (selectedNodeFilter.accept(parNode)) {
          collectGroupMembers(hierarchyManager, graph, selectedNodeFilter, selectedBendFilter, parNode, parNode, selectNodes, selectEdges, mask);
        } else {
          selectGroups.add(parNode);
        }
        mask[parNode.index()] = true;
      }
    }
  }

  /**
   * Collects all members of a group. Unselected member nodes and unselected bends of edges
   * that end inside the group get added to the given node list and bend list, respectively.
   */
  private static void collectGroupMembers(final HierarchyManager manager,
                                          final Graph2D graph,
                                          final Filter selectedNodeFilter,
                                          final Filter selectedBendFilter,
                                          final Node groupNode,
                                          final Node collectNode,
                                          final NodeList selectNodes,
                                          final BendList selectEdges,
                                          final boolean[] mask) {
    // Collect all group members.
    for (NodeCursor childs = manager.getChildren(collectNode); childs.ok(); childs.next()) {
      Node childNode = childs.node();
      if (selectNodes != null) {
        if (!mask[childNode.index()] && !selectedNodeFilter.accept(childNode)) {
          selectNodes.add(childNode);
          mask[childNode.index()] = true;
        }
      }
      // Recursive call.
      if (manager.isGroupNode(childNode)) {
        collectGroupMembers(manager, graph, selectedNodeFilter, selectedBendFilter, groupNode, childNode, selectNodes, selectEdges, mask);
      }
      if (selectEdges != null) {
        // Collect bend points.
        for (Edge edge = childNode.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          EdgeRealizer realizer = graph.getRealizer(edge);
          int bendCnt = realizer.bendCount();
          // Bend points
          if (bendCnt > 0 && manager.isAncestor(groupNode, edge.target())) {
            for (BendCursor bends = realizer.bends(); bends.ok(); bends.next()) {
              if (!selectedBendFilter.accept(bends.bend())) {
                selectEdges.add(bends.bend());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Helper method that implements very fast check whether or not the selection of nodes of the given <tt>graph</tt> is
   * <em>empty</em>.
   *
   * @param graph the graph to check.
   * @return <code>true</code> if no selected nodes could be found in the given graph. <code>false</code> otherwise.
   */
  public static boolean isNodeSelectionEmpty(final Graph2D graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (graph.isSelected(nc.node())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Helper method that implements very fast check whether or not the selection of edges of the given <tt>graph</tt> is
   * <em>empty</em>.
   *
   * @param graph the graph to check.
   * @return <code>true</code> if no selected edges could be found in the given graph. <code>false</code> otherwise.
   */
  public static boolean isEdgeSelectionEmpty(final Graph2D graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (graph.isSelected(ec.edge())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Utility data provider view of selection state of a graph.
   *
   */
  private static final class SelectionDataProvider implements DataProvider {
    private NodeMap nodeMap;
    private EdgeMap edgeMap;
    SelectionDataProvider(final NodeMap nodeMap, final EdgeMap edgeMap) {
      this.nodeMap = nodeMap;
      this.edgeMap = edgeMap;
    }
    public Object get(final Object o) {
      if (o instanceof Node) {
        return nodeMap.get(o);
      } else if (o instanceof Edge) {
        return edgeMap.get(o);
      }
      return null;
    }
    public boolean getBool(final Object o) {
      if (o instanceof Node) {
        return nodeMap.getBool(o);
      } else if (o instanceof Edge) {
        return edgeMap.getBool(o);
      }
      return false;
    }
    public double getDouble(final Object o) {
      if (o instanceof Node) {
        return nodeMap.getDouble(o);
      } else if (o instanceof Edge) {
        return edgeMap.getDouble(o);
      }
      return 0;
    }
    public int getInt(final Object o) {
      if (o instanceof Node) {
        return nodeMap.getInt(o);
      } else if (o instanceof Edge) {
        return edgeMap.getInt(o);
      }
      return 0;
    }
  }

  /**
   * Utility NodeMap view of selection state of a graph.
   *
   */
  private static final class SelectionNodeMap extends NodeMapAdapter {
    private Graph2D graph;
    SelectionNodeMap(final Graph2D g) { graph = g; }
    public void setBool(final Object node, final boolean newValue) {graph.setSelected((Node)node, newValue);}
    public boolean getBool(final Object node) { return graph.isSelected((Node)node); }
  }

  /**
   * Utility EdgeMap view of selection state of a graph.
   *
   */
  private static final class SelectionEdgeMap extends EdgeMapAdapter {
    private Graph2D graph;
    SelectionEdgeMap(final Graph2D g) { graph = g; }
    public void setBool(final Object edge, final boolean newValue) { graph.setSelected((Edge)edge, newValue); }
    public boolean getBool(final Object edge) { return graph.isSelected((Edge)edge); }
  }

  /**
   * Acts like an observer to graph elements selection. It will always use defered
   * mode in order to keep its handler notifications non intrusive to the caller.
   */
  public static class SelectionStateObserver implements Graph2DSelectionListener, GraphListener {
    int batchDepth = 0;
    boolean pendingUpdate = false;

    /**
     * Graph2DSelectionLister interface method implementation.
     */
    public void onGraph2DSelectionEvent(final Graph2DSelectionEvent e) {
      pendingUpdate = true;
      if ( batchDepth == 0 ) {
        updateSelectionState(e.getGraph2D());
        pendingUpdate = false;
      }
    }

    /**
     * GraphListener interface method implementation.
     */
    public void onGraphEvent(final GraphEvent e) {
      switch ( e.getType() ) {

        case 0:
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
          pendingUpdate = true;
          if (batchDepth == 0) {
            updateSelectionState((Graph2D)e.getGraph());
            pendingUpdate = false;
          }
          break;
        case 12:
          // a batch of changes starts
          ++batchDepth;
          break;
        case 13:
          // a batch of changes ends
          --batchDepth;
          if ( pendingUpdate && batchDepth == 0 ) {
            updateSelectionState((Graph2D)e.getGraph());
            pendingUpdate = false;
          }
          break;
      }
    }

    /**
     * Hook for subclasses.
     */
    protected void updateSelectionState(final Graph2D graph) {

    }

  }
}
