/*
 * Keeps a private copy of nodes taken from the graph of a view container's current view and pastes
 * fresh copies of it back into a graph, optionally moved to a location and placed inside a group
 * node. The cut, copy and paste actions share one clipboard instance and turn themselves on or off
 * through the "empty" and "selectionEmpty" property change events it fires. Selection tracking
 * follows the current view. A view change listener moves the selection observer to the new view's
 * graph, and a listener on the view component moves it again when the view's "Graph2D" property
 * changes. When the source graph has a HierarchyManager, the clipboard graph gets a hierarchy
 * manager of its own, so the copied nodes can keep their group nesting.
 */
package y.view;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.LayoutTool;
import y.util.GraphCopier;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

public class Graph2DClipboard {
  /**
   * Policies the paste action uses to choose a target group. NONE pastes at top level, LOCATION
   * takes the first group node hit at the paste location, and SELECTION picks a selected group
   * node near that location.
   */
  public static final byte PASTE_TARGET_GROUP_POLICY_NONE = 0;
  public static final byte PASTE_TARGET_GROUP_POLICY_LOCATION = 1;
  public static final byte PASTE_TARGET_GROUP_POLICY_SELECTION = 2;

  /**
   * Stays null until the first copy, and isEmpty counts null as empty. After a copy from a grouped
   * graph, it is the root graph of hierarchyManager.
   */
  private Graph2D clipboardGraph;
  private GraphCopier.CopyFactory copyFactory;
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  private ViewContainer viewContainer;
  private CopyAction copyAction;
  private PasteAction pasteAction;
  private CutAction cutAction;
  private Selections.SelectionStateObserver selectionStateObserver;
  private PropertyChangeListener graph2DChangeListener;
  private ViewChangeListener viewChangeListener;
  /**
   * A cached value, so "selectionEmpty" events fire only on a change. The constructor's
   * attachGraph recomputes it from the graph.
   */
  private boolean selectionEmpty = true;
  /**
   * While false, view switches leave the observer detached, but currentView is still updated.
   */
  private boolean selectionStateObserverEnabled = true;
  private View currentView;
  /**
   * Owned by this clipboard. Before each new copy, its root graph is cleared and the manager is
   * disposed.
   */
  private HierarchyManager hierarchyManager;
  private byte pasteTargetGroupPolicy;

