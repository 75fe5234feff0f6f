package y.util.pq;

import java.util.HashMap;
import java.util.Map;

import y.base.Graph;
import y.base.Node;

/**
 * A binary heap of the nodes of a graph with int priorities, the least first.
 */
public class BHeapIntNodePQ {

  public static int verbose;

  private final IntHeapPQ heap;
  /** the heap entry of each queued node */
  private final Map entries = new HashMap();

  public BHeapIntNodePQ(Graph graph) {
    this.heap = new IntHeapPQ(graph.N());
  }

  public void add(Node v, int priority) {
    entries.put(v, heap.add(priority, v));
  }

  /** Gives the queued node v a new priority. */
  public void changePriority(Node v, int priority) {
    heap.updateKey(entry(v), priority);
  }

  /** Raises the priority of the queued node v. */
  public void increasePriority(Node v, int priority) {
    heap.increaseKey(entry(v), priority);
  }

  public int getPriority(Node v) {
    return entry(v).key;
  }

  /** the node of least priority. */
  public Node getMin() {
    return (Node) heap.min().value;
  }

  public int getMinPriority() {
    return heap.min().key;
  }

  /** Removes the node of least priority and returns it. */
  public Node removeMin() {
    IntHeapPQ.IntHeapEntry min = heap.min();
    heap.removeEntry(min);
    entries.remove(min.value);
    return (Node) min.value;
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  /** Empties the queue. */
  public void dispose() {
    heap.clear();
    entries.clear();
  }


  private IntHeapPQ.IntHeapEntry entry(Node v) {
    return (IntHeapPQ.IntHeapEntry) entries.get(v);
  }
}
