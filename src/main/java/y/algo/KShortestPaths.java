/*
 * Enumerates source-to-target paths in order of rising cost. A Dijkstra run on the temporarily
 * reversed graph gives every node its distance to the target and its outgoing tree edge. Every
 * other edge into a node that can reach the target is a sidetrack, and its delta is the extra cost
 * of taking it. buildSidetracksHeap2 builds, for each node, a shared persistent heap of the
 * sidetracks along its tree path. PathCursor then pops HeapEntry candidates from a global heap,
 * and each candidate is derived from an earlier popped one. The fields trees, nodeArray, deltas
 * and isSidetrack belong to the instance, so a second cursor on the same instance refills them.
 */
package y.algo;

import java.util.Comparator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.util.BoundedStack;
import y.util.D;
import y.util.Maps;

/**
 * Enumerates the k cheapest paths from a source node to a target node in increasing order of cost.
 * The paths are derived from a shortest path tree towards the target (computed with Dijkstra's algorithm)
 * and from heaps of sidetrack edges, i.e. edges that leave this tree.
 */
class KShortestPaths {
  /**
   * Indexed by node index, this holds the root of the heap of all sidetracks leaving nodes on that
   * node's tree path to the target, or null when there are none. Roots are shared between nodes,
   * which is why mergeTreeHeaps clones nodes instead of changing them.
   */
  private SidetrackNode[] trees;
  private Node[] nodeArray;
  /**
   * Holds the extra cost of each sidetrack: its weight minus the drop in distance to the target.
   * Edges that are not sidetracks keep 0.
   */
  private EdgeMap deltas;
  /**
   * Set in initialize and read in buildSidetracksHeap2.
   */
  private EdgeMap isSidetrack;

  /**
   * When false, all D output is skipped, although printTree is still called and still walks the
   * tree.
   */
  private static boolean debug = false;

  /**
   * Returns a list of EdgeLists. These EdgeLists contain the k shortest paths.
   * @param graph    the graph to inspect for paths
   * @param weights  describes the costs associated with the edges.
   * @param source   the source node
   * @param target   the target node
   * @param k        the number of paths
   */
  public YList pathList(Graph graph, DataProvider weights, Node source, Node target, int k) {
    // The cursor gets k as both maxPaths and pathLimit, and addAll drains it. The list therefore
    // holds at most k paths, fewer if the graph has fewer, and none when target can't be reached
    // from source.
    YList result = new YList();
    result.addAll(new PathCursor(graph, weights, source, target, k, k));
    return result;
  }

  /**
   * Returns a cursor over EdgeLists. These EdgeLists contain the k shortest paths.
   * @param graph    the graph to inspect for paths
   * @param weights  describes the costs associated with the edges.
   * @param source   the source node
   * @param target   the target node
   * @param k        the maximum number of paths
   */
  public YCursor pathCursor(Graph graph, DataProvider weights, Node source, Node target, int k) {
    // The value 31 is passed as maxPaths, which decides whether sidetrack heaps are built and
    // sizes the starting buffers (both grow). Only k bounds how many paths are returned.
    return new PathCursor(graph, weights, source, target, 31, k);
  }

