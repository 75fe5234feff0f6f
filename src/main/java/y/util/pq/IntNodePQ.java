package y.util.pq;

import y.base.Node;

/**
 * A priority queue of nodes with int priorities, the least first.
 */
public interface IntNodePQ {

  void add(Node v, int priority);

  void decreasePriority(Node v, int priority);

  boolean isEmpty();

  Node removeMin();

  void clear();
}
