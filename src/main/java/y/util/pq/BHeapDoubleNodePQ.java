package y.util.pq;

import java.util.HashMap;
import java.util.Map;

import y.base.Graph;
import y.base.Node;

/**
 * A binary heap of the nodes of a graph with double priorities, the least first.
 */
public class BHeapDoubleNodePQ implements DoubleNodePQ {

  private final DoubleHeapPQ heap;
  /** the heap entry of each queued node */
  private final Map entries = new HashMap();

  public BHeapDoubleNodePQ(Graph graph) {
    this.heap = new DoubleHeapPQ(graph.N());
  }

  public void add(Node v, double priority) {
    entries.put(v, heap.add(priority, v));
  }

  /** Lowers the priority of the queued node v. */
  public void decreasePriority(Node v, double priority) {
    heap.decreaseKey(entry(v), priority);
  }

  /** Raises the priority of the queued node v. */
  public void increasePriority(Node v, double priority) {
    heap.increaseKey(entry(v), priority);
  }

  public boolean contains(Node v) {
    return entries.containsKey(v);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  /** Removes the node of least priority and returns it. */
  public Node removeMin() {
    Node v = (Node) heap.min().value;
    remove(v);
    return v;
  }

  /** Removes the queued node v. */
  public void remove(Node v) {
    heap.removeEntry(entry(v));
    entries.remove(v);
  }


  private DoubleHeapPQ.DoubleHeapEntry entry(Node v) {
    return (DoubleHeapPQ.DoubleHeapEntry) entries.get(v);
  }
}
