package y.layout.organic.b;

import y.base.Node;

/**
 * The state of one node while the group engine runs.
 * Implemented by {@link y.layout.organic.group.NodeState}.
 */
public interface h {

  /** Returns the node. */
  Node n();

  /** Returns the length of the node's last move. */
  double t();
}
