package y.util.pq;

import y.base.Node;

/**
 * A priority queue of nodes with double priorities, the least first.
 */
public interface DoubleNodePQ {

  void add(Node v, double priority);

  void decreasePriority(Node v, double priority);

  boolean contains(Node v);

  boolean isEmpty();

  Node removeMin();
}