  public Graph2DClipboard(final ViewContainer viewContainer) {
    this.viewContainer = viewContainer;
    this.selectionStateObserver = new Selections.SelectionStateObserver() {
      public void updateSelectionState(final Graph2D graph2D) {
        Graph2DClipboard.this.updateSelectionState();
      }
    };

    // The later attachView call registers the observer on this graph again, which does no harm
    // because attachGraph removes it before adding it.
    attachGraph(getGraph2D());

    this.currentView = this.viewContainer.getCurrentView();

    // Moves the selection observer from the view's old graph to its new one. A null old graph is
    // skipped.
    this.graph2DChangeListener = new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent evt) {
        if ("Graph2D".equals(evt.getPropertyName())) {
          Graph2D oldGraph = (Graph2D)evt.getOldValue();
          Graph2D newGraph = (Graph2D)evt.getNewValue();

          if (oldGraph != null) {
            detachGraph(oldGraph);
          }
          attachGraph(newGraph);
          updateSelectionState();
        }
      }
    };
    attachView(currentView);

    // currentView is updated even while observation is off, so the next switch detaches from the
    // view that was really current.
    this.viewChangeListener = new ViewChangeListener() {
      public void currentViewChanged(final View newView) {
        if (selectionStateObserverEnabled) {
          detachView(currentView);
          attachView(newView);
        }
        currentView = newView;
      }
    };
    this.viewContainer.addViewChangeListener(viewChangeListener);
  }

  /**
   * Returns the copy factory that is used when cut/copy/paste
   * operations are performed.
   */
  public GraphCopier.CopyFactory getCopyFactory() {
    return copyFactory;
  }

  /**
   * Sets a custom copy factory to be used during cut/copy/paste operations.
   */
  public void setCopyFactory(final GraphCopier.CopyFactory copyFactory) {
    this.copyFactory = copyFactory;
  }

  protected Graph getClipboardGraph() {
    return clipboardGraph;
  }

  public boolean isEmpty() {
    return clipboardGraph == null || clipboardGraph.isEmpty();
  }

  public boolean isSelectionEmpty() {
    return selectionEmpty;
  }

  /**
   * Does nothing when the cursor is not on an element. Otherwise it replaces the previous contents
   * and fires "empty" only when emptiness flips. For example, the first copy of a non-empty
   * selection fires true to false.
   */
  public void copyToClipBoard(final Graph graph, final NodeCursor nc) {
    if (nc.ok()) {
      final boolean wasEmpty = isEmpty();
      if (hierarchyManager != null) {
        Graph rootGraph = hierarchyManager.getRootGraph();
        rootGraph.clear();
        hierarchyManager.dispose();
        hierarchyManager = null;
      }
      final HierarchyManager hm = HierarchyManager.getInstance(graph);
      if (hm != null) {
        // The clipboard graph must be a Graph2D, so a factory result of any other type is replaced
        // by a plain Graph2D.
        Graph rg = getCopyFactory(graph).createGraph();
        if (!(rg instanceof Graph2D)) {
          rg = new Graph2D();
        }
        hierarchyManager = ((Graph2D)rg).getHierarchyManager();
        // Reuses a hierarchy manager the new graph already has. Otherwise it creates one with the
        // source's graph factory, so inner graphs are built the same way as in the source.
        if (hierarchyManager == null) {
          hierarchyManager = new HierarchyManager(rg);
          hierarchyManager.setGraphFactory(hm.getGraphFactory());
        }
        clipboardGraph = (Graph2D)hierarchyManager.getRootGraph();
      } else {
        clipboardGraph = (Graph2D)getCopyFactory(graph).createGraph();
      }

      copyGraph(graph, clipboardGraph, nc);
      if (wasEmpty != isEmpty()) {
        propertyChangeSupport.firePropertyChange("empty", wasEmpty, !wasEmpty);
      }
    }
  }

  /**
   * A factory set through setCopyFactory wins. Otherwise the given graph's own factory is used.
   */
  protected GraphCopier.CopyFactory getCopyFactory(final Graph graph) {
    final GraphCopier.CopyFactory cf = getCopyFactory();
    return cf != null ? cf : graph.getGraphCopyFactory();
  }

  protected Graph2D getGraph2D() {
    return viewContainer.getCurrentView().getGraph2D();
  }

  /**
   * Wraps the target graph's factory so that node and edge copies go through the overridable
   * copyNode and copyEdge, while graph creation and the pre/post graph-data hooks stay with that
   * factory. The recursive factory is handed the same GraphCopier it serves. Pre and post events
   * bracket the copy on the target, and the post event fires even if copying throws.
   */
  protected NodeList copyGraph(final Graph graph, final Graph copyGraph, final NodeCursor nc) {
    final GraphCopier.CopyFactory theCopier = getCopyFactory(copyGraph);
    final GraphCopier.CopyFactory userCopier = new GraphCopier.CopyFactory() {
      public Node copyNode(Graph srcGraph, Node node) {
        return Graph2DClipboard.this.copyNode(srcGraph, node);
      }

      public Edge copyEdge(Graph graph, Node newSrc, Node newTgt, Edge e) {
        return Graph2DClipboard.this.copyEdge(graph, newSrc, newTgt, e);
      }

      public Graph createGraph() {
        return theCopier.createGraph();
      }

      public void preCopyGraphData(Graph orig, Graph copy) {
        theCopier.preCopyGraphData(orig, copy);
      }

      public void postCopyGraphData(Graph orig, Graph copy, Map nodeMap, Map edgeMap) {
        theCopier.postCopyGraphData(orig, copy, nodeMap, edgeMap);
      }
    };

    final Graph2DCopyFactory.RecursiveGraph2DCopyFactory f = new Graph2DCopyFactory.RecursiveGraph2DCopyFactory(userCopier);
    GraphCopier c = new GraphCopier(f);
    f.setFolderGraphCopier(c);
    copyGraph.firePreEvent();
    try {
      return c.copy(graph, nc, copyGraph);
    } finally {
      copyGraph.firePostEvent();
    }
  }

  public NodeList pasteFromClipBoard(Graph graph, double x, double y) {
    return pasteFromClipBoard(graph, null, x, y);
  }

  /**
   * Moves the clipboard graph itself, so later pastes start from the new position. In the grouped
   * case, the root graph goes straight to (x, y) with no grid snapping.
   */
  public NodeList pasteFromClipBoard(final Graph graph, final Node targetGroupNode, final double x, final double y) {
    if (clipboardGraph == null) {
      return new NodeList();
    }
    if (hierarchyManager != null) {
      ((Graph2D)hierarchyManager.getRootGraph()).setLocation(x, y);
      return pasteFromClipBoard(graph, targetGroupNode);
    }
    final View currentView = getViewContainer().getCurrentView();
    Graph2DView view = currentView instanceof Graph2DView ? (Graph2DView)currentView : null;
    // The offset from the bounding box corner is cut toward zero to a multiple of the grid. For
    // example, with bb.x = 100, x = 257 and grid 10, distX = 157 becomes 150 and the box moves to
    // x = 250, while an offset of -157 becomes -150.
    final Rectangle bb = clipboardGraph.getBoundingBox();
    double distX = x - bb.x;
    double distY = y - bb.y;
    if (view != null) {
      distX = view.getGridResolution() * (int)(distX / view.getGridResolution());
      distY = view.getGridResolution() * (int)(distY / view.getGridResolution());
    }
    clipboardGraph.setLocation(bb.x + distX, bb.y + distY);
    return pasteFromClipBoard(graph, targetGroupNode);
  }

  public NodeList pasteFromClipBoard(final Graph graph) {
    return pasteFromClipBoard(graph, (Node)null);
  }

  /**
   * Without a target group this is a plain copy, and the target graph needs no hierarchy manager.
   * With a target group, the graph must have a HierarchyManager and the node must be a group node
   * of this graph, or an exception is thrown before anything is copied.
   */
  public NodeList pasteFromClipBoard(final Graph graph, final Node targetGroupNode) {
    if (clipboardGraph == null) {
      return new NodeList();
    }
    final HierarchyManager hm = HierarchyManager.getInstance(graph);
    if (targetGroupNode == null) {
      return copyFromClipboard(graph, hm);
    } else if (hm == null) {
      throw new IllegalStateException("No HierarchyManager associated to target graph.");
    } else if (targetGroupNode.getGraph() != graph) {
      throw new IllegalArgumentException("Target parent group does not belong to target graph.");
    } else if (!hm.isGroupNode(targetGroupNode)) {
      throw new IllegalArgumentException("Target parent group not a group node.");
    }

    graph.firePreEvent();
    try {
      NodeList copiedNodes = copyFromClipboard(graph, hm);
      // If the group's auto-bounds feature is on, it is switched off while children are reparented
      // and switched back on afterwards. If it was off, abf is nulled so that it stays off.
      AutoBoundsFeature abf = null;
      if (graph instanceof Graph2D) {
        abf = ((Graph2D)graph).getRealizer(targetGroupNode).getAutoBoundsFeature();
        if (abf != null && abf.isAutoBoundsEnabled()) {
          abf.setAutoBoundsEnabled(false);
        } else {
          abf = null;
        }
      }

      // Only copies without a parent move into the target group. Nodes nested inside copied groups
      // keep their copied parents.
      for (final NodeCursor nc = copiedNodes.nodes(); nc.ok(); nc.next()) {
        final Node child = nc.node();
        if (hm.getParentNode(child) == null) {
          hm.setParentNode(child, targetGroupNode);
        }
      }
      if (abf != null) {
        abf.setAutoBoundsEnabled(true);
      }
      return copiedNodes;
    } finally {
      graph.firePostEvent();
    }
  }

  /**
   * Copies every node of the clipboard graph and leaves the clipboard intact, so repeated pastes
   * each produce new nodes.
   */
  private NodeList copyFromClipboard(final Graph graph, final HierarchyManager hm) {
    return copyGraph(this.clipboardGraph, graph, this.clipboardGraph.nodes());
  }

  public byte getPasteTargetGroupPolicy() {
    return pasteTargetGroupPolicy;
  }

  /**
   * Any value other than the three constants throws IllegalArgumentException and leaves the policy
   * unchanged.
   */
  public void setPasteTargetGroupPolicy(final byte pasteTargetGroupPolicy) {
    switch(pasteTargetGroupPolicy) {
    case PASTE_TARGET_GROUP_POLICY_NONE:
    case PASTE_TARGET_GROUP_POLICY_LOCATION:
    case PASTE_TARGET_GROUP_POLICY_SELECTION:
      this.pasteTargetGroupPolicy = pasteTargetGroupPolicy;
      break;
    default:
      throw new IllegalArgumentException("Unsupported policy: " + pasteTargetGroupPolicy);
    }
  }

  /**
   * Returns an action that can be used to cut the selected items of a graph
   * into the clipboard.
   */
  public Action getCutAction() {
    // Each action is created once, on first request. It then listens to this clipboard for the
    // events that enable it.
    if (cutAction == null) {
      cutAction = new CutAction(this);
    }
    return cutAction;
  }

  /**
   * Returns an action that can be used to copy the selected items of a graph
   * into the clipboard.
   */
  public Action getCopyAction() {
    if (copyAction == null) {
      copyAction = new CopyAction(this);
    }
    return copyAction;
  }

  /**
   * Returns an action that can be used to paste the contents of the
   * clipboard into the current graph.
   */
  public Action getPasteAction() {
    if (pasteAction == null) {
      pasteAction = new PasteAction(this);
    }
    return pasteAction;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  public ViewContainer getViewContainer() {
    return viewContainer;
  }

  protected Node copyNode(Graph cg, Node n) {
    return getCopyFactory(cg).copyNode(cg, n);
  }

  protected Edge copyEdge(Graph cg, Node src, Node tgt, Edge e) {
    return getCopyFactory(cg).copyEdge(cg, src, tgt, e);
  }

  /**
   * Offsets a point by one grid step down and right, or by 10 units when the current view is not a
   * Graph2DView. For example, with grid 10, (40, 60) becomes (50, 70).
   */
  YPoint getPasteLocation(final double x, final double y) {
    if (viewContainer.getCurrentView() instanceof Graph2DView) {
      Graph2DView view = (Graph2DView)viewContainer.getCurrentView();
      return new YPoint(x + view.getGridResolution(), y + view.getGridResolution());
    } else {
      return new YPoint(x + 10, y + 10);
    }
  }

  /**
   * Only the node selection counts. The event carries the new value, which the cut and copy
   * actions compare with Boolean.FALSE.
   */
  public void updateSelectionState() {
    boolean selectionEmpty = Selections.isNodeSelectionEmpty(getGraph2D());
    if (selectionEmpty != this.selectionEmpty) {
      this.selectionEmpty = selectionEmpty;
      propertyChangeSupport.firePropertyChange("selectionEmpty", !selectionEmpty, selectionEmpty);
    }
  }

  void detachGraph(final Graph2D oldGraph) {
    oldGraph.removeGraphListener(selectionStateObserver);
    oldGraph.removeGraph2DSelectionListener(selectionStateObserver);
  }

  /**
   * Detaching first keeps the observer registered at most once on a graph, even when attach runs
   * twice on it.
   */
  void attachGraph(final Graph2D newGraph) {
    detachGraph(newGraph);
    newGraph.addGraphListener(selectionStateObserver);
    newGraph.addGraph2DSelectionListener(selectionStateObserver);
    updateSelectionState();
  }

  /**
   * A view without a component only has its graph detached.
   */
  void detachView(final View oldView) {
    if (oldView.getComponent() != null) {
      oldView.getComponent().removePropertyChangeListener(graph2DChangeListener);
    }
    detachGraph(oldView.getGraph2D());
  }

  void attachView(final View newView) {
    detachView(newView);
    if (newView.getComponent() != null) {
      newView.getComponent().addPropertyChangeListener(graph2DChangeListener);
    }
    attachGraph(newView.getGraph2D());
  }

  public boolean isSelectionStateObserverEnabled() {
    return selectionStateObserverEnabled;
  }

  /**
   * Disabling always fires an event with old value true and new value false, which turns cut and
   * copy on whatever the selection is. Re-enabling re-attaches, and attachGraph recomputes the
   * real state.
   */
  public void setSelectionStateObserverEnabled(final boolean selectionStateObserverEnabled) {
    this.selectionStateObserverEnabled = selectionStateObserverEnabled;
    if (!selectionStateObserverEnabled) {
      selectionEmpty = false;
      propertyChangeSupport.firePropertyChange("selectionEmpty", !selectionEmpty, selectionEmpty);
      detachView(viewContainer.getCurrentView());
    } else {
      attachView(viewContainer.getCurrentView());
    }
  }

  private static final class CopyAction extends AbstractAction implements PropertyChangeListener {
    private final Graph2DClipboard clipboard;

    CopyAction(final Graph2DClipboard clipboard) {
      super("Copy");
      this.clipboard = clipboard;
      setEnabled(!clipboard.isSelectionEmpty());
      clipboard.addPropertyChangeListener(this);
    }

    /**
     * copyToClipBoard advances the cursor, so it is rewound before the bounds are measured. The
     * next paste is then placed one grid step from the copied nodes' top-left corner. Pre and post
     * events group the copy as one change.
     */
    public void actionPerformed(final ActionEvent e) {
      final Graph2D graph = clipboard.getGraph2D();
      graph.firePreEvent();
      final NodeCursor nc = graph.selectedNodes();
      clipboard.copyToClipBoard(graph, nc);
      nc.toFirst();
      Rectangle2D copiedNodesBounds = LayoutTool.getBoundingBox(graph, nc);
      clipboard.getPasteAction().putValue("PASTE_LOCATION", clipboard.getPasteLocation(copiedNodesBounds.getX(), copiedNodesBounds.getY()));
      graph.firePostEvent();
      graph.updateViews();
    }

    /**
     * The copy action is enabled exactly while the selection holds nodes.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("selectionEmpty")) {
        setEnabled(evt.getNewValue().equals(Boolean.FALSE));
      }
    }
  }

  private static final class PasteAction extends AbstractAction implements PropertyChangeListener {
    private final Graph2DClipboard clipboard;

    PasteAction(final Graph2DClipboard clipboard) {
      super("Paste");
      this.clipboard = clipboard;

      setEnabled(!clipboard.isEmpty());
      clipboard.addPropertyChangeListener(this);
    }

    /**
     * With no stored location, the paste uses the origin. A location outside the visible rectangle
     * is replaced by the view's center.
     */
    public void actionPerformed(final ActionEvent e) {
      final Graph2D graph = clipboard.getGraph2D();
      YPoint location = (YPoint)getValue("PASTE_LOCATION");
      if (location == null) {
        location = new YPoint();
      }

      if (clipboard.viewContainer.getCurrentView() instanceof Graph2DView) {
        Graph2DView view = (Graph2DView)clipboard.viewContainer.getCurrentView();
        if (!view.getVisibleRect().contains(location.x, location.y)) {
          location = new YPoint(view.getCenter().getX(), view.getCenter().getY());
        }
      }

      int oldNodeCount = graph.nodeCount();

      Node targetGroupNode = null;
      byte targetGroupPolicy;
      // A Byte stored under "PASTE_TARGET_GROUP_POLICY" on this action overrides the clipboard's
      // policy. A byte the switch does not name pastes with no target group.
      Object _targetGroupPolicy = getValue("PASTE_TARGET_GROUP_POLICY");
      if (_targetGroupPolicy instanceof Byte) {
        targetGroupPolicy = ((Byte)_targetGroupPolicy).byteValue();
      } else {
        targetGroupPolicy = clipboard.getPasteTargetGroupPolicy();
      }
      switch (targetGroupPolicy) {
      case PASTE_TARGET_GROUP_POLICY_NONE:
        break;

      case PASTE_TARGET_GROUP_POLICY_LOCATION:
        HitInfo hi;
        // Hit testing uses the view when there is one, and otherwise a traversal of the graph. The
        // first group node in the hit cursor's order becomes the target.
        if (clipboard.viewContainer.getCurrentView() instanceof Graph2DView) {
          hi = new HitInfo((Graph2DView)clipboard.viewContainer.getCurrentView(), location.getX(), location.getY(), false,
            HitInfo.NODE);
        } else {
          hi = new HitInfo(graph, new DefaultGraph2DTraversal().lastToFirst(graph, 1), location.getX(),
            location.getY(), false);
        }
        final HierarchyManager hm = graph.getHierarchyManager();
        if ((hm != null) && hi.hasHitNodes()) {
          for (final YCursor nc = hi.hitNodes(); nc.ok(); nc.next()) {
            final Node hit = (Node)nc.current();
            if (hm.isGroupNode(hit)) {
              targetGroupNode = hit;
              break;
            }
          }
        }
        break;

      case PASTE_TARGET_GROUP_POLICY_SELECTION:
        // Before any selected group containing the location is found, the group whose center is
        // nearest wins. The first containing group then takes over with its own distance, even if
        // that is larger, and after that only containing groups with closer centers replace it.
        // For example, group A not containing the point at distance 5, then containing group B at
        // distance 20, then non-containing group C at distance 3, gives B.
        Node candidate = null;
        boolean candidateSet = false;
        double dist = Double.POSITIVE_INFINITY;
        final HierarchyManager shm = graph.getHierarchyManager();
        for (final NodeCursor snc = graph.selectedNodes(); snc.ok(); snc.next()) {
          final Node sn = snc.node();
          if (shm != null && shm.isGroupNode(sn)) {
            final NodeRealizer r = graph.getRealizer(sn);
            // once a containing group was found, only other containing groups are considered
            if (candidateSet) {
              if (r.contains(location.getX(), location.getY())) {
                final double _d = location.distanceTo(r.getCenterX(), r.getCenterY());
                if (dist > _d) {
                  dist = _d;
                  candidate = sn;
                }
              }
              continue;
            }
            if (r.contains(location.getX(), location.getY())) {
              dist = location.distanceTo(r.getCenterX(), r.getCenterY());
              candidate = sn;
              candidateSet = true;
            }
            final double _d = location.distanceTo(r.getCenterX(), r.getCenterY());
            if (dist > _d) {
              dist = _d;
              candidate = sn;
            }
          }
        }
        targetGroupNode = candidate;
      }
      clipboard.pasteFromClipBoard(graph, targetGroupNode, location.getX(), location.getY());
      graph.unselectAll();

      final NodeCursor nc = graph.nodes();
      // Selects the last N nodes of the node list, where N is how far the node count grew, and the
      // bends of their outgoing edges. These are the pasted nodes when new nodes are appended at
      // the end.
      for (nc.toLast(); graph.nodeCount() > oldNodeCount; nc.prev()) {
        graph.setSelected(nc.node(), true);
        graph.setBendsSelected(nc.node().outEdges(), true);
        oldNodeCount++;
      }

      // The next paste lands one step further. For example, with grid 10, a paste at (50, 70)
      // stores (60, 80).
      putValue("PASTE_LOCATION", clipboard.getPasteLocation(location.x, location.y));

      graph.updateViews();
    }

    /**
     * Reads the clipboard's current state instead of the event value.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("empty")) {
        setEnabled(!clipboard.isEmpty());
      }
    }
  }

  private static final class CutAction extends AbstractAction implements PropertyChangeListener {
    private final Graph2DClipboard clipboard;

    CutAction(final Graph2DClipboard clipboard) {
      super("Cut");
      this.clipboard = clipboard;
      setEnabled(!clipboard.isSelectionEmpty());
      clipboard.addPropertyChangeListener(this);
    }

    /**
     * Copies the selection into the clipboard and then removes the selected nodes. The pre and
     * post events wrap both steps as one change.
     */
    public void actionPerformed(final ActionEvent e) {
      final Graph2D graph = clipboard.getGraph2D();
      graph.firePreEvent();
      clipboard.copyToClipBoard(graph, graph.selectedNodes());
      for (final NodeCursor nc = graph.selectedNodes(); nc.ok(); nc.next()) {
        graph.removeNode(nc.node());
      }
      graph.firePostEvent();
      graph.updateViews();
    }

    public void propertyChange(final PropertyChangeEvent evt) {
      if (evt.getPropertyName().equals("selectionEmpty")) {
        setEnabled(evt.getNewValue().equals(Boolean.FALSE));
      }
    }
  }
}
