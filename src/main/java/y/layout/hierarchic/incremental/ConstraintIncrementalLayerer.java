/*
 * Builds a layering by merging nodes that must share a layer into units with a union-find over
 * node indices, then ranking the units by network simplex on a work graph. Old nodes of each given
 * layer form one unit, and same-layer, top and bottom constraints join more units. The order of
 * the fixed layers and the relative constraints become hard edges. The graph's own edges are
 * oriented along a topological order of those edges. Conflicts fall away in processing order:
 * union refuses units fixed in different layers, and addHard refuses edges that close a cycle.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.algo.RankAssignments;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Layers the nodes that are not yet layered and keeps the layering of the others.
 * The nodes in the given layers that are not marked by
 * {@link HierarchicLayouter#INCREMENTAL_NODES_DPKEY} keep their relative layers; the other
 * nodes are placed so that the edges get short, around the layers of the orientation that a
 * core layerer gives the edges. The constraints of a {@link LayerConstraintFactory} memento
 * are honoured; of conflicting constraints the ones with higher priority win.
 */
public class ConstraintIncrementalLayerer implements Layerer {
  private Layerer coreLayerer;

  public ConstraintIncrementalLayerer(Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  public Layerer getCoreLayerer() {
    return coreLayerer;
  }

  public void setCoreLayerer(Layerer coreLayerer) {
    this.coreLayerer = coreLayerer;
  }

  public void assignLayers(LayoutGraph graph, Layers layers, LayoutDataProvider ldp) {
    int n = graph.N();
    if (n == 0) {
      return;
    }
    // the orientation of the edges; the core layerer may change the node indices, so it runs first
    Layers initial = layers.createInstance();
    // Only the node-to-layer mapping of this run is used, as tie-break keys when the units are
    // ordered; the given layers are read separately below.
    coreLayerer.assignLayers(graph, initial, ldp);
    int[] initialLayer = new int[n];
    for (int i = 0; i < initial.size(); i++) {
      for (ListCell cell = initial.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
        initialLayer[((Node) cell.getInfo()).index()] = i;
      }
    }

    // units: 0..n-1 the nodes, n the top and n+1 the bottom
    int[] unit = new int[n + 2];
    // Indexed by unit root: the given layer the unit must stay in, or -1 if it is free.
    int[] fixedLayer = new int[n + 2];
    for (int i = 0; i < unit.length; i++) {
      unit[i] = i;
    }
    Arrays.fill(fixedLayer, -1);
    DataProvider incremental = graph.getDataProvider(HierarchicLayouter.INCREMENTAL_NODES_DPKEY);
    int[] fixedReps = new int[layers.size()];
    Arrays.fill(fixedReps, -1);
    for (int i = 0; i < layers.size(); i++) {
      for (ListCell cell = layers.getLayer(i).getList().firstCell(); cell != null; cell = cell.succ()) {
        Node node = (Node) cell.getInfo();
        // Nodes of other graphs are skipped, and so are nodes marked incremental; those are laid
        // out anew.
        if (node.getGraph() == graph && (incremental == null || !incremental.getBool(node))) {
          fixedLayer[node.index()] = i;
          // The first fixed node of a layer represents it, and later nodes of that layer are
          // merged into its unit.
          if (fixedReps[i] < 0) {
            fixedReps[i] = node.index();
          } else {
            union(unit, fixedLayer, fixedReps[i], node.index());
          }
        }
      }
    }

    // the constraints, by descending priority
    List constraints = new ArrayList();
    DataProvider mementoDp = graph.getDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY);
    if (mementoDp != null) {
      DataMap memento = (DataMap) mementoDp.get(graph);
      DataProvider ids = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
      Map idToNode = new HashMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Without a node id provider the memento is keyed by the nodes themselves.
        idToNode.put(ids != null ? ids.get(nc.node()) : nc.node(), nc.node());
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        YList list = (YList) memento.get(ids != null ? ids.get(nc.node()) : nc.node());
        for (ListCell cell = list != null ? list.firstCell() : null; cell != null; cell = cell.succ()) {
          eb c = (eb) cell.getInfo();
          Node ref = (Node) idToNode.get(c.reference);
          // Types 2 and -2 tie a node to the top or bottom unit and need no reference; other
          // constraints whose reference is not in the graph are dropped.
          if (ref != null || c.type == 2 || c.type == -2) {
            constraints.add(new Object[]{c, nc.node(), ref});
          }
        }
      }
      // Descending priority matters because union and addHard keep whichever constraint comes
      // first and silently refuse a later one that conflicts.
      java.util.Collections.sort(constraints, new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
          return ((eb) ((Object[]) o2)[0]).priority - ((eb) ((Object[]) o1)[0]).priority;
        }
      });
      for (int k = 0; k < constraints.size(); k++) {
        Object[] c = (Object[]) constraints.get(k);
        byte type = ((eb) c[0]).type;
        int node = ((Node) c[1]).index();
        if (type == 0 || type == 2 || type == -2) {
          // Type 0 merges the node with its reference, 2 with the top unit n, and -2 with the
          // bottom unit n+1.
          union(unit, fixedLayer, type == 0 ? ((Node) c[2]).index() : type == 2 ? n : n + 1, node);
        }
      }
    }

    // the graph of the units with the hard constraints
    Graph work = new Graph();
    Node[] unitNodes = new Node[n + 2];
    // Only units holding a node get a work node, so the top or bottom unit exists only if some
    // node was tied to it.
    for (int i = 0; i < n; i++) {
      int r = find(unit, i);
      if (unitNodes[r] == null) {
        unitNodes[r] = work.createNode();
      }
    }
    EdgeMap minLength = work.createEdgeMap();
    EdgeMap weight = work.createEdgeMap();
    int last = -1;
    // Consecutive fixed layers are linked with minimum length 1, skipping layers without fixed
    // nodes, so old nodes keep their relative order. These edges are added before any relative
    // constraint and so win over them.
    for (int i = 0; i < fixedReps.length; i++) {
      if (fixedReps[i] >= 0) {
        if (last >= 0) {
          addHard(work, unitNodes[find(unit, last)], unitNodes[find(unit, fixedReps[i])], 1, 1, minLength, weight);
        }
        last = fixedReps[i];
      }
    }
    for (int k = 0; k < constraints.size(); k++) {
      Object[] c = (Object[]) constraints.get(k);
      eb constraint = (eb) c[0];
      Node node = unitNodes[find(unit, ((Node) c[1]).index())];
      if (constraint.type == 1 || constraint.type == -1) {
        Node ref = unitNodes[find(unit, ((Node) c[2]).index())];
        // Type 1 puts the node at least gap ranks below its reference, and -1 at least gap above.
        // Weight 0 makes the edge a bound only, without pulling the ranks together.
        addHard(work, constraint.type == 1 ? ref : node, constraint.type == 1 ? node : ref,
            constraint.gap, 0, minLength, weight);
      }
    }
    Node top = unitNodes[find(unit, n)];
    Node bottom = unitNodes[find(unit, n + 1)];
    for (int i = 0; i < n; i++) {
      Node u = unitNodes[find(unit, i)];
      // Length 0 keeps every unit at or below the top unit and at or above the bottom unit.
      if (top != null) {
        addHard(work, top, u, 0, 0, minLength, weight);
      }
      if (bottom != null) {
        addHard(work, u, bottom, 0, 0, minLength, weight);
      }
    }

    // a topological order of the units that follows the edges of the graph where the hard
    // constraints and the cycles allow, ties broken by the initial layers
    final double[] key = new double[work.N()];
    // A unit's key is the smallest initial layer of its nodes; for example, nodes at initial
    // layers 4 and 2 give the key 2.
    Arrays.fill(key, Double.MAX_VALUE);
    for (int i = 0; i < n; i++) {
      Node u = unitNodes[find(unit, i)];
      key[u.index()] = Math.min(key[u.index()], initialLayer[i]);
    }
    // the edges of the graph from units not yet in the order, and the units they lead to
    final int[] pending = new int[work.N()];
    List[] successors = new List[work.N()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Node u = unitNodes[find(unit, ec.edge().source().index())];
      Node v = unitNodes[find(unit, ec.edge().target().index())];
      if (u != v) {
        pending[v.index()]++;
        if (successors[u.index()] == null) {
          successors[u.index()] = new ArrayList();
        }
        successors[u.index()].add(v);
      }
    }
    int[] order = new int[work.N()];
    int[] inDegree = new int[work.N()];
    // Kahn's algorithm over the hard edges only. Among ready units it prefers those whose graph
    // predecessors are all placed, then the smaller key, then the smaller index, so the result is
    // deterministic.
    java.util.TreeSet queue = new java.util.TreeSet(new java.util.Comparator() {
      public int compare(Object o1, Object o2) {
        int i1 = ((Node) o1).index();
        int i2 = ((Node) o2).index();
        int cmp = (pending[i1] > 0 ? 1 : 0) - (pending[i2] > 0 ? 1 : 0);
        cmp = cmp != 0 ? cmp : Double.compare(key[i1], key[i2]);
        return cmp != 0 ? cmp : i1 - i2;
      }
    });
    for (NodeCursor nc = work.nodes(); nc.ok(); nc.next()) {
      inDegree[nc.node().index()] = nc.node().inDegree();
      if (nc.node().inDegree() == 0) {
        queue.add(nc.node());
      }
    }
    for (int k = 0; !queue.isEmpty(); k++) {
      Node u = (Node) queue.first();
      queue.remove(u);
      order[u.index()] = k;
      for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (--inDegree[e.target().index()] == 0) {
          queue.add(e.target());
        }
      }
      for (int i = 0; successors[u.index()] != null && i < successors[u.index()].size(); i++) {
        Node v = (Node) successors[u.index()].get(i);
        // The comparator reads pending, so a queued unit is removed before its count changes and
        // re-added afterwards; changing it in place would corrupt the TreeSet.
        boolean queued = queue.remove(v);
        pending[v.index()]--;
        if (queued) {
          queue.add(v);
        }
      }
    }

    // the edges of the graph, along the order
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Node u = unitNodes[find(unit, ec.edge().source().index())];
      Node v = unitNodes[find(unit, ec.edge().target().index())];
      if (u != v) {
        boolean forward = order[u.index()] < order[v.index()];
        // Pointing each edge along the order keeps the work graph acyclic, since the order is also
        // topological for the hard edges.
        Edge e = work.createEdge(forward ? u : v, forward ? v : u);
        minLength.setInt(e, 1);
        weight.setInt(e, 1);
      }
    }
    // Network simplex needs a connected graph; zero-length, zero-weight edges from an extra root
    // connect every unit without constraining it.
    Node root = work.createNode();
    for (NodeCursor nc = work.nodes(); nc.ok(); nc.next()) {
      if (nc.node() != root) {
        addHard(work, root, nc.node(), 0, 0, minLength, weight);
      }
    }

    NodeMap rank = work.createNodeMap();
    RankAssignments.simplex(work, rank, weight, minLength);

    // the layers, without empty ones
    int[] ranks = new int[n];
    for (int i = 0; i < n; i++) {
      ranks[i] = rank.getInt(unitNodes[find(unit, i)]);
    }
    // Compacts ranks to consecutive layer indices: ranks {3,5,3,8} give the distinct values
    // {3,5,8}, so rank 5 becomes layer 1. Spans over ranks without nodes close up, so a gap can
    // shrink.
    int[] sorted = ranks.clone();
    Arrays.sort(sorted);
    int count = 0;
    for (int i = 0; i < n; i++) {
      if (i == 0 || sorted[i] != sorted[i - 1]) {
        sorted[count++] = sorted[i];
      }
    }
    // The given layers are replaced entirely, and each layer is inserted with type 0.
    while (layers.size() > 0) {
      layers.remove(0);
    }
    for (int i = 0; i < count; i++) {
      layers.insert((byte) 0, i);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layers.getLayer(Arrays.binarySearch(sorted, 0, count, ranks[nc.node().index()])).add(nc.node());
    }
  }

  /** Adds the edge if it closes no cycle. */
  private static void addHard(Graph work, Node from, Node to, int length, int w, EdgeMap minLength, EdgeMap weight) {
    // The reachability test runs a full depth-first search per edge, so the graph stays acyclic
    // however many constraints conflict.
    if (from != to && !reaches(to, from, new boolean[work.N()])) {
      Edge e = work.createEdge(from, to);
      minLength.setInt(e, length);
      weight.setInt(e, w);
    }
  }

  private static boolean reaches(Node from, Node to, boolean[] visited) {
    if (from == to) {
      return true;
    }
    visited[from.index()] = true;
    for (Edge e = from.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (!visited[e.target().index()] && reaches(e.target(), to, visited)) {
        return true;
      }
    }
    return false;
  }

  private static int find(int[] unit, int i) {
    // No path compression, so each lookup walks the whole chain to the root.
    while (unit[i] != i) {
      i = unit[i];
    }
    return i;
  }

  /** Joins the units of a and b unless they are fixed in different layers. */
  private static void union(int[] unit, int[] fixedLayer, int a, int b) {
    int ra = find(unit, a);
    int rb = find(unit, b);
    // The merged unit keeps the larger fixed layer; since a free unit holds -1, joining a free
    // unit with one fixed at 2 yields 2.
    if (ra != rb && (fixedLayer[ra] < 0 || fixedLayer[rb] < 0 || fixedLayer[ra] == fixedLayer[rb])) {
      unit[rb] = ra;
      fixedLayer[ra] = Math.max(fixedLayer[ra], fixedLayer[rb]);
    }
  }
}
