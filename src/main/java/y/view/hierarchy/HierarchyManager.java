package y.view.hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphFactory;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.DataProviderAdapter;
import y.view.Graph2D;

/**
 * Keeps the hierarchy of a graph: group nodes with their child nodes in the
 * same graph, folder nodes with an inner graph, and inter-edges that stand for
 * edges into folders. The manager is the hierarchy manager of its root graph
 * and of all inner graphs.
 * <p>
 * In the hierarchy tree, the root graph holds its top-level nodes, a group
 * node its children, and a folder node the top-level nodes of its inner graph.
 */
public class HierarchyManager
{
  public static boolean z;

  private final Graph root;
  // child node -> group node in the same graph
  private final Map parents = new HashMap();
  private final Set groups = new HashSet();
  // folder node -> inner graph, and back
  private final Map innerGraphs = new HashMap();
  private final Map anchors = new HashMap();
  // inter-edge -> {real source, real target}
  private final Map interEdges = new HashMap();
  private final List listeners = new ArrayList();
  private GraphFactory graphFactory;
  private final GraphObserver observer = new GraphObserver();

  /**
   * Creates the hierarchy manager of the given graph.
   */
  public HierarchyManager(Graph root)
  {
    this.root = root;
    register(root);
  }

  /**
   * Returns the hierarchy manager of the given graph or inner graph, or null.
   */
  public static HierarchyManager getInstance(Graph graph)
  {
    return graph instanceof Graph2D ? ((Graph2D) graph).getHierarchyManager() : null;
  }

  private void register(Graph graph)
  {
    // an inner graph may have taken the observer with the listeners of its outer graph
    graph.removeGraphListener(observer);
    graph.addGraphListener(observer);
    if (graph instanceof Graph2D) {
      ((Graph2D) graph).setHierarchyManager(this);
    }
  }

  private void unregister(Graph graph)
  {
    graph.removeGraphListener(observer);
    if (graph instanceof Graph2D && ((Graph2D) graph).getHierarchyManager() == this) {
      ((Graph2D) graph).setHierarchyManager(null);
    }
  }

  /** Detaches this manager from the root graph and all inner graphs. */
  public void dispose()
  {
    unregister(root);
    for (Iterator it = anchors.keySet().iterator(); it.hasNext();) {
      unregister((Graph) it.next());
    }
  }

  public Graph getRootGraph()
  {
    return root;
  }

  public GraphFactory getGraphFactory()
  {
    return graphFactory;
  }

  /** Sets the factory of inner graphs and of new group and folder nodes. */
  public void setGraphFactory(GraphFactory graphFactory)
  {
    this.graphFactory = graphFactory;
  }

  public void addHierarchyListener(HierarchyListener listener)
  {
    listeners.add(listener);
  }

  public void removeHierarchyListener(HierarchyListener listener)
  {
    listeners.remove(listener);
  }

