package y.view.hierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.view.Graph2D;
import y.view.Graph2DSelectionEvent;
import y.view.Graph2DSelectionListener;

/**
 * Synchronizes a {@link y.view.Graph2D} selection model with a
 * Swing {@link javax.swing.tree.TreeSelectionModel}.
 * If the selection of one model changes, the other model
 * is updated accordingly.
 */
public class HierarchyTreeSelectionModel extends DefaultTreeSelectionModel {
  HierarchyManager hierarchyManager;

  private boolean mixedSelectionAllowed;

  /**
   * Returns whether selection of mixed items in tree and node
   * hierarchies is allowed.
   * If not, the model maintains pure selection, i.e. it
   * does not allow edges and nodes to be selected at
   * the same time.
   */
  public boolean isMixedSelectionAllowed() {
    return mixedSelectionAllowed;
  }

  /**
   * Specifies whether selection of mixed items in tree and node
   * hierarchies should be allowed.
   * If not, the model maintains pure selection, i.e. it
   * does not allow edges and nodes to be selected at
   * the same time.
   */
  public void setMixedSelectionAllowed(final boolean mixedSelectionAllowed) {
    this.mixedSelectionAllowed = mixedSelectionAllowed;
  }

  private class HierarchyEventListener implements Graph2DSelectionListener, GraphListener {
    int depth = 0;
    Collection pendingAdds = new HashSet();
    Collection pendingRemovals = new HashSet();
    public void onGraph2DSelectionEvent(Graph2DSelectionEvent e) {
      if (e.getSubject() instanceof Node) {
        Node node = (Node) e.getSubject();
        TreePath path = new TreePath(hierarchyManager.getTreePath(node)).pathByAddingChild(node);
        if (e.getGraph2D().isSelected(node)) {
          if (depth > 0) {
            pendingAdds.add(path);
            pendingRemovals.remove(path);
          } else {
            addSelectionPath(path);
          }
        } else {
          if (depth > 0) {
            pendingRemovals.add(path);
            pendingAdds.remove(path);
          } else {
            removeSelectionPath(path);
          }
        }
      }
    }

    public void onGraphEvent(GraphEvent e) {
      // event types 12 and 13 bracket a batch of events; changes are collected until the batch ends
      if (e.getType() == 12) {
        ++depth;
      }
      if (e.getType() == 13) {
        --depth;
        if (depth == 0) {
          pruneStalePaths(pendingAdds);
          if (!pendingAdds.isEmpty()) {
            addSelectionPaths((TreePath[]) pendingAdds.toArray(new TreePath[pendingAdds.size()]));
            pendingAdds.clear();
          }
          pruneStalePaths(pendingRemovals);
          if (!pendingRemovals.isEmpty()) {
            removeSelectionPaths((TreePath[]) pendingRemovals.toArray(new TreePath[pendingRemovals.size()]));
            pendingRemovals.clear();
          }
        }
      }
      if (e.getType() == 6) {
        Node node = (Node) e.getData();
        Graph2D g = (Graph2D) node.getGraph();
        TreePath path = new TreePath(hierarchyManager.getTreePath(node)).pathByAddingChild(node);
        if (g.isSelected(node)) {
          if (depth > 0) {
            pendingAdds.add(path);
            pendingRemovals.remove(path);
          } else {
            addSelectionPath(path);
          }
        } else {
          if (depth > 0) {
            pendingRemovals.add(path);
            pendingAdds.remove(path);
          } else {
            removeSelectionPath(path);
          }
        }
      }
    }
  }
  private HierarchyEventListener eventListener;

