package y.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.util.GraphCopier;

/**
 * A directed graph. Its nodes and edges are kept in two cell lists whose positions are the
 * indices of the elements, so the indices stay dense at 0..N()-1 and 0..E()-1. Node and
 * edge maps are slots in the elements' data arrays, managed by one index per element kind.
 * <p>
 * Elements that are hidden are taken out of the graph without being disposed of and can
 * be put back with unhide; hidden and removed elements return null for getGraph().
 */
public class Graph implements GraphInterface {

  public static boolean z;
  public static boolean stateFlag;
  public static boolean compatFlag;
  public static boolean toggleFlag;

  private final CellList nodeCells = new CellList();
  private final CellList edgeCells = new CellList();
  private final GraphIndex nodeIndex = new GraphIndex(6);
  private final GraphIndex edgeIndex = new GraphIndex(6);
  /** set when an element left a list, so that the indices behind it must be renumbered */
  private boolean nodeIndicesDirty;
  private boolean edgeIndicesDirty;
  /** the hidden elements, whose slots of new maps must be cleared */
  private final Set hiddenNodes = new HashSet();
  private final Set hiddenEdges = new HashSet();
  private final Map dataProviders = new HashMap();
  private final ArrayList listeners = new ArrayList();
  private GraphCopier.CopyFactory copyFactory;

  /** Creates an empty graph. */
  public Graph() {
  }

  /**
   * Creates a graph that holds a copy of the given nodes of src and of the edges between
   * them, made by this graph's copy factory.
   */
  public Graph(Graph src, YCursor nodesToCopy) {
    new GraphCopier(getGraphCopyFactory()).copy(src, new NodeList(new YList(nodesToCopy)).nodes(), this);
  }

  // structure

  public Node createNode() {
    Node v = new Node(this);
    fire(GraphEvent.NODE_CREATION, v);
    return v;
  }

  public Edge createEdge(Node v, Node w) {
    return createEdge(v, null, w, null, 0, 0);
  }