  private void fire(int type, Object data, Object context)
  {
    HierarchyEvent e = new HierarchyEvent(this, type, data, context);
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((HierarchyListener) ls[i]).hierarchyChange(e);
    }
  }

  //
  // structure
  //

  public boolean isGroupNode(Node n)
  {
    return groups.contains(n);
  }

  public boolean isFolderNode(Node n)
  {
    return innerGraphs.containsKey(n);
  }

  public boolean isNormalNode(Node n)
  {
    return !isGroupNode(n) && !isFolderNode(n);
  }

  /** Returns the inner graph of a folder node, or null. */
  public Graph getInnerGraph(Node folder)
  {
    return (Graph) innerGraphs.get(folder);
  }

  /** Returns the folder node of an inner graph; null for the root graph. */
  public Node getAnchorNode(Graph graph)
  {
    return (Node) anchors.get(graph);
  }

  /**
   * Returns the parent of a node: its group node, or for a top-level node of
   * an inner graph the folder node; null for a top-level node of the root.
   */
  public Node getParentNode(Node n)
  {
    Node parent = (Node) parents.get(n);
    return parent != null ? parent : getAnchorNode(n.getGraph());
  }

  /**
   * Makes the given group node the parent of the child, in the same graph;
   * null, or the folder of the child's graph, makes it a top-level node.
   */
  public void setParentNode(Node child, Node parent)
  {
    Node oldParent = getParentNode(child);
    if (parent == null || parent == getAnchorNode(child.getGraph())) {
      parents.remove(child);
    } else {
      parents.put(child, parent);
    }
    fire(HierarchyEvent.NODES_REPARENTED, new NodeList(child), oldParent);
  }

  /** Returns a cursor over the children of a node; for null, the top-level nodes of the root graph. */
  public NodeCursor getChildren(Node parent)
  {
    Graph graph = parent == null ? root : isFolderNode(parent) ? getInnerGraph(parent) : parent.getGraph();
    Node groupParent = parent == null || isFolderNode(parent) ? null : parent;
    NodeList children = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (parents.get(nc.node()) == groupParent) {
        children.add(nc.node());
      }
    }
    return children.nodes();
  }

  /** Returns whether the first node is a parent, grand-parent, ... of the second. */
  public boolean isAncestor(Node ancestor, Node n)
  {
    for (Node v = getParentNode(n); v != null; v = getParentNode(v)) {
      if (v == ancestor) {
        return true;
      }
    }
    return false;
  }

  /** Returns all nodes of the hierarchy, children before their parents. */
  public Iterator postTraversal()
  {
    List nodes = new ArrayList();
    collectPostOrder(null, nodes);
    return nodes.iterator();
  }

  private void collectPostOrder(Node parent, List nodes)
  {
    for (NodeCursor nc = getChildren(parent); nc.ok(); nc.next()) {
      collectPostOrder(nc.node(), nodes);
      nodes.add(nc.node());
    }
  }

  /** Returns the innermost graph that contains both graphs, counting inner graphs as contained in their folder's graph. */
  public Graph getNearestCommonAncestor(Graph g1, Graph g2)
  {
    Set ancestors = new HashSet();
    for (Graph g = g1; g != null; g = outerGraph(g)) {
      ancestors.add(g);
    }
    for (Graph g = g2; g != null; g = outerGraph(g)) {
      if (ancestors.contains(g)) {
        return g;
      }
    }
    return null;
  }

  private Graph outerGraph(Graph graph)
  {
    Node anchor = getAnchorNode(graph);
    return anchor == null ? null : anchor.getGraph();
  }

  //
  // tree paths
  //

  /** Returns the tree path from the root graph to the parent of the node. */
  public Object[] getTreePath(Node n)
  {
    return pathTo(getParentNode(n));
  }

  /** Returns the tree path from the root graph to the tree node of the graph: the root, or its folder node. */
  public Object[] getTreePath(Graph graph)
  {
    return pathTo(getAnchorNode(graph));
  }

  /**
   * Returns the tree path to a context, a graph or a node; the node itself is
   * included if asked for, a null node stands for the root graph.
   */
  public Object[] getTreePath(Object context, boolean includeContext)
  {
    if (context instanceof Graph) {
      return getTreePath((Graph) context);
    }
    Node n = (Node) context;
    return n == null || includeContext ? pathTo(n) : getTreePath(n);
  }

  private Object[] pathTo(Node n)
  {
    LinkedList path = new LinkedList();
    for (Node v = n; v != null; v = getParentNode(v)) {
      path.addFirst(v);
    }
    path.addFirst(root);
    return path.toArray();
  }

  //
  // conversions and creation
  //

  /** Makes the node a group node; a folder node loses its inner graph. */
  public void convertToGroupNode(Node n)
  {
    dropInnerGraph(n);
    groups.add(n);
    fire(HierarchyEvent.NODE_CHANGED, n, null);
  }

  /**
   * Makes the node a folder node with a new, empty inner graph; the children
   * of a group node move up to its parent.
   */
  public void convertToFolderNode(Node n)
  {
    releaseChildren(n);
    Graph inner = graphFactory != null ? graphFactory.createGraph(n.getGraph()) : n.getGraph().createGraph();
    innerGraphs.put(n, inner);
    anchors.put(inner, n);
    register(inner);
    fire(HierarchyEvent.NODE_CHANGED, n, null);
  }

  /** Ends the group state of a node; its children move up to its parent. */
  private void releaseChildren(Node n)
  {
    if (groups.remove(n)) {
      Node parent = (Node) parents.get(n);
      for (NodeCursor nc = getChildren(n); nc.ok(); nc.next()) {
        if (parent == null) {
          parents.remove(nc.node());
        } else {
          parents.put(nc.node(), parent);
        }
      }
    }
  }

  private void dropInnerGraph(Node n)
  {
    Graph inner = (Graph) innerGraphs.remove(n);
    if (inner != null) {
      anchors.remove(inner);
      unregister(inner);
    }
  }

  /** Creates a group node in the given graph. */
  public Node createGroupNode(Graph graph)
  {
    Node n = graphFactory != null ? graphFactory.createNode(graph, null) : graph.createNode();
    convertToGroupNode(n);
    return n;
  }

  /** Creates a folder node in the given graph. */
  public Node createFolderNode(Graph graph)
  {
    Node n = graphFactory != null ? graphFactory.createNode(graph, graph) : graph.createNode();
    convertToFolderNode(n);
    return n;
  }

  /** Marks the edge as an inter-edge that stands for an edge between the two real end nodes. */
  public void convertToInterEdge(Edge e, Node realSource, Node realTarget)
  {
    interEdges.put(e, new Node[]{realSource, realTarget});
  }

  public boolean isInterEdge(Edge e)
  {
    return interEdges.containsKey(e);
  }

  /** Returns the real source of an inter-edge, or the source of another edge. */
  public Node getRealSource(Edge e)
  {
    Node[] ends = (Node[]) interEdges.get(e);
    return ends != null ? ends[0] : e.source();
  }

  /** Returns the real target of an inter-edge, or the target of another edge. */
  public Node getRealTarget(Edge e)
  {
    Node[] ends = (Node[]) interEdges.get(e);
    return ends != null ? ends[1] : e.target();
  }

  //
  // data for layouts
  //

  /** Returns whether a node is a group node, as getBool. */
  public DataProvider getGroupNodeDataProvider()
  {
    return new DataProviderAdapter()
    {
      public boolean getBool(Object node)
      {
        return isGroupNode((Node) node);
      }
    };
  }

  /** Returns the id of a node: the node itself. */
  public DataProvider getNodeIdDataProvider()
  {
    return new DataProviderAdapter()
    {
      public Object get(Object node)
      {
        return node;
      }
    };
  }

  /** Returns the id of the parent of a node in the same graph, or null. */
  public DataProvider getParentNodeIdDataProvider()
  {
    return new DataProviderAdapter()
    {
      public Object get(Object node)
      {
        Node n = (Node) node;
        Node parent = (Node) parents.get(n);
        return parent != null && parent.getGraph() == n.getGraph() ? parent : null;
      }
    };
  }

  /**
   * Turns the events of the managed graphs into hierarchy events and forgets
   * removed nodes and edges.
   */
  private final class GraphObserver implements GraphListener
  {
    public void onGraphEvent(GraphEvent e)
    {
      switch (e.getType()) {
        case 0: // node created
          fire(HierarchyEvent.NODE_ADDED, e.getData(), null);
          break;
        case 2: { // a node is about to be removed: its children move up to its parent; a hidden node keeps its place
          Node n = (Node) e.getData();
          if (e.getGraph().isHidden(n)) {
            break;
          }
          fire(HierarchyEvent.NODE_REMOVED, n, null);
          releaseChildren(n);
          parents.remove(n);
          dropInnerGraph(n);
          break;
        }
        case 5: // edge removed; a hidden edge stays an inter-edge
          if (!e.getGraph().isHidden((Edge) e.getData())) {
            interEdges.remove(e.getData());
          }
          break;
        case 12:
          fire(HierarchyEvent.PRE_EVENT, null, null);
          break;
        case 13:
          fire(HierarchyEvent.POST_EVENT, null, null);
          break;
      }
    }
  }
}
