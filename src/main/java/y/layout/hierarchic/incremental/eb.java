package y.layout.hierarchic.incremental;

/**
 * A layer constraint of a node, kept in the memento of a {@link MementoLayerConstraintFactory}
 * under the id of the constrained node.
 */
class eb implements LayerConstraint {
  /** 1 below, -1 above, 0 in the same layer as the reference node; 2 at the top, -2 at the bottom. */
  final byte type;
  /** The id of the reference node, <code>null</code> for top and bottom. */
  final Object reference;
  /** The minimum number of layers between the node and the reference node. */
  final int gap;
  final int priority;

  eb(byte type, Object reference, int gap) {
    this(type, reference, gap, 0);
  }

  eb(byte type, Object reference, int gap, int priority) {
    this.type = type;
    this.reference = reference;
    this.gap = gap;
    this.priority = priority;
  }
}