  /**
   * Builds trees[iFrom] from node iFrom's outgoing sidetracks and the already built trees[iTo] of
   * its tree successor; iTo is -1 for the target. The cheapest sidetrack becomes the root arc, the
   * others go into an arc heap ordered by delta, and this root is merged into a copy of
   * trees[iTo]. With no sidetracks the node shares trees[iTo] as it is. trees[iTo] must be built
   * first.
   */
  void buildSidetracksHeap2(int iFrom, int iTo) {
    // The abort flag is read once here, so a later change to it is not seen by the loops below.
    final int abort = GraphConnectivity.abortFlag;
    if (debug) D.bug("buildSidetracksHeap(" + iFrom + ',' + iTo + ")");
    SidetrackNode successorTree = (iTo != -1) ? trees[iTo] : null;
    int heapSize = 0;
    Edge min = null;
    Edge e = nodeArray[iFrom].firstOutEdge();
    for (; e != null; e = e.nextOutEdge()) {
      final boolean sidetrack = isSidetrack.getBool(e);
      final double theta = deltas.getDouble(e);
      if (abort != 0) {
        if (debug) D.bug("no sidetracks. propagating prev");
        return;
      }
      if (debug) D.bug("edge=" + e + " isSideTrack=" + sidetrack + "  delta=" + theta);

      // the cheapest sidetrack becomes the root, all other sidetracks are counted for the arc heap
      if (sidetrack) {
        if (min == null) {
          min = e;
        } else {
          // heapSize counts every sidetrack after the first one seen. That equals the number of
          // sidetracks other than min, whichever edge ends up as min.
          if (theta < deltas.getDouble(min)) min = e;
          heapSize++;
        }
      }
    }
    if (min != null) {
      if (debug) D.bug("heapSize=" + heapSize + "  min=" + describeEdge(min, deltas));
      Comparator comparator = null;
      trees[iFrom] = new SidetrackNode();
      trees[iFrom].arc = min;
      trees[iFrom].arcHeapSize = heapSize;
      trees[iFrom].nodeIndex = iFrom;
      if (heapSize > 0) {
        // The second pass collects exactly heapSize edges because it skips only min.
        Edge[] arcBuf = new Edge[heapSize];
        int index = 0;
        e = nodeArray[iFrom].firstOutEdge();
        for (; e != null; e = e.nextOutEdge()) {
          final boolean sidetrack = isSidetrack.getBool(e);
          if (abort != 0) break;
          if (sidetrack && (e != min)) {
            arcBuf[index++] = e;
          }
        }

        comparator = new Comparator() {
          public int compare(Object o1, Object o2) {
            double diff = deltas.getDouble(o1) - deltas.getDouble(o2);
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
          }
        };

        // Heapifies arcBuf in place; the array becomes the heap's storage.
        trees[iFrom].arcHeap = new BinaryHeap(arcBuf, comparator);
      } else {
        trees[iFrom].arcHeap = null;
      }
      if (debug) D.bug("preTreeHeapAdd");
      printTree(trees[iFrom], 0);
      // mergeTreeHeaps clones the nodes it passes through, so trees[iTo] stays unchanged for the
      // other nodes that share it.
      trees[iFrom] = mergeTreeHeaps(successorTree, trees[iFrom]);
      if (debug) D.bug("postTreeHeapAdd");
      printTree(trees[iFrom], 0);
    } else {
      trees[iFrom] = successorTree;
      if (debug) D.bug("no sidetracks. propagating prev");
    }
  }

  /**
   * Appends tree edges starting at source, taking each edge from edgeMap and moving to its target,
   * until target is reached. Callers pass a target that lies on source's tree path. When source
   * equals target nothing is added.
   */
  void addPathEdges(Node source, Node target, DataProvider edgeMap, EdgeList pathEdges) {
    final int abort = GraphConnectivity.abortFlag;
    Node curSource = source;
    // follow the trail of edges from 'curSource' up to 'target'.
    // 'edgeMap' maps nodes to edges, i.e., the (nodes->parentEdge) map
    while (curSource != target) {
      Edge e = (Edge) edgeMap.get(curSource);
      pathEdges.add(e);
      curSource = e.target();
      if (abort != 0) break;
    }
  }

