package y.layout.hierarchic;

/**
 * Holds the edge order used to assign ports by node position.
 */
class PortAssignment {
  /**
   * Orders in-edges by the position of their sources (<code>in</code> true) or out-edges
   * by the position of their targets.
   */
  static class NodePositionComparator extends PositionComparator {
    NodePositionComparator(int[] positions, boolean in) {
      super(positions, in ? (byte) 1 : (byte) 0);
    }
  }
}