  private class SelectionSyncListener implements TreeSelectionListener {
    public void valueChanged(TreeSelectionEvent e) {
      TreePath[] paths = e.getPaths();
      Set changedViews = new HashSet();
      for (int i = 0; i < paths.length; i++) {
        TreePath path = paths[i];
        Object value = path.getLastPathComponent();
        if (value instanceof Node) {
          Node node = (Node)value;
          Graph2D graph2D = (Graph2D) node.getGraph();
          if (graph2D != null) {
            if (e.isAddedPath(path)) {
              if (!graph2D.isSelected(node)) {
                if (!mixedSelectionAllowed) {
                  // first, deselect all edges
                  for (EdgeCursor c = graph2D.selectedEdges(); c.ok(); c.next()) {
                    Edge edge = c.edge();
                    graph2D.setSelected(edge, false);
                  }
                }
                graph2D.setSelected(node, true);
                changedViews.add(graph2D);
              }
            }
            else {
              if (graph2D.isSelected(node)) {
                graph2D.setSelected(node, false);
                changedViews.add(graph2D);
              }
            }
          }
        }
      }
      if (changedViews.size() > 0) {
        for (Iterator it = changedViews.iterator(); it.hasNext(); ) {
          Graph2D g = (Graph2D)it.next();
          g.updateViews();
        }
      }
    }
  }
  private SelectionSyncListener selectionListener;

  // constructor, resource management, and helper methods

  /**
   * Creates a new <code>HierarchyTreeSelectionModel</code> instance
   * for the specified HierarchyManager
   * @param hierarchyManager the hierarchy manager whose selection
   * should be managed by this tree selection model
   */
  public HierarchyTreeSelectionModel(final HierarchyManager hierarchyManager) {
    this.hierarchyManager = hierarchyManager;

    // if the hierarchy already contains selected nodes, then we initially
    // fire selection events for them, wrapped in a batch of events
    final ArrayList initiallySelectedNodes = new ArrayList();
    eventListener = new HierarchyEventListener();
    visitGraphs(hierarchyManager.getRootGraph(), hierarchyManager,
                new GraphVisitor() {
      public void visit(final Graph g) {
        g.addGraphListener(eventListener);
        if (g instanceof Graph2D) {
          Graph2D graph2D = (Graph2D)g;
          graph2D.addGraph2DSelectionListener(eventListener);
          for (NodeCursor nc = graph2D.nodes(); nc.ok(); nc.next()) {
            if (graph2D.isSelected(nc.node()))
              initiallySelectedNodes.add(nc.node());
          }
        }
      }
    });
    if (!initiallySelectedNodes.isEmpty()) {
      Graph g = hierarchyManager.getRootGraph();
      eventListener.onGraphEvent(new GraphEvent(g, (byte) 12, null));
      for (Iterator it = initiallySelectedNodes.iterator(); it.hasNext(); ) {
        Node v = (Node)it.next();
        eventListener.onGraph2DSelectionEvent(new Graph2DSelectionEvent((Graph2D)v.getGraph(), v));
      }
      eventListener.onGraphEvent(new GraphEvent(g, (byte) 13, null));
    }

    selectionListener = new SelectionSyncListener();
    addTreeSelectionListener(selectionListener);
  }

  /**
   * Asks this model to release all resources. Once <code>dispose()</code>
   * is called, a model is no longer useable.
   */
  public void dispose() {
    // unhook ourselves from the Graph2D...
    removeTreeSelectionListener(selectionListener);
    selectionListener = null;

    visitGraphs(hierarchyManager.getRootGraph(), hierarchyManager,
                new GraphVisitor() {
      public void visit(final Graph g) {
        g.removeGraphListener(eventListener);
        if (g instanceof Graph2D) {
          Graph2D graph2D = (Graph2D)g;
          graph2D.removeGraph2DSelectionListener(eventListener);
        }
      }
    });
    eventListener = null;
    hierarchyManager = null;
  }

  private interface GraphVisitor {
    public void visit(final Graph g);
  }

  private static void visitGraphs(final Graph closure,
                                  final HierarchyManager hierarchyManager,
                                  final GraphVisitor visitor) {
    for (NodeCursor nc = closure.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (hierarchyManager.isFolderNode(v))
        visitGraphs(hierarchyManager.getInnerGraph(v),
                    hierarchyManager, visitor);
    }
    visitor.visit(closure);
  }

  // removes every path that contains a node which no longer belongs to a graph
  void pruneStalePaths(final Collection paths) {
    for (Iterator it = paths.iterator(); it.hasNext();) {
      TreePath path = (TreePath)it.next();
      while (path != null) {
        Object lastPathElement = path.getLastPathComponent();
        if (lastPathElement instanceof Node && ((Node)lastPathElement).getGraph() == null) {
          it.remove();
          break;
        }
        path = path.getParentPath();
      }
    }
  }
}