  /**
   * Debug dump: indents by nTab and prints the root arc with nDescent and the first arcHeapSize
   * arc heap slots. When at least one child exists it recurses into both, printing "-" for a
   * missing one.
   */
  void printTree(SidetrackNode rt, int nTab) {
    final int abort = GraphConnectivity.abortFlag;
    for (int i = 0; i < nTab; ++i) {
      if (abort != 0) break;
      if (debug) D.bu(" ");
    }
    if (rt != null) {
      if (debug) D.bu(describeEdge(rt.arc, deltas) + " nDescent=" + rt.nDescent);
    } else {
      if (debug) D.bug("-");
      return;
    }
    if (debug) D.bu(" [");
    if (rt.arcHeap != null) {

      for (int i = 0; i < rt.arcHeapSize; ++i) {
        if (abort != 0) break;
        if (debug) D.bu(describeEdge((Edge) rt.arcHeap.get(i), deltas));
      }
    }
    if (debug) D.bug("]");
    if ((rt.left != null) || (rt.right != null)) {
      printTree(rt.left, nTab + 1);
      printTree(rt.right, nTab + 1);
    }
  }

  /**
   * The delta or weight is cut to an int for the text only.
   */
  String describeEdge(Edge e, DataProvider edgeMap) {
    return "(" + e.source().index() + ' ' + e.target().index() + ' ' + (int) edgeMap.getDouble(e) + ")";
  }

  /**
   * Inserts the single node second into the heap rooted at first, ordered by the delta of arc, and
   * returns the new root. Nodes on the path taken are cloned, so first's tree is left unchanged
   * and can stay shared. nDescent counts the insertions that passed through a node and steers each
   * step towards the child with fewer of them.
   */
  SidetrackNode mergeTreeHeaps(SidetrackNode first, SidetrackNode second) {
    final int abort = GraphConnectivity.abortFlag;
    // With an empty heap, second becomes a leaf with its child links and count reset.
    if (first == null) {
      second.right = null;
      second.left = null;
      second.nDescent = 0;
      return second;
    }
    if (debug) D.bug("newTreeHeapAdd(" + first.nodeIndex + "," + second.nodeIndex + ")");
    first = (SidetrackNode) first.clone();
    ++first.nDescent;
    boolean rightBiased = (first.left == null) || (
        first.right != null && first.right.nDescent > first.left.nDescent
    );
    // If second has the smaller delta, it takes first's place, children and count, and the clone
    // of first is pushed down into one subtree. On a tie, first stays on top.
    if (deltas.getDouble(first.arc) > deltas.getDouble(second.arc)) {
      second.left = first.left;
      second.right = first.right;
      second.nDescent = first.nDescent;
      if (rightBiased) {
        second.left = mergeTreeHeaps(second.left, first);
        if (abort == 0) return second;
      }
      second.right = mergeTreeHeaps(second.right, first);
      return second;
    } else {
      if (rightBiased) {
        first.left = mergeTreeHeaps(first.left, second);
        if (abort == 0) return first;
      }
      first.right = mergeTreeHeaps(first.right, second);
      return first;
    }

  }

  /**
   * Array min-heap under comparator. It serves both as a node's arc heap and as the cursor's
   * candidate heap.
   */
  static class BinaryHeap {
    Object[] elements;
    Comparator comparator;
    int size = 0;
    int capacity;

    /**
     * Creates an empty heap with room for capacity entries; insert grows the array.
     */
    BinaryHeap(int capacity, Comparator comparator) {
      elements = new Object[capacity];
      this.comparator = comparator;
      this.capacity = capacity;
    }

    /**
     * Adopts arcBuf without copying it and heapifies by sifting down from the middle index back to
     * 0.
     */
    BinaryHeap(Object[] arcBuf, Comparator comparator) {
      int abort = GraphConnectivity.abortFlag;
      elements = arcBuf;
      this.comparator = comparator;
      size = arcBuf.length;
      for (int i = arcBuf.length / 2 - 1; i >= 0; --i) {
        siftDown(i);
        if (abort != 0) break;
      }
    }

