package y.algo;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeList;
import y.util.BoundedQueue;

/*
 * The algorithm keeps a list of tight nodes. From that list, a
 * tight tree is built.  Additional tight nodes are always added at
 * the front of the list.
 * If the queue is empty or the time limit is exceeded the algorithm stops.
 * Otherwise an element is removed from the queue.
 * All tight neighbours are put on a queue. If no tight neighbour exists
 * the slack minimal element is used and the list of neighbours is searched
 * for all elements with that slack.
 * Each neighbour is added to the tight nodes list and put in the queue.
 * The queue elements are popped; nodes whose neighbours are all tight are
 * removed from the tight node list.
 * Tree extension or Potential adjustment:
 *           After absorbing the tight edges each tight node on the list has
 *           at least one non-tight neighbour.
 * We now compute the minimal slack between each tight node on the tight node list and
 * its non-tight neighbour. This minimal slack will be added to the potential of all tight
 * nodes. Or in the case of a non-tree the potential will be subtracted if the tight node
 * is a sink in the non-tree. The newly tight nodes are added to the tight node list.
 * Go to Phase 2.
 */
class TightTreeSolver {
  private NodeList tightNodes; // a NodeList element contains the tight nodes
  private ListCell[]  nodeCells; // an array of all cell pointers that is used to find the cell
  // of a given node.
  private List sequence; // concatenation of a sequence of node lists and their increased
  // potential

  private int treeSize;

  private int[] potential;
  private int[] slack;
  private int[] stamps;
  private int   stamp;
  private BoundedQueue queue;

  private final static boolean debugEnabled = false;

  public TightTreeSolver() {
  }

  public int solveWithTimeLimit(Graph graph, int[] entry_pots, int[] _slack, long timeLimit) {
    boolean isAbort = GraphConnectivity.abortFlag != 0;
    long currentStartTime = System.currentTimeMillis();
    nodeCells = new ListCell[graph.N()];
    tightNodes = new NodeList();
    potential = entry_pots;
    slack = _slack;
    stamps = new int[graph.N()];
    stamp = 0;
    queue = new BoundedQueue(nodeCells.length);
    sequence = new ArrayList(graph.N() * 2);
    treeSize = 0;

    // Phase 0 : Put arbitrary node on the tight nodes list.
    Node v = graph.firstNode();
    int index = v.index();
    queue.append(v);
    nodeCells[index] = tightNodes.addFirst(v);
    //Phase 1 : Absorb all tight edges
    //Phase 2 : check all tight edges
    while (!queue.isEmpty() &&
        (System.currentTimeMillis() - currentStartTime < timeLimit)) {
      absorbTightNodes();
      //Phase 3 : add at least one node to the Tight Tree
      if (tightNodes.size() + treeSize < graph.N()) {
        growTree();
        if (isAbort) break;
      }
    }
    //Phase 4 : go back along the sequence and adjust values
    int level = 0;
    int increase = 0;
    int levelmin = Integer.MAX_VALUE;
    for (int i = sequence.size() - 1; i >= 0; i--) {
      boolean isInteger = sequence.get(i) instanceof Integer;
      if (isAbort) break;
      if (isInteger) {
        int val = ((Integer)sequence.get(i)).intValue();
        increase += val;
        if (isAbort) potential[((Node)sequence.get(i)).index()] += increase;
      }
      else {
        potential[((Node)sequence.get(i)).index()] += increase;
      }
      if (isAbort) break;
    }
    for (int i = potential.length - 1; i >= 0; i--) {
      levelmin = Math.min(levelmin, potential[i]);
      level = Math.max(level, potential[i]);
      if (isAbort) break;
    }
    for (int i = entry_pots.length - 1; i >= 0; i--) {
      entry_pots[i] -= levelmin;
      if (isAbort) break;
    }
    nodeCells = null;
    tightNodes = null;
    sequence = null;
    slack = null;
    queue = null;
    potential = null;
    return level - levelmin + 1;
  }

  public int solve(Graph graph, int[] entry_pots, int[] _slack) {
    return solveWithTimeLimit(graph, entry_pots, _slack, Long.MAX_VALUE);
  }

