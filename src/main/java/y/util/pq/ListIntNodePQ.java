package y.util.pq;

import java.util.HashMap;
import java.util.Map;

import y.base.DataProvider;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;

/**
 * A priority queue of nodes with int priorities, kept in one list per priority, so that a
 * priority changes by one and the least or the greatest node is taken in constant time.
 * Priorities may leave the initial range.
 */
public class ListIntNodePQ {

  /** the nodes of priority min + i in buckets[i] */
  private NodeList[] buckets;
  private int min;
  /** the cell and priority of each queued node */
  private final Map cells = new HashMap();
  private final Map priorities = new HashMap();
  /** the lowest and the highest bucket that may be non-empty */
  private int low;
  private int high;

  /** Queues all nodes of graph with their initial priorities, expected in [min, max]. */
  public ListIntNodePQ(Graph graph, DataProvider initialPriority, int min, int max) {
    this(graph, initialPriority, min, max, null);
  }

  /** Queues the nodes of graph for which include gives true with their initial priorities. */
  public ListIntNodePQ(Graph graph, DataProvider initialPriority, int min, int max, DataProvider include) {
    this.min = min;
    this.buckets = new NodeList[Math.max(max - min + 1, 1)];
    for (int i = 0; i < buckets.length; i++) {
      buckets[i] = new NodeList();
    }
    low = buckets.length;
    high = -1;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (include == null || include.getBool(v)) {
        add(v, initialPriority.getInt(v));
      }
    }
  }

  void add(Node v, int priority) {
    int i = bucket(priority);
    cells.put(v, buckets[i].addLast(v));
    priorities.put(v, new Integer(priority));
    low = Math.min(low, i);
    high = Math.max(high, i);
  }

  public void incrementPriority(Node v) {
    change(v, 1);
  }

  public void decrementPriority(Node v) {
    change(v, -1);
  }

  private void change(Node v, int delta) {
    int priority = remove(v) + delta;
    add(v, priority);
  }

  /** Removes a node of least priority and returns it. */
  public Node popMinNode() {
    while (buckets[low].isEmpty()) {
      low++;
    }
    return pop(buckets[low]);
  }

  /** Removes a node of greatest priority and returns it. */
  public Node popMaxNode() {
    while (buckets[high].isEmpty()) {
      high--;
    }
    return pop(buckets[high]);
  }

  private Node pop(NodeList bucket) {
    Node v = bucket.firstNode();
    remove(v);
    return v;
  }

  /** Removes the queued node v and returns its priority. */
  private int remove(Node v) {
    int priority = ((Integer) priorities.remove(v)).intValue();
    buckets[priority - min].removeCell((ListCell) cells.remove(v));
    return priority;
  }

  public boolean isEmpty() {
    return cells.isEmpty();
  }

  /** Empties the queue. */
  public void dispose() {
    for (int i = 0; i < buckets.length; i++) {
      buckets[i].clear();
    }
    cells.clear();
    priorities.clear();
  }

  /** the bucket of priority, for which the bucket array grows if need be */
  private int bucket(int priority) {
    if (priority < min || priority - min >= buckets.length) {
      int newMin = Math.min(min, priority);
      int newLength = Math.max(min + buckets.length, priority + 1) - newMin;
      NodeList[] newBuckets = new NodeList[newLength];
      for (int i = 0; i < newLength; i++) {
        int old = i + newMin - min;
        newBuckets[i] = old >= 0 && old < buckets.length ? buckets[old] : new NodeList();
      }
      low += min - newMin;
      high += min - newMin;
      buckets = newBuckets;
      min = newMin;
    }
    return priority - min;
  }
}
