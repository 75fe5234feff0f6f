package y.algo;

import y.base.Node;

/**
 * A queue of nodes keyed by integer labels, handing out a node with the highest label first.
 */
interface NodePriorityQueue
{
  /**
   * Adds a node with the given label.
   */
  void activate(Node node, int label);

  /**
   * Adds a node whose label has been raised to the given value.
   */
  void updateLabel(Node node, int label);

  /**
   * Removes and returns a node with the highest label, or <code>null</code> if the queue is empty.
   */
  Node removeNext();

  boolean isEmpty();

  void clear();
}