  /**
   * Creates an edge from v to w, placed next to e1 in v's out-edges and next to e2 in w's
   * in-edges: after the reference edge for d = 0, before it for d = 1, at the end of the
   * list for a null reference.
   */
  public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
    Edge e = new Edge(this, v, e1, w, e2, d1, d2);
    fire(GraphEvent.EDGE_CREATION, e);
    return e;
  }

  void addNode(Node v) {
    v.data = new Object[nodeIndex.capacity];
    insert(nodeCells, v);
  }

  void addEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
    e.data = new Object[edgeIndex.capacity];
    linkEdge(e, e1, e2, d1, d2);
  }

  private void linkEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
    insert(edgeCells, e);
    e.source.link(0, e, e1, d1);
    e.target.link(1, e, e2, d2);
  }

  private void insert(CellList cells, ListCell2 cell) {
    cell.index = cells.getSize();
    cells.addLast(cell);
    cell.graph = this;
  }

  /** Removes v and all its edges from this graph. */
  public void removeNode(Node v) {
    extractNode(v, false);
  }

  public void removeEdge(Edge e) {
    extractEdge(e);
  }

  /** Takes v and its edges out of this graph; unhide puts them back. */
  public void hide(Node v) {
    hiddenNodes.add(v);
    extractNode(v, true);
  }

  /** Takes e out of this graph; unhide puts it back. */
  public void hide(Edge e) {
    hiddenEdges.add(e);
    extractEdge(e);
  }

  /** true if v is hidden, already while its removal events are fired, so that a listener tells a hide from a removal. */
  public boolean isHidden(Node v) {
    return hiddenNodes.contains(v);
  }

  /** true if e is hidden, already while its removal events are fired. */
  public boolean isHidden(Edge e) {
    return hiddenEdges.contains(e);
  }

  /** Puts the hidden node v back, as the last node. */
  public void unhide(Node v) {
    hiddenNodes.remove(v);
    insert(nodeCells, v);
    fire(GraphEvent.NODE_REINSERTION, v);
  }

  /** Puts the hidden edge e back, as the last edge and the last edge at its ends. */
  public void unhide(Edge e) {
    hiddenEdges.remove(e);
    linkEdge(e, null, null, 0, 0);
    fire(GraphEvent.EDGE_REINSERTION, e);
  }

  private void extractNode(Node v, boolean hide) {
    fire(GraphEvent.PRE_NODE_REMOVAL, v);
    for (int k = 0; k < 2; k++) {
      while (v.first[k] != null) {
        Edge e = v.first[k];
        if (hide) hiddenEdges.add(e);
        extractEdge(e);
      }
    }
    nodeCells.removeCell(v);
    v.graph = null;
    nodeIndicesDirty = true;
    fire(GraphEvent.POST_NODE_REMOVAL, v);
  }

  private void extractEdge(Edge e) {
    fire(GraphEvent.PRE_EDGE_REMOVAL, e);
    e.source.unlink(0, e);
    e.target.unlink(1, e);
    edgeCells.removeCell(e);
    e.graph = null;
    edgeIndicesDirty = true;
    fire(GraphEvent.POST_EDGE_REMOVAL, e);
  }

  /** Turns e around: its source becomes its target. It goes to the end of both edge lists. */
  public void reverseEdge(Edge e) {
    changeEdge(e, e.target, null, 0, e.source, null, 0);
  }

  /** Removes all nodes and edges. */
  public void clear() {
    while (!nodeCells.isEmpty()) {
      removeNode((Node) nodeCells.getLast());
    }
  }

  public boolean contains(Node v) {
    return v.graph == this;
  }

  public boolean contains(Edge e) {
    return e.graph == this;
  }

  /** true if there is an edge from source to target. */
  public boolean containsEdge(Node source, Node target) {
    return source.getEdgeTo(target) != null;
  }

  /** Gives e the new ends; it goes to the end of the edge list of an end that changes. */
  public void changeEdge(Edge e, Node newSource, Node newTarget) {
    changeEdge(e, newSource, null, 0, newTarget, null, 0);
  }

  /**
   * Gives e the source of sourceReference and the target of targetReference and places it
   * next to them, after the reference for d = 0, before it for d = 1. A null reference
   * keeps that end of e and e's place there.
   */
  public void changeEdge(Edge e, Edge sourceReference, Edge targetReference, int d1, int d2) {
    changeEdge(e, sourceReference == null ? e.source : sourceReference.source, sourceReference, d1,
        targetReference == null ? e.target : targetReference.target, targetReference, d2);
  }

  /**
   * Gives e the source v and the target w. It is placed next to e1 in v's out-edges and
   * next to e2 in w's in-edges: after the reference for d = 0, before it for d = 1. For a
   * null reference it keeps its place at an end that stays and goes last at a new end.
   */
  public void changeEdge(Edge e, Node v, Edge e1, int d1, Node w, Edge e2, int d2) {
    fire(GraphEvent.PRE_EDGE_CHANGE, e);
    relink(e, 0, v, e1, d1);
    relink(e, 1, w, e2, d2);
    fire(GraphEvent.POST_EDGE_CHANGE, e);
  }

  private void relink(Edge e, int k, Node v, Edge ref, int d) {
    if (ref == e || ref == null && v == e.end(k)) {
      return;
    }
    e.end(k).unlink(k, e);
    if (k == 0) e.source = v; else e.target = v;
    v.link(k, e, ref, d);
  }

  // access

  public int N() {
    return nodeCells.getSize();
  }

  public int nodeCount() {
    return N();
  }

  public int E() {
    return edgeCells.getSize();
  }

  public int edgeCount() {
    return E();
  }

  public boolean isEmpty() {
    return nodeCells.isEmpty();
  }

  public NodeCursor nodes() {
    return nodeCells.cursor();
  }

  public EdgeCursor edges() {
    return edgeCells.cursor();
  }

  public Node firstNode() {
    return (Node) nodeCells.getFirst();
  }

  public Edge firstEdge() {
    return (Edge) edgeCells.getFirst();
  }

  public Node[] getNodeArray() {
    return (Node[]) new NodeList(nodes()).toArray(new Node[N()]);
  }

  public Edge[] getEdgeArray() {
    return (Edge[]) getEdgeList().toArray(new Edge[E()]);
  }

  /** a new list of the edges of this graph. */
  public EdgeList getEdgeList() {
    return new EdgeList(edges());
  }

  /** Sorts the in-edges and the out-edges of every node; a null comparator leaves them. */
  public void sortEdges(Comparator inComparator, Comparator outComparator) {
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      if (inComparator != null) nc.node().sortInEdges(inComparator);
      if (outComparator != null) nc.node().sortOutEdges(outComparator);
    }
  }

  void validateNodeIndices() {
    if (nodeIndicesDirty) {
      renumber(nodeCells);
      nodeIndicesDirty = false;
    }
  }

  void validateEdgeIndices() {
    if (edgeIndicesDirty) {
      renumber(edgeCells);
      edgeIndicesDirty = false;
    }
  }

  private static void renumber(CellList cells) {
    int i = 0;
    for (ListCell2 c = cells.getFirst(); c != null; c = c.next) {
      c.index = i++;
    }
  }

  // maps

  public NodeMap createNodeMap() {
    NodeMap map = nodeIndex.createNodeMap(nodeCells, null);
    clearSlot(hiddenNodes, ((NodeArrayMap) map).index);
    return map;
  }

  public EdgeMap createEdgeMap() {
    EdgeMap map = edgeIndex.createEdgeMap(edgeCells, null);
    clearSlot(hiddenEdges, ((EdgeArrayMap) map).index);
    return map;
  }

  /** Clears the slot of a new map in hidden elements, which may hold a disposed map's value. */
  private static void clearSlot(Set hidden, int slot) {
    for (Iterator it = hidden.iterator(); it.hasNext();) {
      ListCell2 cell = (ListCell2) it.next();
      if (cell.data.length > slot) {
        cell.data[slot] = null;
      }
    }
  }

  public void disposeNodeMap(NodeMap map) {
    nodeIndex.disposeNodeMap(map, nodeCells);
  }

  public void disposeEdgeMap(EdgeMap map) {
    edgeIndex.disposeEdgeMap(map, edgeCells);
  }

  public NodeMap[] getRegisteredNodeMaps() {
    return nodeIndex.getNodeMaps();
  }

  public EdgeMap[] getRegisteredEdgeMaps() {
    return edgeIndex.getEdgeMaps();
  }

  // data providers

  /** Registers provider under key, replacing the one registered before. */
  public void addDataProvider(Object key, DataProvider provider) {
    dataProviders.put(key, provider);
  }

  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  /** the provider registered under key, or null. */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  public Object[] getDataProviderKeys() {
    return dataProviders.keySet().toArray();
  }

  public Iterator nodeObjects() {
    return new NodeList(nodes()).iterator();
  }

  public Iterator edgeObjects() {
    return getEdgeList().iterator();
  }

  public Object getSource(Object edge) {
    return ((Edge) edge).source;
  }

  public Object getTarget(Object edge) {
    return ((Edge) edge).target;
  }

  // listeners

  public void addGraphListener(GraphListener listener) {
    listeners.add(listener);
  }

  public void removeGraphListener(GraphListener listener) {
    listeners.remove(listener);
  }

  public Iterator getGraphListeners() {
    return listeners.iterator();
  }

  /** Tells the listeners that a batch of changes starts. */
  public void firePreEvent() {
    fire(GraphEvent.PRE_EVENT, null);
  }

  /** Tells the listeners that a batch of changes ends. */
  public void firePostEvent() {
    fire(GraphEvent.POST_EVENT, null);
  }

  protected boolean hasListeners() {
    return !listeners.isEmpty();
  }

  protected void fireGraphEvent(GraphEvent e) {
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((GraphListener) ls[i]).onGraphEvent(e);
    }
  }

  private void fire(byte type, Object data) {
    if (hasListeners()) {
      fireGraphEvent(new GraphEvent(this, type, data));
    }
  }

  // copies

  /** a copy of this graph, made by its copy factory. */
  public Graph createCopy() {
    return new GraphCopier(getGraphCopyFactory()).copy(this);
  }

  /** a new empty graph of the kind of this one. */
  public Graph createGraph() {
    return new Graph();
  }

  /** the factory that copies this graph; subclasses give their own. */
  protected GraphCopier.CopyFactory createGraphCopyFactory() {
    return new GraphCopyFactory();
  }

  public GraphCopier.CopyFactory getGraphCopyFactory() {
    if (copyFactory == null) {
      copyFactory = createGraphCopyFactory();
    }
    return copyFactory;
  }
}
