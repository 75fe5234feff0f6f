package y.util.pq;

import y.base.Graph;
import y.base.Node;
import y.util.DataProviders;

/**
 * A priority queue of nodes with int priorities from 0 to a maximum, kept in one list per
 * priority, the least first.
 */
public class ArrayIntNodePQ {

  private final ListIntNodePQ queue;

  public ArrayIntNodePQ(Graph graph, int maxPriority) {
    queue = new ListIntNodePQ(graph, null, 0, maxPriority,
        DataProviders.createConstantDataProvider(Boolean.FALSE));
  }

  public void add(Node v, int priority) {
    queue.add(v, priority);
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  /** Removes a node of least priority and returns it. */
  public Node removeMin() {
    return queue.popMinNode();
  }

  /** Empties the queue. */
  public void dispose() {
    queue.dispose();
  }
}