    /**
     * Moves the element at index downward. At each step it picks the smaller of the entries at
     * child and child+1 and moves that one up while it is smaller than the element, then writes
     * the element into the final hole. The check after the loop handles a lone last child, which
     * the pairwise loop never compares.
     */
    void siftDown(int index) {
      int abort = GraphConnectivity.abortFlag;
      Object node = elements[index];
      int hole = index;
      int child = (index << 1) + 1;
      int last = size - 1;

      while (child < last) {
        int compRes = comparator.compare(elements[child], elements[child + 1]);
        if (abort != 0) break;
        if (compRes > 0) child++;
        if (comparator.compare(node, elements[child]) > 0) {
          elements[hole] = elements[child];
          hole = child;
          child = (child << 1) + 1;
        } else {
          break;
        }
      }
      if (child == last && comparator.compare(node, elements[child]) > 0) {
        elements[hole] = elements[child];
        hole = child;
      }
      elements[hole] = node;
    }

    /**
     * When full, the heap grows by min(2*capacity, 1024) slots, so 8 becomes 24 and 1000 becomes
     * 2024. It then shifts larger parents down from the new slot and writes o into the slot left
     * free.
     */
    void insert(Object o) {
      int abort = GraphConnectivity.abortFlag;
      if (size == capacity) {
        capacity += Math.min(capacity << 1, 1024);
        Object[] newElements = new Object[capacity];
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        elements = newElements;
      }
      int place = size;
      if (place > 0) {
        int parent = (place - 1) / 2;
        while (comparator.compare(elements[parent], o) > 0) {
          elements[place] = elements[parent];
          place = parent;
          if (abort != 0) return;
          if (parent <= 0) break;
          parent = (parent - 1) / 2;
          if (abort != 0) break;
        }
      }
      elements[place] = o;
      size++;
    }

    /**
     * Requires a non-empty heap. Takes the root, moves the last element to the root and sifts it
     * down.
     */
    Object removeMin() {
      Object min = elements[0];
      elements[0] = elements[--size];
      siftDown(0);
      return min;
    }

    boolean isEmpty() {
      return size == 0;
    }

    int getSize() {
      return size;
    }

    /**
     * Raw access by array position; get(0) is the minimum.
     */
    Object get(int index) {
      return elements[index];
    }
  }

  /**
   * A candidate path in the cursor's heap. heapPos -1 means its last sidetrack is node.arc; any
   * other value means the sidetrack sits at that slot of node.arcHeap. weight is the path's cost
   * above the shortest path. parent is the popped entry it was derived from, and the chain of
   * parents spells out the path.
   */
  static class HeapEntry implements Cloneable {
    SidetrackNode node;
    int heapPos;
    HeapEntry parent;
    double weight;

