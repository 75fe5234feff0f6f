package y.layout.organic.group;

import y.base.Node;

/**
 * The state of one node while the group engine runs: its position, its size and its last move.
 */
class NodeState implements y.layout.organic.b.h {
  final Node node;
  final Vec2 position = new Vec2();
  /** The third coordinate of the position; the planar engine keeps it at what a stage sets. */
  double z;
  /** The extent of the node, by default its larger side. */
  double size;
  double move;

  NodeState(Node node) {
    this.node = node;
  }

  Vec2 getPosition() {
    return position;
  }

  double getOffset() {
    return z;
  }

  public Node n() {
    return node;
  }

  public double t() {
    return move;
  }
}