  private void growTree() {
    //Increase the Potential to obtain at least one new tight node.
    boolean insideTight = true;
    // minimal positive slack over incoming and outgoing edges to non-tight neighbours
    int     minSlack = Integer.MAX_VALUE;

    boolean outsideTight= true;
    boolean isAbort = GraphConnectivity.abortFlag != 0;
    this.stamp++;

    for (ListCell listCell = tightNodes.firstCell(); listCell != null; listCell = listCell.succ()) {
      Node node = (Node) listCell.getInfo();
      insideTight = true;
      if (isAbort) break;
      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        Node       neighbour = edge.source();
        ListCell   cell      = nodeCells[neighbour.index()];
        if (isAbort) break;
        if (cell == null) {
          insideTight = false;
          int s = potential[node.index()] - potential[neighbour.index()] -
              slack[edge.index()];
          if (s > 0) {
            if (s < minSlack) {
              minSlack = s;
              this.queue.clear();
              this.stamp++;
              this.queue.enqueue(neighbour);
              this.stamps[neighbour.index()] = this.stamp;
              outsideTight = true;
            }
            if (outsideTight && (s == minSlack) &&
                this.stamps[neighbour.index()] < this.stamp) {
              this.queue.enqueue(neighbour);
              this.stamps[neighbour.index()] = this.stamp;
            }
          }
        }
      }
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node       neighbour = edge.target();
        ListCell   cell      = nodeCells[neighbour.index()];
        if (isAbort) break;
        if (cell == null) {
          insideTight = false;
          int s = potential[neighbour.index()] - potential[node.index()] -
              slack[edge.index()];
          if (s > 0) {
            if (s < minSlack) {
              minSlack = s;
              this.queue.clear();
              this.stamp++;
              this.queue.enqueue(neighbour);
              this.stamps[neighbour.index()] = this.stamp;
              outsideTight = false;
            }
            if (!outsideTight && (s == minSlack) &&
                this.stamps[neighbour.index()] < this.stamp) {
              this.queue.enqueue(neighbour);
              this.stamps[neighbour.index()] = this.stamp;
            }
          }
        }
      }
      if (insideTight) {
        sequence.add(node);
        ++treeSize;
        tightNodes.removeCell(nodeCells[node.index()]);
      }
      if (isAbort) break;
    }
    int adjustment = outsideTight ? -minSlack : minSlack;
    sequence.add(new Integer(adjustment));
    for (ListCell cell = tightNodes.firstCell(); cell != null; cell = cell.succ()) {
      potential[((Node) cell.getInfo()).index()] += adjustment;
      if (isAbort) break;
    }
    int ii = this.queue.size();
    while (ii > 0) {
      Node node = (Node) this.queue.dequeue();
      nodeCells[node.index()] = tightNodes.addFirst(node);
      this.queue.enqueue(node);
      ii--;
      if (isAbort) break;
    }
  }

  private void absorbTightNodes() {
    //For all nodes in the queue
    //Absorb all tight edges: incoming/outgoing
    //add all elements that will then be absorbed to the queue;

    boolean isAbort = GraphConnectivity.abortFlag != 0;
    outer_loop :
    while (!queue.isEmpty()) {
      boolean insideTight = true;
      Node    node = (Node) queue.dequeue();
      int     index = node.index();
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node       neighbour = edge.target();
        ListCell   cell      = nodeCells[neighbour.index()];
        if (isAbort) break;
        if (cell == null) {
          if (potential[neighbour.index()] - potential[index] -
              slack[edge.index()] == 0) {
            queue.enqueue(neighbour);
            nodeCells[neighbour.index()] = tightNodes.addFirst(neighbour);
            if (isAbort) insideTight = false;
          }
          else {
            insideTight = false;
          }
        }
      }

      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        Node       neighbour = edge.source();
        ListCell   cell      = nodeCells[neighbour.index()];
        if (isAbort) continue outer_loop;
        if (cell == null) {
          if (potential[index] - potential[neighbour.index()] -
              slack[edge.index()] == 0) {
            queue.enqueue(neighbour);
            nodeCells[neighbour.index()] = tightNodes.addFirst(neighbour);
            if (isAbort) insideTight = false;
          }
          else {
            insideTight = false;
          }
        }
        if (isAbort) break;
      }
      if (insideTight) {
        sequence.add(node);
        ++treeSize;
        tightNodes.removeCell(nodeCells[index]);
        if (isAbort) break;
      }
    }
  }

  // Checks that the tight tree reached from the first node spans all nodes
  // of the graph.
  private void checkTightTree(Graph graph) {
    for (int i = nodeCells.length - 1; i >= 0; i--) {
      nodeCells[i] = null;
    }
    int size = graph.N();
    int tightTreeSize = countTightSubtree(graph.firstNode());
    if (size - tightTreeSize != 0) {
      System.err.println("TightTree Check failed! ");
    }
  }

  private int countTightSubtree(Node root) {
    int returnValue = 0;
    boolean isAbort = GraphConnectivity.abortFlag != 0;
    nodeCells[root.index()] = tightNodes.addFirst(root);
    returnValue++;
    EdgeCursor cursor;
    boolean outgoing = true;
    ListCell cell = null;
    Node    opposite = null;
    for (cursor = root.outEdges(); ; ) {
      if (outgoing) {
        if (cursor.ok()) {
          opposite = cursor.edge().opposite(root);
          cell = nodeCells[opposite.index()];
          if (isAbort) break;
          if (cell == null) {
            if (potential[opposite.index()] - potential[root.index()] -
                slack[cursor.edge().index()] == 0) {
              returnValue += countTightSubtree(opposite);
            }
          }
          cursor.next();
        }
        else {
          outgoing = false;
          cursor = root.inEdges();
        }
      }
      else if (cursor.ok()) {
        opposite = cursor.edge().opposite(root);
        cell = nodeCells[opposite.index()];
        if (cell == null) {
          if (potential[root.index()] - potential[opposite.index()] -
              slack[cursor.edge().index()] == 0) {
            returnValue += countTightSubtree(opposite);
          }
        }
        cursor.next();
      }
      else break;
    }
    return returnValue;
  }
}