    /**
     * The copy is shallow: node and parent are shared, but later changes to the reused lastEntry
     * don't reach copies already in the heap.
     */
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException never) {
        throw new InternalError("Bogus");
      }
    }
  }

  /**
   * A node of the persistent tree heap. arc is the cheapest sidetrack leaving node nodeIndex, and
   * arcHeap (null when empty) holds the arcHeapSize others. left and right are child heaps, and
   * nDescent guides merging.
   */
  static class SidetrackNode implements Cloneable {
    SidetrackNode left;
    SidetrackNode right;
    int nDescent;
    Edge arc;
    BinaryHeap arcHeap;
    int arcHeapSize;
    int nodeIndex;

    /**
     * The copy is shallow, so children and arcHeap stay shared with the original.
     */
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException never) {
        throw new InternalError("Bogus");
      }
    }
  }

  /*
   * Cursor over the paths in order of increasing cost. The next path is
   * computed in next().
   */
  class PathCursor implements YCursor {
    Graph graph;
    DataProvider weights;
    Node source, target;
    /**
     * Sizes the buffers and must exceed 1 for any path after the shortest one to be found.
     */
    int maxPaths;
    /**
     * Upper bound on the number of paths returned, including the first.
     */
    int pathLimit;
    int pathCount = 0;
    /**
     * A scratch entry reused for every new candidate; only clones of it go into heap.
     */
    HeapEntry lastEntry;
    /**
     * Maps each node to its out-edge towards target in the shortest path tree, or null at the
     * target and at nodes that can't reach it.
     */
    NodeMap parentEdges;
    NodeMap distances;
    BinaryHeap heap;
    /**
     * Keeps every popped entry, so it stays reachable as the parent of later candidates.
     */
    HeapEntry[] poppedEntries;
    int poppedCount;
    EdgeList currentPath;

    /**
     * The shortest path is computed here, so ok() is false right away if target can't be reached.
     */
    PathCursor(Graph g, DataProvider weights, Node source, Node target, int maxPaths, int pathLimit) {
      graph = g;
      this.weights = weights;
      this.source = source;
      this.target = target;
      this.maxPaths = maxPaths;
      this.pathLimit = pathLimit;
      initialize();
    }

    public boolean ok() {
      return currentPath != null;
    }

    /**
     * Replaces the current path with the next cheapest one. After the last path, or once pathLimit
     * paths have been given, current() is null.
     */
    public void next() {
      advance();
    }

    public Object current() {
      return currentPath;
    }

    void initialize() {
      final int abort = GraphConnectivity.abortFlag;

      currentPath = null;
      parentEdges = Maps.createIndexNodeMap(new Edge[graph.N()]);
      distances = Maps.createIndexNodeMap(new double[graph.N()]);
      // Dijkstra runs from target over the reversed edges, so distances holds each node's cost to
      // reach target and parentEdges its first edge on that route. The second loop restores the
      // edge directions.
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        graph.reverseEdge(ec.edge());
        if (abort != 0) break;
      }
      ShortestPaths.dijkstra(graph, target, true, weights, distances, parentEdges);
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        graph.reverseEdge(ec.edge());
        if (abort != 0) break;
      }
      new YList();
      EdgeList pathEdges = new EdgeList();
      // A first path exists if source has a tree edge or is the target itself. Otherwise
      // currentPath stays null and no heap is built.
      if (parentEdges.get(source) != null || source == target) {
        addPathEdges(source, target, parentEdges, pathEdges);
        currentPath = pathEdges;
        // With maxPaths of 1 only the shortest path is returned: no sidetrack data is built and
        // heap stays null.
        if (maxPaths > 1) {
          nodeArray = graph.getNodeArray();
          trees = new SidetrackNode[graph.N()];
          deltas = Maps.createIndexEdgeMap(new double[graph.E()]);
          isSidetrack = Maps.createIndexEdgeMap(new boolean[graph.E()]);
          for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            Node node = nodeCursor.node();
            Edge tedge = (Edge) parentEdges.get(node);
            for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
              // Every non-tree edge into a node that can reach target is a sidetrack; a distance
              // of Double.MAX_VALUE marks a node that can't reach it.
              if (e != tedge && distances.getDouble(e.target()) < Double.MAX_VALUE) {
                // For example, weight 5 from a node at distance 7 to one at distance 4 gives 5 -
                // (7 - 4) = 2.
                final double diff = weights.getDouble(e) - (distances.getDouble(node) - distances.getDouble(e.target()));
                deltas.setDouble(e, diff);
                isSidetrack.setBool(e, true);
                if (debug) {
                  D.bug("sidetrack: " + describeEdge(e, deltas));
                }
              } else if (debug) D.bug("shortpath: " + describeEdge(e, weights));
              if (abort != 0) break;
            }
            if (abort != 0) break;
          }
          // A depth-first walk down the tree from target, following in-edges that are their
          // source's tree edge, so each node's tree successor is built before the node itself.
          // Each node is pushed at most once, which the bound N allows.
          BoundedStack stack = new BoundedStack(graph.N());
          stack.push(target);
          for (; !stack.isEmpty();) {
            Node n = (Node) stack.pop();
            Edge e = (Edge) parentEdges.get(n);
            int iFrom = n.index();
            int iTo = (e == null) ? -1 : e.target().index();
            buildSidetracksHeap2(iFrom, iTo);
            Edge inE = n.firstInEdge();
            for (; inE != null; inE = inE.nextInEdge()) {
              Node parent = inE.source();
              if (abort != 0) break;
              Edge ep = (Edge) parentEdges.get(parent);
              if (ep == inE) {
                stack.push(parent);
              }
              if (abort != 0) break;
            }
            if (abort != 0) break;
          }
          // This is null when no sidetrack leaves the source's tree path. The shortest path is
          // then the only one and heap stays null.
          if (trees[source.index()] != null) {
            if (debug) {
              for (int i = 0; i < trees.length; ++i) {
                D.bug("tree for  node " + i);
                printTree(trees[i], 0);
                if (abort != 0) break;
              }
            }
            Comparator comparator = new Comparator() {
              public int compare(Object o1, Object o2) {
                double diff = ((HeapEntry) o1).weight - ((HeapEntry) o2).weight;
                return diff > 0 ? 1 : diff < 0 ? -1 : 0;
              }
            };
            // poppedEntries grows later as needed. The heap starts at four times maxPaths+1
            // because each advance removes one entry and inserts at most four.
            poppedEntries = new HeapEntry[maxPaths + 1];
            poppedCount = 0;
            lastEntry = new HeapEntry();
            // The first candidate is the cheapest sidetrack on the source's tree path, and its
            // delta is the second path's extra cost.
            lastEntry.weight = deltas.getDouble(trees[source.index()].arc);
            lastEntry.heapPos = -1;
            lastEntry.node = trees[source.index()];
            lastEntry.parent = null;
            heap = new BinaryHeap(4 * (maxPaths + 1), comparator);
            heap.insert(lastEntry.clone());
            if (debug) D.bug("HEAPADD " + describeEdge(lastEntry.node.arc, deltas) + " count=" + heap.getSize());
          }
        }
        // pathCount reaches 1 only when a first path exists.
        ++pathCount;
      }
    }

    /**
     * Builds the path for the heap's minimum entry, then pops that entry and pushes the candidates
     * derived from it. Each successor either swaps the last sidetrack for one no cheaper from the
     * same heap, or keeps it and adds the root of the heap at its target. Weights therefore never
     * drop along a parent chain.
     */
    void advance() {
      final int abort = GraphConnectivity.abortFlag;
      currentPath = null;
      // pathCount includes the first path from initialize. With pathLimit 3, the second advance
      // returns the third path and the third advance ends the cursor.
      if (heap == null || heap.isEmpty() || ++pathCount > pathLimit) return;
      HeapEntry heapEntry = (HeapEntry) heap.get(0);
      EdgeList edgeList = new EdgeList();
      if (debug) D.bug("---------------------------------");
      if (debug) D.bu("top->weight=" + (int) heapEntry.weight);
      Edge topArc = null;
      // heapPos -1 selects the node's root arc; any other value selects an arc heap slot.
      if (heapEntry.heapPos == -1) {
        topArc = heapEntry.node.arc;
        if (abort != 0) {
          topArc = (Edge) heapEntry.node.arcHeap.get(heapEntry.heapPos);
        }
      } else {
        topArc = (Edge) heapEntry.node.arcHeap.get(heapEntry.heapPos);
      }
      edgeList.push(topArc);
      if (debug) D.bu("  cutArc=" + describeEdge(topArc, deltas));
      // Walking the parent entries yields the sidetracks from last back to first, and push puts
      // each at the head so the list runs from the source side.
      while (heapEntry.parent != null) {
        if (abort != 0) break;
        // A parent's sidetrack is left out when this entry only replaced it. That is the case for
        // heapPos 0 under a root entry, a child in the tree heap, or a deeper arc heap slot under
        // an arc heap entry. The sidetrack is kept when this entry came from the heap at the
        // parent sidetrack's target.
        if (	!((heapEntry.parent.heapPos == -1 && (
            heapEntry.heapPos == 0 || heapEntry.node == heapEntry.parent.node.left || heapEntry.node == heapEntry.parent.node.right
        ))
            )) {
          if (!((heapEntry.parent.heapPos >= 0) && (heapEntry.heapPos != -1))) {

            Edge parentEdge = null;

            if (heapEntry.parent.heapPos == -1) {
              parentEdge = heapEntry.parent.node.arc;
              if (abort != 0) {
                parentEdge = (Edge) heapEntry.parent.node.arcHeap.get(heapEntry.parent.heapPos);
              }
            } else {
              parentEdge = (Edge) heapEntry.parent.node.arcHeap.get(heapEntry.parent.heapPos);
            }
            edgeList.push(parentEdge);
            if (debug) {
              if (debug) D.bug("  cutArc=" + describeEdge(parentEdge, weights));
            }
          }
        }
        heapEntry = heapEntry.parent;
      }
      if (debug) D.bug("");

      // Joins the sidetracks with tree edges: from the current node, parentEdges leads to the
      // sidetrack's source, the sidetrack is taken, and the walk continues from its target. A
      // final run then reaches target.
      EdgeList pathEdges = new EdgeList();
      Node curSource = source;
      for (EdgeCursor ec = edgeList.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node curTarget = e.source();
        addPathEdges(curSource, curTarget, parentEdges, pathEdges);
        curSource = e.target();
        pathEdges.add(e);
        if (abort != 0) break;
      }
      addPathEdges(curSource, target, parentEdges, pathEdges);

      currentPath = pathEdges;
      // The array grows by min(length, 1024) slots.
      if (poppedEntries.length <= poppedCount) {
        HeapEntry[] newEntries = new HeapEntry[poppedEntries.length + Math.min(poppedEntries.length, 1024)];
        System.arraycopy(poppedEntries, 0, newEntries, 0, poppedEntries.length);
        poppedEntries = newEntries;
      }
      // The removed entry is the one read with get(0). It becomes the parent of every candidate
      // derived below.
      lastEntry.parent = (HeapEntry) heap.removeMin();
      poppedEntries[poppedCount++] = lastEntry.parent;
      if (debug) D.bug("HEAPPOP   count=" + heap.getSize());

      final int lastHeapPos = lastEntry.parent.heapPos;
      final SidetrackNode lastNode = lastEntry.parent.node;
      final double lastWeight = lastEntry.parent.weight;

      if (debug) D.bug("lastWeight = " + ((int) lastWeight) + " lastHeapPos=" + lastHeapPos);

      Edge throughVertex;
      // For a root entry, the successors are the left and right child heaps and the first arc heap
      // slot, each replacing throughVertex. Their weight is lastWeight - delta(throughVertex) +
      // delta(new), e.g. 5 - 3 + 4 = 6.
      if (lastHeapPos == -1) {
        throughVertex = lastNode.arc;
        if (debug) D.bug("spawnVertex=" + describeEdge(throughVertex, deltas));
        lastEntry.heapPos = -1;
        if (lastNode.left != null) {
          if (debug) D.bug("from->left->arc=" + describeEdge(lastNode.left.arc, deltas));
          lastEntry.node = lastNode.left;
          lastEntry.weight = lastWeight + deltas.getDouble(lastEntry.node.arc) - deltas.getDouble(throughVertex);
          if (debug) D.bug("newPath.weight=" + ((int) lastEntry.weight));
          heap.insert(lastEntry.clone());
          if (debug) D.bug("HEAPADD " + describeEdge(lastEntry.node.arc, deltas) + " count=" + heap.getSize());
        }
        if (lastNode.right != null) {
          if (debug) D.bug("from->right->arc=" + describeEdge(lastNode.right.arc, deltas));
          lastEntry.node = lastNode.right;
          lastEntry.weight = lastWeight + deltas.getDouble(lastEntry.node.arc) - deltas.getDouble(throughVertex);
          if (debug) D.bug("newPath.weight=" + ((int) lastEntry.weight));
          heap.insert(lastEntry.clone());
          if (debug) D.bug("HEAPADD " + describeEdge(lastEntry.node.arc, deltas) + " count=" + heap.getSize());
        }
        if (lastNode.arcHeapSize > 0) {
          if (debug) D.bug("from->arcHeapSize=" + lastNode.arcHeapSize);
          lastEntry.heapPos = 0;
          lastEntry.node = lastNode;
          lastEntry.weight = lastWeight + deltas.getDouble(lastEntry.node.arcHeap.get(0)) - deltas.getDouble(throughVertex);
          heap.insert(lastEntry.clone());
          if (debug) {
            D.bug("HEAPADD " + describeEdge((Edge) lastEntry.node.arcHeap.get(0), deltas) + " count=" + heap.getSize());
          }
        }
      } else {
        // For an arc heap entry at slot p, the successors are the slots 2p+1 and 2p+2 of the same
        // node, again replacing throughVertex.
        throughVertex = (Edge) lastNode.arcHeap.get(lastHeapPos);
        if (debug) D.bug("spawnVertex=" + describeEdge(throughVertex, deltas));
        lastEntry.node = lastNode;
        int iChild = 2 * lastHeapPos + 1;
        if (lastNode.arcHeapSize > iChild) {
          lastEntry.heapPos = iChild;
          lastEntry.weight = lastWeight + deltas.getDouble(lastEntry.node.arcHeap.get(iChild)) - deltas.getDouble(throughVertex);
          if (debug) {
            D.bug("newPath.heapPos=" + lastEntry.heapPos + "  from->arcHeap[iChild]=" + describeEdge((Edge) lastNode.arcHeap.get(iChild), deltas));
          }
          heap.insert(lastEntry.clone());
          if (debug) {
            D.bug("HEAPADD " + describeEdge((Edge) lastEntry.node.arcHeap.get(iChild), deltas) + " count=" + heap.getSize());
          }
          ++iChild;
          if (lastNode.arcHeapSize > iChild) {
            lastEntry.heapPos = iChild;
            lastEntry.weight = lastWeight + deltas.getDouble(lastEntry.node.arcHeap.get(iChild)) - deltas.getDouble(throughVertex);
            if (debug) {
              D.bug("newPath.heapPos=" + lastEntry.heapPos + "  from->arcHeap[iChild]=" + describeEdge((Edge) lastNode.arcHeap.get(iChild), deltas));
            }
            heap.insert(lastEntry.clone());
            if (debug) {
              D.bug("HEAPADD " + describeEdge((Edge) lastEntry.node.arcHeap.get(iChild), deltas) + " count=" + heap.getSize());
            }
          }
        }
      }
      // Keeps throughVertex and adds the cheapest sidetrack on the tree path from its target, so
      // the weight grows by exactly that delta.
      SidetrackNode pathGraph = trees[throughVertex.target().index()];
      if (pathGraph != null) {
        lastEntry.heapPos = -1;
        lastEntry.node = pathGraph;
        lastEntry.weight = lastWeight + deltas.getDouble(lastEntry.node.arc);
        if (debug) {
          D.bug("pathGraph[spawnVertex->dest]->arc" + describeEdge(lastEntry.node.arc, deltas) + " newPath.weight=" + ((int) lastEntry.weight));
        }
        heap.insert(lastEntry.clone());
        if (debug) D.bug("HEAPADD " + describeEdge(lastEntry.node.arc, deltas) + " count=" + heap.getSize());
      }
    }

    /**
     * Only forward iteration through next() is supported.
     */
    public void prev() {
      throw new UnsupportedOperationException("prev() not supported");
    }

    public void toFirst() {
      throw new UnsupportedOperationException("toFirst() not supported");
    }

    public void toLast() {
      throw new UnsupportedOperationException("toLast() not supported");
    }

    public int size() {
      throw new UnsupportedOperationException("size() not supported");
    }
  }
}
